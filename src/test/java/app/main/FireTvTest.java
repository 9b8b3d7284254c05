/*
 * Exercises the TV home screen when the device reports itself as a Fire TV. The setup gives it a
 * television UI mode, the fire_tv system feature and an AppTester that answers the Amazon Appstore
 * SDK for a fixed user and marketplace. setUp starts the VPN API stub and the store, fixes
 * ANDROID_ID and marks onboarding as done, so MainActivity goes straight to the catalogue. The
 * tests check the marketplace and user that the Configurator picks up, how a receipt reported by
 * the store is stored and forwarded to the VPN API, and how a downloaded APK reaches an installer
 * through a content URI.
 */
package app.main;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.iap.PurchasingService;
import com.zentetra.vpn.R;

import com.zentetra.vpn.SLApp;
import com.zentetra.vpndns.services.VpnServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.config.ApiHosts;
import app.config.AppPreferences;
import app.config.Configurator;
import app.config.VpnTestHost;
import app.subscriptions.SubscriptionManager;
import app.vpn.presenter.MainPresenter;
import stubs.apptester.AppTester;
import stubs.vpnapi.VpnApiServer;

/** The TV home screen on a Fire TV, with the Amazon Appstore SDK answered by the App Tester stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FireTvTest {
    private static final String DEVICE = "fire-test-device";
    private VpnApiServer server;
    private AppTester store;
    private SLApp app;

    @Before
    public void setUp() throws Exception {
        // Adds the television qualifier before any activity is built, so the resources resolved
        // afterwards are the TV ones.
        RuntimeEnvironment.setQualifiers("+television");
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        ApiHosts.base = server.start(0);
        app = (SLApp) RuntimeEnvironment.getApplication();
        // Starts the store with the same user id and marketplace that the first test later reads
        // back from the Configurator.
        store = AppTester.start(app, "amzn-fire-user", "US");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // From here on, feature checks made through the package manager see the Fire TV hardware
        // feature.
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        VpnTestHost.setTopActivity(app, MainActivity.class);
        // commit writes synchronously, unlike apply, so the activity built afterwards already
        // skips onboarding.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
    }

    @After
    public void tearDown() {
        store.stop();
        server.stop();
        Configurator.Companion.setInstance(null);
        // The saved settings are one instance for the test run: an Amazon status and marketplace go.
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.saveStatus(null);
        prefs.saveExpiry(0L);
        prefs.setMarketplace(null);
        // These two resets match those in VpnTestHost.reset. This class clears them by hand
        // alongside the store and the saved preferences.
        MainPresenter.instance = null;
        VpnServiceManager.instance = null;
    }

    private MainActivity startWithCatalogue() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // channelAdapter may be null until the catalogue arrives. Checking it first keeps the
        // condition from throwing while it waits.
        waitFor(() -> activity.channelAdapter != null && activity.channelAdapter.getItemCount() > 0);
        return activity;
    }

    @Test
    public void theStoresUserDataLetsTheCatalogueShowAndPayWithAmazonGrantsNothing() throws Exception {
        MainActivity activity = startWithCatalogue();
        Configurator configurator = Configurator.Companion.getInstance();
        // Both values come from the store's user data and match what AppTester.start was given in
        // setUp.
        assertEquals("US", configurator.getAmazonMarketplace());
        assertEquals("amzn-fire-user", configurator.getSubscriptionManager().currentSubscription.getUserId());
        assertEquals(View.VISIBLE, activity.payButton.getVisibility());
        assertEquals("Pay with Amazon", activity.payButton.getText().toString());
        // The D-pad reaches Pay from the Subscribe tab, on screen.
        activity.thirdTabButton.requestFocusFromTouch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Focus alone is not checked: getGlobalVisibleRect returning true also requires the
        // focused button to lie within the visible window.
        waitFor(() -> activity.payButton.isFocused() && activity.payButton.getGlobalVisibleRect(new Rect()));

        activity.payButton.performClick();
        // This is a fixed wait rather than waitFor, because the test checks that something does
        // not happen: 20 rounds of idling plus a 20 ms sleep, about 400 ms.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This build's flavour (androiddevices) sells no Amazon subscription: no purchase is asked.
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            // Checks every service start that Robolectric recorded, so any intent with the
            // purchase action fails the test.
            assertNotEquals("com.amazon.testclient.iap.purchase", request.getAction());
        }
        assertFalse(activity.presenter.isSubscribed());
        // The VPN API stub holds no receipt for DEVICE, so nothing was forwarded either.
        assertNull(server.subscriptionOf(DEVICE));
    }

    @Test
    public void aReceiptTheStoreReportsIsStoredAndSentToTheVpnApi() throws Exception {
        // Recorded before the activity starts, so the store already holds the receipt when
        // purchase updates are requested.
        store.recordReceipt("receipt-7", "sl-firetv-sub");
        MainActivity activity = startWithCatalogue();
        // The restore that InAppPurchaseRestoreCoroutine makes (nothing in the app starts it yet).
        new Handler(Looper.getMainLooper()).post(() -> PurchasingService.getPurchaseUpdates(true));
        // The stub records the receipt id under DEVICE only when the app sends it, so this wait
        // covers the whole path from the store to the API.
        waitFor(() -> "receipt-7".equals(server.subscriptionOf(DEVICE)));
        SubscriptionManager manager = Configurator.Companion.getInstance().getSubscriptionManager();
        // One stored record for the one receipt the store reported.
        assertEquals(1, manager.getStoredRecordCount());
        assertEquals("receipt-7", manager.currentSubscription.getAmazonReceiptId());
        // The subscribed state is polled separately, because it may reach the presenter after the
        // storage checks above.
        waitFor(() -> activity.presenter.isSubscribed());
    }

    @Test
    public void theSideloadedApkIsInstalledThroughTheFileProvider() throws Exception {
        // Lets the package-install permission check pass, so the flow can go on to start the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // As on a device, the public Documents folder lies in the external storage that the
        // provider's external-path names (Robolectric keeps the two apart unless told).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // An entitlement 2,592,000 s (30 days) ahead makes the presenter report subscribed, which
        // the wait below confirms before any card is clicked.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        MainActivity activity = startWithCatalogue();
        waitFor(() -> activity.presenter.isSubscribed());
        activity.secondTabButton.requestFocus();
        // findViewHolderForAdapterPosition only finds holders that layout has created, so the
        // outer grid is laid out first and then the inner row.
        layOut(activity.sideGrid);
        RecyclerView row = activity.sideGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vod_grid);
        layOut(row);
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A relative path, resolved from the test run's working directory, to the file the stub
        // serves. Its size is the expected length of the download.
        long served = Files.size(Paths.get("stubs/server/stubs/vpnapi/files/kidsfree.apk"));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Tunelia/kidsfree.apk");
        // Both conditions are checked: downloadId back at 0 and a file that has reached the served
        // size.
        waitFor(() -> activity.downloadId == 0 && apk.length() == served);

        Intent install = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(activity).getNextStartedActivity();
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        // The authority is the app's provider, so the installer receives a content URI rather than
        // a file path.
        assertEquals("com.zentetra.vpn.provider", uri.getAuthority());
        // The provider resolves the uri to the downloaded file.
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("kidsfree.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider reports the same byte count as the served file, which ties the URI to
            // the downloaded copy.
            assertEquals(served, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Measures with exact specs and lays the view out at a fixed 1920 × 1080 pixels, so
     * RecyclerViews bind their holders without a real window layout pass.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
    }
}
