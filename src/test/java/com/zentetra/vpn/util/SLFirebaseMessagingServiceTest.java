/*
 * Drives SLFirebaseMessagingService with push data and a new token and checks the effects through
 * Configurator and the VpnApiServer. setUp starts the server, sets the device id, starts
 * Configurator and waits until the account status has reached TERMINATED, the value for a device
 * with no entitlement, before building the service. status() reads the latest value held by
 * Configurator's status stream, so tests can wait for a change in it.
 */
package com.zentetra.vpn.util;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.zentetra.vpn.SLApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.config.ApiHosts;
import account.AccountModels.AccountStatusType;
import io.reactivex.subjects.BehaviorSubject;
import model.ConfigPayload;
import app.config.Configurator;
import app.config.VpnTestHost;
import stubs.vpnapi.VpnApiServer;

/** Push messages through the app's messaging service (as the manifest registers it) to Configurator. */
@RunWith(RobolectricTestRunner.class)
public class SLFirebaseMessagingServiceTest {
    private static final String DEVICE = "push-test-device";
    private VpnApiServer server;
    private SLApp app;
    private Configurator configurator;
    private SLFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        ApiHosts.base = server.start(0);
        app = (SLApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        configurator = Configurator.getOrCreate(app);
        configurator.startup(false);
        // Waiting for the first status means a later ACTIVE can only come from the refresh that a
        // message triggers.
        waitFor(() -> status() == AccountStatusType.TERMINATED);
        service = Robolectric.setupService(SLFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        VpnTestHost.reset(server);
    }


    /**
     * The stream is cast to BehaviorSubject so its current value can be read; before any value
     * arrives the result is null.
     */
    @SuppressWarnings("unchecked")
    private AccountStatusType status() {
        ConfigPayload payload = ((BehaviorSubject<ConfigPayload>) configurator.getAccountStatusStream()).getValue();
        return payload == null ? null : payload.getStatus();
    }

    @Test
    public void aStatusDataMessageRefreshesTheAccountStatus() throws Exception {
        assertFalse(configurator.isSubscriptionActive());
        // Recorded after startup, so the account is still inactive until something asks the server
        // again.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        Bundle data = new Bundle();
        // The noun and verb data entries together name a status refresh.
        data.putString("noun", "status");
        data.putString("verb", "refresh");
        service.onMessageReceived(new RemoteMessage(data));
        waitFor(() -> status() == AccountStatusType.ACTIVE);
        assertTrue(configurator.isSubscriptionActive());
    }

    @Test
    public void aNewTokenIsRegisteredForThisDevice() throws Exception {
        service.onNewToken("push-token-1");
        // The token is registered with the server under this device's id, which is set from DEVICE
        // in setUp.
        waitFor(() -> "push-token-1".equals(server.pushTokenOf(DEVICE)));
    }
}
