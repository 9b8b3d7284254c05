/*
 * Client-side singleton that persists the enabled flag, starts PHVpnService when VPN permission is
 * already granted, and binds to it for direct calls. connect starts and binds the service, and
 * once bound, local state broadcasts are registered and forwarded to Observers through
 * stateObservable. disconnect clears the flag and calls stopVpn on the bound service, and getState
 * reports STOPPED while unbound.
 */
package com.zentetra.vpndns.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import app.config.AppPreferences;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnServiceManager
{

    public static Logger logger = Logger.getLogger(VpnServiceManager.class.getName());
    public static VpnServiceManager instance = null;

    public AppPreferences settings;

    public Context context;
    public PHVpnService service;
    public Observable stateObservable;
    public androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcast;

    /**
     * Get the instance from the application context.
     *
     * @param context  the application context
     */
    public static VpnServiceManager getInstance(Context context)
    {
        // Lazy and unsynchronized; the context from the first call is the one kept.
        if (instance == null)
        {
            instance = new VpnServiceManager(context);
        }
        return instance;
    }

    public VpnServiceManager(Context context)
    {
        // java.util.Observable drops notifications unless setChanged was called, so this override
        // marks every call as a change.
        stateObservable = new Observable()
        {
            @Override
            public void notifyObservers()
            {
                setChanged();
                super.notifyObservers();
            }
        };
        this.context = context;
        settings = AppPreferences.getInstance(context);
        localBroadcast = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    public boolean isEnabled()
    {
        return settings.isEnabled();
    }

    public PHVpnService.State getState()
    {
        // An unbound manager reports STOPPED.
        return (service != null) ? service.getState() : PHVpnService.State.STOPPED;
    }

    public final void prepareAndStart()
    {
        // Save the enabled state
        settings.setEnabled(true);
        // notify the service to start
        logger.info("SLVA: Invoking start service");

        // A non-null intent means the user must still grant consent; it is not launched here, so
        // only the enabled flag is saved.
        Intent intent = VpnService.prepare(context);
        if (intent == null)
        {
            // already prepared
            startService();
        }
    }

    public boolean hasNoServer()
    {
        // An empty stored server string counts as having no server.
        return settings.getServer().equals("");
    }
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast holds because PHVpnService.onBind returns its own in-process LocalBinder.
            service = ((PHVpnService.LocalBinder)binder).getService();
            stateObservable.notifyObservers();
            // State broadcasts are received only while bound, and onServiceDisconnected
            // unregisters this receiver.
            localBroadcast.registerReceiver(serviceStateReceiver, new IntentFilter(PHVpnService.messageAction));
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            localBroadcast.unregisterReceiver(serviceStateReceiver);
            service = null;
        }
    };

    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            stateObservable.notifyObservers();
        }
    };

    /**
     * Checks that the given service and country form a valid JSON profile.
     */
    public void validateSelection(String category, String resKey) throws JSONException {
        // The object is discarded, so this only throws JSONException when the combined text does
        // not parse.
        new JSONObject("{service:" + category + ",country:" + resKey + "}");
    }


    public void connect()
    {
        // Starts when enabled or when no server is stored, and binds in either case.
        if (settings.isEnabled() || hasNoServer())
        {
            prepareAndStart();
        }
        // bind to the service to provide profile updates
        Intent serviceIntent = new Intent(context, PHVpnService.class);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        settings.getServer();
    }

    /**
     * Register for changes of the service connection state.
     */
    public void addObserver(Observer observer)
    {
        stateObservable.addObserver(observer);
    }

    public void refreshService() {
        service.reloadConfig();
    }

    /**
     * Start the VPN service, if not already started.
     */
    public void startIfStopped()
    {
        // Only STARTED skips the start; STARTING, FAILED and STOPPED all call prepareAndStart.
        if (getState() == PHVpnService.State.STARTED)
        {
            return;
        }
        prepareAndStart();
    }

    public final void startService()
    {
        // just start normally
        Intent svc = new Intent(context, PHVpnService.class);
        context.startService(svc);
    }

    /**
     * Disconnects the VPN service.
     */
    public void disconnect()
    {
        // While unbound getState returns STOPPED, so this return also keeps service from being
        // null below.
        if (getState() == PHVpnService.State.STOPPED)
        {
            return;
        }
        // notify the service to stop and save settings
        settings.setEnabled(false);

        service.stopVpn();
    }
}
