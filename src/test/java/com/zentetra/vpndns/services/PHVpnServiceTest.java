/*
 * Tests PHVpnService from the home screen switch through to the interface it asks for, on boot and
 * on TV screen-on, and through failing runs. setUp starts a server that places the device in GB
 * and entitles it, creates a FIFO, and registers a dynamic proxy as the system VPN manager. Each
 * establishVpn call on that proxy records its VpnConfig in established and returns whatever the
 * swappable establish callable returns, so tests can open the FIFO, return no interface, or stop
 * the service partway through setup. A package-service proxy answering null lets the VPN builder
 * look up allowed apps. tearDown resets the server and drops the AppPreferences singleton so
 * settings do not leak between tests.
 */
package com.zentetra.vpndns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.UiModeManager;
import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.internal.net.VpnConfig;
import com.zentetra.vpn.SLApp;
import com.zentetra.vpn.ui.mobile.home.MobileHomeActivity;
import com.zentetra.vpn.util.BootCompletedReceiver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import app.config.ApiHosts;
import app.config.AppPreferences;
import app.config.VpnTestHost;
import stubs.vpnapi.VpnApiServer;

/**
 * The VPN from the home screen's switch to the interface and back, with an account the VPN API
 * replacement entitles; the system's VPN manager is a test fake that records the interface asked
 * for and hands back a FIFO as its file descriptor.
 */
@RunWith(RobolectricTestRunner.class)
public class PHVpnServiceTest {
    private static final String DEVICE = "vpn-service-test-device";
    /**
     * Every VpnConfig passed to establishVpn, in call order; tests read the first one.
     */
    private final List<VpnConfig> established = new ArrayList<>();
    /**
     * Swapped by tests; by default it opens the FIFO for reading and writing as the tunnel
     * descriptor.
     */
    private Callable<ParcelFileDescriptor> establish;
    private VpnApiServer server;
    private SLApp app;

