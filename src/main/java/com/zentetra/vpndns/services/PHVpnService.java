/*
 * Runs the device VPN as a foreground VpnService, setting up the tunnel on a background thread and
 * reporting its state to bound clients. onStartCommand gets the shared Configurator and calls
 * startVpnThread, either at once or after the settings store completes. runVpn then builds an
 * interface limited to allowed apps, DNS servers and routes, wraps its descriptor in streams and
 * blocks in TunnelRunner.run. closeTunnel and runVpn share the instance lock and the stopRequested
 * flag, so a stop that arrives during setup is not lost. Each setState call sends a local
 * broadcast on messageAction, which VpnServiceManager turns into observer notifications.
 */
package com.zentetra.vpndns.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.zentetra.vpn.SLApp;
import com.zentetra.vpn.ui.mobile.home.MobileHomeActivity;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.reactivex.android.schedulers.AndroidSchedulers;

import app.config.Configurator;
import app.main.MainActivity;
import app.ui.DeviceType;
import app.ui.IpRange;
import app.ui.ScreenStateReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Logger;

import app.tunnel.LogUtil;
import app.tunnel.TunnelRunner;
import app.tunnel.VpnCallback;

public class PHVpnService extends VpnService implements VpnCallback
{
    /**
     * Lifecycle: STARTING is set in onStartCommand and STARTED once the tunnel is built. FAILED
     * means there was no address or establish failed, and STOPPED is set when a run ends or the
     * config says to skip.
     */
    public enum State {STARTING, STARTED, STOPPED, FAILED}

    public static Logger logger = LogUtil.getLogger(PHVpnService.class);
    /**
     * Shared static configuration, assigned in onStartCommand; runVpn, closeTunnel, stopVpn and
     * reloadConfig all read it.
     */
    public static Configurator config;
    public static String notificationChannelId = "Zentetra ForegroundService";
    public static int notificationId = 124;

    /**
     * Serves as both the broadcast action and the extra key that setState sends, and
     * VpnServiceManager filters on this action.
     */
    public static final String messageAction = PHVpnService.class.getName() + ".message";

    public final int maxStartAttempts = 3;
    public int startAttempts = 0;

    // the currently running vpn thread
    public Thread vpnThread;

    // Network interface of the vpn to read/write packets
    public ParcelFileDescriptor tunInterface;

    // Android VPN service interface builder
    public Builder builder;

    // runs the tunnel over the vpn interface streams
    public TunnelRunner tunnel;

    // set by closeTunnel so a thread still setting up the interface does not run the tunnel
    private volatile boolean stopRequested = false;

    // screen state broadcast receiver, registered on TV devices
    public BroadcastReceiver screenReceiver = null;

    public LocalBroadcastManager localBroadcast;

    /**
     * Checked in runVpn's finally block: when true it is cleared, and a fresh thread is started
     * after a 2 second pause instead of the state going to STOPPED.
     */
    public static boolean reloadPending = false;

    public State state = State.STOPPED;

    public State getState(){ return state; }

    public class LocalBinder extends Binder {
        public PHVpnService getService() {
            // Return this instance of the service so clients can call public methods
            return PHVpnService.this;
        }
    }
    /**
     * Returned from onBind; VpnServiceManager casts it to LocalBinder to reach this instance
     * directly.
     */
    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        logger.info("SLVA: onCreate()");
        // Must be assigned before the setState below, because setState sends its broadcast through
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setState(State.STOPPED);

