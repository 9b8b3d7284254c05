/*
 * Runs the Configurator singleton on Robolectric against a local VPN API stub server whose address
 * is written into ApiHosts.base before any Configurator is made. Each test reads the catalogue and
 * account status that the Configurator publishes, straight from its RxJava BehaviorSubjects.
 * Loading happens off the main thread, so every check polls through waitFor. A fixed ANDROID_ID
 * gives the device a stable key, so entitlements recorded on the server for DEVICE reach the app.
 * tearDown stops the server and clears the shared singletons, so the next test builds fresh
 * instances.
 */
package app.config;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zentetra.vpn.SLApp;
import com.zentetra.vpn.ui.mobile.home.MobileHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import account.AccountModels.AccountStatusType;
import io.reactivex.subjects.BehaviorSubject;
import model.ConfigPayload;
import model.ServerEntry;
import stubs.vpnapi.VpnApiServer;

/** Configurator's start, cache and push jobs against the VPN API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorTest {
    /**
     * Written as the Secure ANDROID_ID in setUp, and used as the key for recordEntitlement, so the
     * server and the app agree on which device is entitled.
     */
    private static final String DEVICE = "configurator-test-device";
    private VpnApiServer server;
    private SLApp app;

    @Before
    public void setUp() throws Exception {
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        // start(0) takes any free port and returns the base address, which must be set before
        // Configurator.getOrCreate so that its requests go to this server.
        ApiHosts.base = server.start(0);
        app = (SLApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void tearDown() {
        VpnTestHost.reset(server);
    }


    @SuppressWarnings("unchecked")
    private static ArrayList<ServerEntry> catalogue(Configurator configurator) {
        // The cast relies on getAppsSubject returning a BehaviorSubject. getValue gives the last
        // published catalogue, or null before the first one.
        return ((BehaviorSubject<ArrayList<ServerEntry>>) configurator.getAppsSubject()).getValue();
    }

    @SuppressWarnings("unchecked")
    private static AccountStatusType status(Configurator configurator) {
        ConfigPayload payload = ((BehaviorSubject<ConfigPayload>) configurator.getAccountStatusStream()).getValue();
        // Returns null before any config payload is published, so waitFor conditions can compare
        // against an enum value without a separate null check.
        return payload == null ? null : payload.getStatus();
    }

    private Configurator startAndLoad() throws InterruptedException {
        Configurator configurator = Configurator.getOrCreate(app);
        configurator.startup(false);
        // The default config serves two entries, so a size of 2 shows that the served catalogue
        // has been published. The null check keeps the condition from throwing while it waits.
        waitFor(() -> catalogue(configurator) != null && catalogue(configurator).size() == 2);
        return configurator;
    }

    @Test
    public void startupPublishesTheServedCatalogueAndAnUnknownDeviceIsNotEntitled() throws Exception {
        Configurator configurator = startAndLoad();
        assertEquals("Stream One", catalogue(configurator).get(0).getName());
        assertEquals("[US, GB]", catalogue(configurator).get(0).getCountries().toString());
        assertTrue(catalogue(configurator).get(1).isFree());
        // No entitlement is recorded for DEVICE, so the status the server returns is TERMINATED
        // rather than staying null.
        waitFor(() -> status(configurator) == AccountStatusType.TERMINATED);
        assertFalse(configurator.isSubscriptionActive());
    }

    @Test
    public void theCachedConfigIsUsedWhileTheServerIsDown() throws Exception {
        startAndLoad();
        server.stop();
        // Clearing the singleton makes getOrCreate build a new Configurator. With the server
        // stopped, that instance can only publish the catalogue saved by the first load.
        Configurator.Companion.setInstance(null);
        Configurator offline = startAndLoad();
        assertEquals("Stream One", catalogue(offline).get(0).getName());
    }

    @Test
    public void aStatusPushRefreshesTheAccountStatus() throws Exception {
        Configurator configurator = startAndLoad();
        waitFor(() -> status(configurator) == AccountStatusType.TERMINATED);
        // The expiry is in Unix seconds: 30 × 86400 = 2,592,000 s after now.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        // Simulates a push message whose noun and verb ask for a status refresh. Without it, the
        // Configurator keeps the TERMINATED status from startup.
        Configurator.Companion.postMessage("{\"noun\":\"status\",\"verb\":\"refresh\"}");
        waitFor(() -> status(configurator) == AccountStatusType.ACTIVE);
        assertTrue(configurator.isSubscriptionActive());
    }

    @Test
    public void aConfigAskingForANewPushTokenLoadsAtTheAppsStart() throws Exception {
        server.stop();
        java.nio.file.Path config = java.nio.file.Files.createTempFile("config", ".json");
        // Puts the flag in as the first key by replacing the first opening brace, so the config
        // file must start as a JSON object. The file is read and written as UTF-8.
        java.nio.file.Files.write(config, new String(java.nio.file.Files.readAllBytes(VpnApiServer.DEFAULT_CONFIG), "UTF-8")
                .replaceFirst("\\{", "{\"refresh_push_token\": true,").getBytes("UTF-8"));
        server = new VpnApiServer(config, "US");
        ApiHosts.base = server.start(0);

        // Starts the mobile home screen instead of calling startup directly. The wait shows that
        // the app's own start still publishes both catalogue entries.
        MobileHomeActivity home = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        waitFor(() -> home.inactiveApps.size() + home.activeApps.size() == 2);
    }
}