    @Before
    public void setUp() throws Exception {
        // located in GB, the user picked US for Stream One: its traffic goes through the VPN
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "GB");
        ApiHosts.base = server.start(0);
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        app = (SLApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        VpnTestHost.setTopActivity(app, MobileHomeActivity.class);

        File tun = new File(Files.createTempDirectory("tun").toFile(), "tun");
        // Needs the host's mkfifo command; exit status 0 means the FIFO was created.
        assertEquals(0, new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor());
        establish = () -> ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        IVpnManager vpnManager = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                new Class<?>[]{IVpnManager.class}, (proxy, method, args) -> {
                    // Only establishVpn is faked; every other call on the manager returns null.
                    if (!method.getName().equals("establishVpn")) return null;
                    established.add((VpnConfig) args[0]);
                    return establish.call();
                });
        // Registered under this name so the VPN manager the service obtains is this proxy.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, vpnManager);
        // the builder looks each allowed app up in the system's package service, which Robolectric lacks
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> null));
    }

    @After
    public void tearDown() {
        VpnTestHost.reset(server);
        // Clears the static singleton so the next test's AppPreferences starts from a fresh
        // instance.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper in each round
     * only when idle is true; it always idles once at the end, then fails if the condition still
     * does not hold.
     */
    private static void waitFor(BooleanSupplier condition, boolean idle) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test(timeout = 60000)
    public void switchAsksConsentStartsTheServiceOnTheServedConfigAndStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
        // Service id 1 is set to US while the device sits in GB, so Stream One's traffic should be
        // routed through the tunnel.
        AppPreferences.getInstance(app).setServiceCountry(1, "US");
        android.content.pm.PackageInfo streamOne = new android.content.pm.PackageInfo();
        streamOne.packageName = "com.example.streamone";
        streamOne.applicationInfo = new android.content.pm.ApplicationInfo();
        streamOne.applicationInfo.packageName = streamOne.packageName;
        shadowOf(app.getPackageManager()).installPackage(streamOne);
        // A non-null prepare result means consent is still needed, so the switch must ask for it
        // first.
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());

        // the service the manager binds to
        ServiceController<PHVpnService> controller = Robolectric.buildService(PHVpnService.class).create();
        PHVpnService service = controller.get();
        // Binding to PHVpnService now returns this service's binder, so the activity talks to the
        // instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PHVpnService.class), service.onBind(null));
        MobileHomeActivity activity = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        waitFor(() -> activity.presenter.isSubscribed() && activity.activeApps.size() == 1, true);
        // Cleared so the checks below see only what the switch click causes.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.scrollView).clearWasInvalidated();

        activity.vpnSwitch.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VpnConfig.getIntentForConfirmation().getComponent(), consent.intent.getComponent());

        // the user agrees; the system then starts the service (created above, as the manager may bind to it at any time)
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PHVpnService.class.getName(), start.getComponent().getClassName());
        // The system's start of the service is replayed here with the intent the app sent.
        controller.withIntent(start).startCommand(0, 1);
        // Main looper is not idled here, so this wait depends only on the tunnel thread reaching
        // STARTED.
        waitFor(() -> service.getState() == PHVpnService.State.STARTED, false);
        waitFor(() -> "ON".equals(activity.vpnStatusText.getText().toString()), true);
        assertTrue(shadowOf(activity.scrollView).wasInvalidated()); // the home redraws out of greyscale

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MobileHomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(com.zentetra.vpn.R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        VpnConfig tun = established.get(0);
        // The interface the service asked for: one address, MTU 1280, the two allowed apps, one
        // DNS server and the two served routes.
        assertEquals("[10.111.0.2/32]", tun.addresses.toString());
        assertEquals(1280, tun.mtu);
        assertEquals(Arrays.asList("com.zentetra.dummypkg", "com.example.streamone"), tun.allowedApplications);
        assertEquals(Collections.singletonList("10.111.0.1"), tun.dnsServers);
        String routes = tun.routes.toString();
        assertTrue(routes, routes.contains("10.111.0.0/16") && routes.contains("198.18.10.0/24"));

        // A second click on the switch stops the VPN and clears the saved enabled flag.
        activity.vpnSwitch.performClick();
        waitFor(() -> service.getState() == PHVpnService.State.STOPPED, true);
        waitFor(() -> "OFF".equals(activity.vpnStatusText.getText().toString()), true);
        waitFor(() -> shadowOf(service).isStoppedBySelf(), true); // the tunnel thread may report STOPPED first
        assertTrue(!AppPreferences.getInstance(app).isEnabled());
    }

    @Test
    public void bootStartsTheServiceOnlyWithTheSavedFlagOnAndConsentGiven() {
        // Consent granted but the saved flag off: boot must not start the service.
        ShadowVpnService.setPrepareResult(null);
        AppPreferences.getInstance(app).setEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        AppPreferences.getInstance(app).setEnabled(true);
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());
        // Called directly rather than broadcast, so no looper idle is needed; with consent still
        // needed nothing may start.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // Flag on and consent granted: only now does boot start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PHVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test(timeout = 60000)
    public void onTvAStartThatFoundNoNetworkIsRetriedWhenTheScreenComesOn() throws Exception {
        // TV mode with no active network: the first start cannot get far enough to ask for an
        // interface.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the screen comes back on.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<PHVpnService> controller = Robolectric.buildService(PHVpnService.class).create();
        PHVpnService service = controller.get();
        controller.startCommand(0, 1);
        // Gives the start half a second to run before checking that no interface was asked for.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(established.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, a screen-on broadcast makes the service try again and reach
        // STARTED.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> service.getState() == PHVpnService.State.STARTED, true);
        assertEquals("[10.111.0.2/32]", established.get(0).addresses.toString());
        // Destroying the service ends the running tunnel before the next test.
        controller.destroy();
    }

    @Test(timeout = 60000)
    public void withoutAnInterfaceTheRunFailsAndAStopDuringSetupEndsIt() throws Exception {
        ServiceController<PHVpnService> controller = Robolectric.buildService(PHVpnService.class).create();
        PHVpnService service = controller.get();
        // The default opener, saved so the second run can still open the FIFO.
        Callable<ParcelFileDescriptor> open = establish;

        // consent was revoked: the system gives no interface
        establish = () -> null;
        controller.startCommand(0, 1);
        waitFor(() -> service.vpnThread != null, true);
        // Waits up to ten seconds for the failed run's thread to finish.
        service.vpnThread.join(10000);
        assertEquals(PHVpnService.State.FAILED, service.getState());

        // the user stops while the system sets the interface up
        establish = () -> {
            service.closeTunnel();
            return open.call();
        };
        // Kept so the wait below can tell when a new thread replaces the failed one.
        Thread failed = service.vpnThread;
        // Start id 2 is a second start on the same service instance.
        controller.startCommand(0, 2);
        waitFor(() -> service.vpnThread != failed, true);
        service.vpnThread.join(10000);
        // After the stop the new thread must end, leave the state STOPPED and hold no tunnel.
        assertTrue("the tunnel runs on after the stop", !service.vpnThread.isAlive());
        assertEquals(PHVpnService.State.STOPPED, service.getState());
        assertNull(service.tunnel);
    }
}