        // Screen on/off receiver is registered only for these two device types; onDestroy
        // unregisters it only when it is non-null.
        if(DeviceType.getDeviceType(getApplicationContext()).equals("androidtv")
                || DeviceType.getDeviceType(getApplicationContext()).equals("firetv")) {
            final IntentFilter screenKeyFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenKeyFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver();
            registerReceiver(screenReceiver, screenKeyFilter);
        }
        // On API 26 and later the channel must exist before startForeground posts a notification
        // on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(notificationChannelId,
                    notificationChannelId, NotificationManager.IMPORTANCE_NONE);
            NotificationManager service = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }
        Intent toMain;
        if ( DeviceType.isFireDevice(this)) {
            toMain = new Intent(this, MainActivity.class);
        }else{
            toMain = new Intent(this, MobileHomeActivity.class);
        }
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, toMain, PendingIntent.FLAG_IMMUTABLE);
        }else{
            contentIntent = PendingIntent.getActivity(this, 0, toMain, 0);
        }
        Notification notification =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(2131689477)
                        .setContentTitle("Zentetra")
                        .setContentText("VPN in background.")
                        .setContentIntent(contentIntent)
                        .build();
        // Called in onCreate so that a start through startForegroundService is promptly promoted
        // to the foreground.
        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        logger.info("SLVA: onDestroy ZenteTra VPN Service");
        // Stopping the tunnel makes TunnelRunner.run return, so runVpn's finally block then closes
        // the interface.
        closeTunnel();
        if(screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("SLVA: Entered onStartCommand.");
        // if the service wasn't already running, or if stop was requested in start command
        if(this.state != State.STARTED
                && this.state != State.STARTING
                && tunnel == null) {
            // Assigned directly, so no broadcast goes out for STARTING.
            this.state = State.STARTING;
            PHVpnService.config = Configurator.getInstanceSafe();
            if(PHVpnService.config == null) {
                // With no existing configurator, one is created, and the VPN starts on the main
                // thread once the settings store completes; startup(true) is called after
                // subscribing.
                PHVpnService.config = Configurator.getOrCreate(SLApp.getInstance());
                PHVpnService.config.getSettingsStore()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnComplete(this::startFromConfig)
                                        .subscribe();
                PHVpnService.config.startup(true);
            }else {
                try {
                    // Any exception here is printed and ignored, and the start continues.
                    PHVpnService.config.sharedInstance(getContentResolver(), getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When shouldSkip is true the state goes back to STOPPED without a broadcast and
                // no thread is started.
                if (!PHVpnService.config.shouldSkip()) {
                    startVpnThread(PHVpnService.config.getVPNAddress());
                } else {
                    this.state = State.STOPPED;
                }
            }
            return START_STICKY;
        }
        logger.warning("Service already running");
        return START_STICKY;
    }

    private void startFromConfig()
        throws Exception
    {
        IpRange range = config.getVPNAddress();

        startVpnThread(range);
    }

    /**
     * Runs on the VPN thread, blocks in tunnel.run until the tunnel stops, and every exit passes
     * through the finally block.
     */
    private void runVpn(IpRange range) {
        try {
            config.scanPackages(this.getPackageManager());

            // without a vpn address there is no network connection to start on
            if (range == null) {
                logger.warning("Can't start without Internet connection");
                setState(State.FAILED);
                return;
            }

            // create and start a new vpn
            builder = new Builder();
            logger.info("SLVA: Starting ZenteTra VPN Service...");
            logger.info("vpnAddress: "+range);
            builder.setSession("PHVPNService");
            builder.addAddress(range.getAddress(), range.getPrefixLength());

            int mtu = config.getMtu();
            // A zero or negative MTU leaves the system default in place.
            if (mtu > 0) {
                builder.setMtu(mtu);
            }

            final ActivityManager manager = (ActivityManager)this
                    .getSystemService(ACTIVITY_SERVICE);

            // only the dummy package and the configured service apps go through the VPN
            builder.addAllowedApplication("com.zentetra.dummypkg");
            List<String> appList = config.listInstalledServicePackages();
            for (String pkg : appList) {
                builder.addAllowedApplication(pkg);
                manager.killBackgroundProcesses(pkg);
                logger.info("App added: " + pkg);
            }

            // Each resolved config address is added as a DNS server.
            for (InetAddress addr : config.resolveConfigAddresses()) {
                builder.addDnsServer(addr);
                logger.info("DNS added: " + addr);
            }

            // add the configured routes
            for (IpRange subnet: config.getDnsServers()) {
                try {
                    builder.addRoute(subnet.getAddress(), subnet.getPrefixLength());
                    logger.info("Route added: " + subnet);

                } catch (Exception e) {
                    logger.severe("Couldn't add route: " + subnet + " >> " + e);
                }
            }
            for (IpRange subnet: config.getSubnetIps()) {
                try {
                    builder.addRoute(subnet.getAddress(), subnet.getPrefixLength());

                } catch (Exception e) {
                    logger.severe("Couldn't add route: " + subnet + " >> " + e);
                }
            }

            // establish returns null when the app is not prepared, for example if VPN permission
            // was revoked.
            tunInterface = builder.establish();
            if (tunInterface == null) {
                // if the interface is null, then we can't proceed with the tunnel
                logger.severe("SLVA: Could not establish VPN Connection");
                setState(State.FAILED);
                return;
            }
            // create our streams and run the loop to start the vpn connection
            FileInputStream in = new FileInputStream(tunInterface.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(tunInterface.getFileDescriptor());
            // Shares the lock with closeTunnel: either closeTunnel sees the tunnel and stops it,
            // or this block sees stopRequested and returns. Either way finally still closes the
            // interface.
            synchronized (this) {
                // a stop that arrived while the interface was being set up ends the run here
                if (stopRequested) {
                    return;
                }
                try {
                    tunnel = new TunnelRunner(this, in, out);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            logger.info("SLVA: Stream Locator VPN Service started");
            setState(State.STARTED);
            // Blocks until the tunnel stops, normally through closeTunnel.
            tunnel.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // stop the tunnel
            if (tunnel != null) {
                tunnel.stop();
                tunnel = null;
            }

            // re-set our vpn variables
            try {
                if (tunInterface != null) {
                    tunInterface.close();
                    tunInterface = null;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            if (reloadPending) {
                logger.info("SLVA: Reloading ZenteTra VPN Service...");
                reloadPending = false;
                try {
                    // The old thread sleeps, starts a replacement with a fresh address and then
                    // ends; vpnThread now refers to the new thread.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startVpnThread(config.getVPNAddress());
            }
            else if (state != State.FAILED) {
                setState(State.STOPPED);
            }
        }
    }

    public void reloadConfig() {
        // Only refreshes the configuration; the tunnel is not restarted here.
        config.refreshConfig(true);
    }

    public final void setState(State state)
    {
        this.state = state;
        logger.info("ZenteTra VPN Service is:" + state);

        // The broadcast carries no state, so receivers read the current value through getState.
        Intent intent = new Intent();
        intent.setAction(messageAction);
        intent.putExtra(messageAction, 2);
        localBroadcast.sendBroadcast(intent);
    }

    public final void startVpnThread(IpRange range){
        // Cleared so that an earlier closeTunnel does not cancel the new run at its lock check.
        stopRequested = false;
        vpnThread = new Thread(() -> runVpn(range), "PHVpnService");
        vpnThread.start();
    }

    public void stopVpn() {
        // After the tunnel and the service are stopped, the background processes of every service
        // package are killed.
        closeTunnel();
        // stop the service
        stopSelf();
        final ActivityManager manager = (ActivityManager)this
                .getSystemService(ACTIVITY_SERVICE);
        List<String> appList = PHVpnService.config.listInstalledServicePackages();
        for(String pkg : appList)
        {
            manager.killBackgroundProcesses(pkg);
            logger.info("App killed: " + pkg);
        }
    }

    public final void closeTunnel() {
        // Called before taking the lock, so a restart is flagged even when no tunnel exists.
        config.setRestartPending();
        synchronized (this) {
            // Set under the same lock that runVpn checks before it creates the tunnel.
            stopRequested = true;
            if (tunnel != null) {
                tunnel.stop();
                tunnel = null;
            }
        }
    }
}
