/*
 * Runs MobileHomeActivity under Robolectric against a VpnApiServer that each test starts afresh;
 * the address it returns goes into ApiHosts.base so the app's API calls reach it. The device's
 * ANDROID_ID is set to DEVICE, so an entitlement recorded under DEVICE belongs to the device the
 * app reports. startAfterOnboarding stores the onboarding flag before the activity is built and
 * waits until two catalogue apps have been sorted into activeApps and inactiveApps.
 * startNotEntitled then waits for the presenter to report no subscription. A test that needs an
 * entitlement records it before the activity starts.
 */
package com.zentetra.vpn.ui.mobile.home;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zentetra.vpn.R;
import com.zentetra.vpn.SLApp;
import com.zentetra.vpn.ui.mobile.support.MobileSupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import androidx.recyclerview.widget.RecyclerView;
import app.config.AppPreferences;
import model.ServerEntry;
import org.robolectric.shadows.ShadowDialog;

import app.config.ApiHosts;
import app.config.VpnTestHost;
import stubs.vpnapi.VpnApiServer;

/** The phone home screen from the app's start, against the VPN API replacement. */
@RunWith(RobolectricTestRunner.class)
public class MobileHomeActivityTest {
    /**
     * Used as the ANDROID_ID and as the key for server entitlements, so both sides name the same
     * device.
     */
    private static final String DEVICE = "home-test-device";
    private VpnApiServer server;
    private SLApp app;

    @Before
    public void setUp() throws Exception {
        // A new server per test, serving the default catalogue and reporting the device as located
        // in US.
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        ApiHosts.base = server.start(0);
        app = (SLApp) RuntimeEnvironment.getApplication();
        // Set before any activity is built, so every request the app makes carries DEVICE as its
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        VpnTestHost.setTopActivity(app, MobileHomeActivity.class);
    }

    @After
    public void tearDown() {
        // Each test builds its own server, so the one from this test is handed back to VpnTestHost
        // here.
        VpnTestHost.reset(server);
    }


    private MobileHomeActivity startAfterOnboarding() throws InterruptedException {
        // commit writes the flag synchronously, so it is already stored when the activity reads it
        // during setup and skips the onboarding slider.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
        MobileHomeActivity activity = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        // The app loads the catalogue asynchronously; the two lists together reach 2 only once the
        // served apps have been split by installed state.
        waitFor(() -> activity.inactiveApps.size() + activity.activeApps.size() == 2);
        return activity;
    }

    @Test
    public void firstLaunchShowsOnboardingUntilItsLastPage() {
        // No onboarding flag is stored here, so the activity opens on the four-page slider.
        ActivityController<MobileHomeActivity> controller = Robolectric.buildActivity(MobileHomeActivity.class).setup();
        MobileHomeActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboarding_layout).getVisibility());
        assertEquals(4, activity.onboardingAdapter.getCount());
        assertNotNull(activity.onboardingSlider.getChildAt(0));

        View next = activity.findViewById(R.id.next_button);
        // Three clicks move from page 0 to page 3, the last of four, where the button reads finish
        // and the flag is still unset; only the fourth click hides the slider and stores it.
        for (int page = 0; page < 3; page++) next.performClick();
        assertEquals(3, activity.onboardingSlider.getCurrentPagePosition());
        assertEquals(app.getString(R.string._finish), ((TextView) next).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("COMPLETED_ONBOARDING", false));

        next.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_layout).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("COMPLETED_ONBOARDING", false));
    }

    @Test
    public void homeListShowsTheServedCatalogueGroupedByPaymentAndCategory() throws Exception {
        // Installing this package puts its catalogue entry in activeApps; the uninstalled entry
        // lands in inactiveApps and in the Free Kids category group.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.streamone"));
        MobileHomeActivity activity = startAfterOnboarding();
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_layout).getVisibility());

        assertEquals(1, activity.activeApps.size());
        assertEquals("Stream One", activity.activeApps.get(0).getName());
        assertEquals(1, activity.inactiveApps.size());
        assertEquals("[Free Kids]", activity.categoryGroups.keySet().toString());
        assertEquals("Kids Free", activity.categoryGroups.get("Free Kids").get(0).getName());
        // One row for the single active app and one for the single category group.
        assertEquals(1, activity.appListAdapter.getItemCount());
        assertEquals(1, activity.categoryAdapter.getItemCount());
    }

    private MobileHomeActivity startNotEntitled() throws InterruptedException {
        MobileHomeActivity activity = startAfterOnboarding();
        // No entitlement was recorded, so the presenter should settle on not subscribed.
        waitFor(() -> !activity.presenter.isSubscribed());
        return activity;
    }

    /**
     * The gate under test shows this toast and opens the support screen as the next activity.
     */
    private void assertSubscriptionAsked(MobileHomeActivity activity) {
        assertEquals("Please subscribe to enable streaming.", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileSupportActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void vpnSwitchOfAnAccountThatIsNotEntitledAsksForASubscription() throws Exception {
        MobileHomeActivity activity = startNotEntitled();
        // Marked pressed before the click, so the click reaches the switch as one that followed a
        // touch.
        activity.vpnSwitch.setPressed(true);
        activity.vpnSwitch.performClick();
        // Without an entitlement the switch must not stay on.
        assertFalse(activity.vpnSwitch.isChecked());
        assertSubscriptionAsked(activity);
    }

    @Test
    public void serviceDialogOpenAppGoesThroughTheSubscriptionGate() throws Exception {
        MobileHomeActivity activity = startNotEntitled();
        ServerEntry kids = activity.categoryGroups.get("Free Kids").get(0);
        // Opens the service dialog for the Free Kids entry with US as its country; the view
        // argument is null because no row is tapped.
        activity.onCodeClick(null, kids, "US", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("United States", ((TextView) dialog.findViewById(R.id.mobile_dialog_flag_country_text)).getText().toString());
        dialog.findViewById(R.id.mobile_dialog_open_button).performClick();
        assertSubscriptionAsked(activity);
    }

    @Test
    public void pickingAServiceCountryReachesConfiguratorForAnEntitledAccount() throws Exception {
        // Expiry is in epoch seconds: now plus 30 × 86400 = 2,592,000 seconds, thirty days ahead.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.streamone"));
        MobileHomeActivity activity = startAfterOnboarding();
        waitFor(() -> activity.presenter.isSubscribed());
        // RecyclerView creates view holders only after a measure and layout pass, so without this
        // the lookups below return null.
        layOut(activity.appListView);
        RecyclerView flags = activity.appListView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rvLanguages);
        assertEquals(2, flags.getAdapter().getItemCount());
        layOut(flags);
        // Tapping the second flag in Stream One's row stores GB as the country for service id 1.
        flags.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.flag_image).performClick();
        waitFor(() -> "GB".equals(AppPreferences.getInstance(app).getServiceCountry(1, "")));
    }

    @Test
    public void supportButtonOpensTheSupportScreen() throws Exception {
        MobileHomeActivity activity = startAfterOnboarding();
        activity.supportButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The intent must carry what the support screen needs, so building it from this intent
        // leaves nonPortableApps set.
        assertEquals(MobileSupportActivity.class.getName(), next.getComponent().getClassName());
        // The support screen starts from what the home screen hands it.
        assertNotNull(Robolectric.buildActivity(MobileSupportActivity.class, next).setup().get().nonPortableApps);
    }

    /**
     * Measures to exactly 1080 by 1920 and lays the view out at that size, so its children are
     * created and placed.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Builds the least PackageInfo that ShadowPackageManager will install: a package name,
     * repeated on its ApplicationInfo.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
