/*
 * Opens MobileSupportActivity the way the app does: openFromHome builds the home screen, waits for
 * the catalogue, taps its support button and builds the support screen from the intent that tap
 * started. Each test first calls startServer with a catalogue file, either the default one or one
 * whose app is non-portable, and may record an entitlement before the screens start. Tests without
 * an entitlement use openNotEntitled, which also lays out the plan list so its rows can be
 * clicked. State changes either come from BillingClient purchases and the server or are pushed
 * straight into the subscription manager's status subject; the main looper is idled or polled so
 * observers run before assertions. tearDown resets the server and clears purchases so none carry
 * into the next test.
 */
package com.zentetra.vpn.ui.mobile.support;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity;
import com.zentetra.vpn.R;
import com.zentetra.vpn.SLApp;
import com.zentetra.vpn.ui.mobile.home.MobileHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.config.ApiHosts;
import app.config.AppPreferences;
import app.config.VpnTestHost;
import account.AccountModels.AccountStatusType;
import io.reactivex.subjects.BehaviorSubject;
import model.ConfigPayload;
import stubs.vpnapi.VpnApiServer;

/** The support screen from the app's start (home, then its support button), against the VPN API replacement. */
@RunWith(RobolectricTestRunner.class)
public class MobileSupportActivityTest {
    /**
     * Also shown on the support screen as its email line.
     */
    private static final String DEVICE = "support-test-device";
    /**
     * Relative to the working directory the tests run in.
     */
    private static final Path NON_PORTABLE_CONFIG = Paths.get("src/test/resources/vpnapi/config-nonportable.json");
    private VpnApiServer server;
    private SLApp app;

    @Before
    public void setUp() {
        app = (SLApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Stored for every test, so the home screen built in openFromHome skips onboarding and
        // goes straight to the catalogue.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
        VpnTestHost.setTopActivity(app, MobileHomeActivity.class);
    }

    @After
    public void tearDown() {
        VpnTestHost.reset(server);
        // Purchases recorded on BillingClient would otherwise still be present in the next test.
        BillingClient.clearPurchases();
    }


    /**
     * A RecyclerView or Spinner gets its children only after measure and layout; this gives it a
     * fixed 1080 by 1920 size.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(MobileSupportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setUp starts no server, so each test must call this before opening any screen.
     */
    private void startServer(Path config) throws Exception {
        server = new VpnApiServer(config, "US");
        ApiHosts.base = server.start(0);
    }

    /** Starts the app's home and opens the support screen with its support button once the catalogue is in. */
    private MobileSupportActivity openFromHome(int apps) throws Exception {
        // apps is the number of catalogue entries to wait for: 2 for the default catalogue, 1 for
        // the non-portable one.
        MobileHomeActivity home = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        waitFor(() -> home.inactiveApps.size() + home.activeApps.size() == apps);
        home.supportButton.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Checks the tap really targets the support screen before building it from the same
        // intent.
        assertEquals(MobileSupportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MobileSupportActivity.class, intent).setup().get();
    }

    private MobileSupportActivity openNotEntitled() throws Exception {
        startServer(VpnApiServer.DEFAULT_CONFIG);
        MobileSupportActivity activity = openFromHome(2);
        // The adapter check waits until the plans are loaded into the list, not only until the
        // account status is known.
        waitFor(() -> !activity.subscriptionManager.isSubscriptionActive() && activity.appsView.getAdapter() != null);
        // Without this pass the plan rows have no view holders to click.
        layOut(activity.appsView);
        return activity;
    }

    @Test
    public void anUnknownDeviceSeesItsStatusDeviceDetailsLinksTourAndThePlans() throws Exception {
        MobileSupportActivity activity = openNotEntitled();
        assertEquals(View.VISIBLE, activity.paymentLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.activateLinkView.getVisibility());
        assertEquals(app.getString(R.string.not_available_on_mobile), text(activity, R.id.txt_secondary_title));
        assertEquals("Email: " + DEVICE, text(activity, R.id.txt_info_email));
        // Only the labels are checked for the MAC address and serial number lines.
        assertTrue(text(activity, R.id.txt_info_purchase).startsWith("MAC address: "));
        assertTrue(text(activity, R.id.txt_info_order).startsWith("Serial number: "));
        assertEquals("App Version: 3.0.0.2023092823", text(activity, R.id.txt_version));

        // The plans the billing stand-in offers, with price and period.
        assertEquals(2, activity.appsView.getAdapter().getItemCount());
        // Positions 0 and 1 exist as view holders only because openNotEntitled laid the list out.
        assertEquals("$4.99USD for 1 Month", ((TextView) activity.appsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.plan_button)).getText().toString());
        assertEquals("$49.99USD for 1 Year", ((TextView) activity.appsView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.plan_button)).getText().toString());

        // The phone and web links are there to tap.
        assertEquals(1, activity.phoneLinkText.getUrls().length);
        assertEquals("https://support.sampleapp.example/", activity.webLinkText.getUrls()[0].getURL());
        // These buttons start view intents whose data strings are the URLs; getNextStartedActivity
        // takes them one at a time in order.
        activity.supportLink.performClick();
        assertEquals("https://support.sampleapp.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.activateButton.performClick();
        assertEquals("http://activate.sampleapp.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.chatButton.performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The tour: four slides, back ignored until it is done.
        activity.tourButton.performClick();
        assertEquals(View.VISIBLE, activity.sliderContainer.getVisibility());
        // From page 0, three clicks reach page 3, the last of four, where the button reads done
        // and back stays disabled; the fourth click closes the tour, rewinds it to page 0 and
        // turns back on again.
        for (int i = 0; i < 3; i++) activity.nextButton.performClick();
        assertEquals(3, activity.slider.getCurrentPagePosition());
        assertEquals(app.getString(R.string.done), activity.nextButton.getText().toString());
        assertFalse(activity.backEnabled);
        activity.nextButton.performClick();
        assertEquals(View.GONE, activity.sliderContainer.getVisibility());
        assertEquals(0, activity.slider.getCurrentPagePosition());
        assertTrue(activity.backEnabled);
    }

    @Test
    public void aPlanStartsTheBillingFlowAndOnlyAPurchaseTheStoreRecordsActivatesTheAccount() throws Exception {
        MobileSupportActivity activity = openNotEntitled();
        // Clicking the first plan starts the billing flow; idling runs what that click posted to
        // the main looper.
        activity.appsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.plan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was bought: the account stays as it was.
        assertFalse(activity.subscriptionManager.isSubscriptionActive());
        assertEquals(View.VISIBLE, activity.paymentLayout.getVisibility());
        // No purchase was recorded, so the server holds no subscription for DEVICE.
        assertNull(server.subscriptionOf(DEVICE));

        // Recording the purchase is what the app must react to: it hands the token to the server,
        // updates the account and acknowledges the purchase.
        Purchase purchase = BillingClient.recordPurchase("play-token-1");
        // Both must hold: the layout hides only after the server has recorded this exact token as
        // the device's subscription.
        waitFor(() -> activity.paymentLayout.getVisibility() == View.GONE && "play-token-1".equals(server.subscriptionOf(DEVICE)));
        assertTrue(activity.subscriptionManager.isSubscriptionActive());
        assertEquals("GOOGLE_ACTIVE", AppPreferences.getInstance(app).getAccountStatus());
        assertTrue(purchase.isAcknowledged());
        assertEquals(View.GONE, activity.activateLinkView.getVisibility());
        // The plans and the activation button go with the payment layout.
        assertFalse(activity.appsView.isShown() || activity.activateButton.isShown());
    }

    /**
     * Only the status, the title and the access-blocked flag vary; the other six arguments stay
     * fixed for every status below.
     */
    private static ConfigPayload payload(AccountStatusType status, String title, boolean accessBlocked) {
        return new ConfigPayload(status, false, "", true, title, "", accessBlocked, false, false);
    }

    @Test
    public void eachAccountStatusSetsTheTitlePaymentOptionsAndActivationLink() throws Exception {
        MobileSupportActivity activity = openNotEntitled();
        // Values pushed into this subject reach the screen without the server, and each is
        // followed by an idle so the main-looper observers run before the checks.
        BehaviorSubject<ConfigPayload> status = activity.subscriptionManager.getStatusFlow();

        // ACTIVE with a title: the title shows, the plans hide, and the activation link stays.
        status.onNext(payload(AccountStatusType.ACTIVE, "Welcome back", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome back", text(activity, R.id.txt_title));
        assertEquals(View.GONE, activity.paymentLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.activateLinkView.getVisibility());

        // AMAZON_ACTIVE hides the activation link.
        status.onNext(payload(AccountStatusType.AMAZON_ACTIVE, "", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.activateLinkView.getVisibility());

        // An ended trial brings the plans back.
        status.onNext(payload(AccountStatusType.TRIAL_ENDED, "", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.paymentLayout.getVisibility());

        // TERMINATED with access blocked hides the title, swaps both texts for the blocked
        // messages and still shows the plans.
        status.onNext(payload(AccountStatusType.TERMINATED, "", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.titleText.getVisibility());
        assertEquals(app.getString(R.string.unavailable_to_phone_access_blocked), text(activity, R.id.txt_secondary_title));
        assertEquals(app.getString(R.string.unavailable_to_phone_access_blocked_use_laptop), text(activity, R.id.activationLink));
        assertEquals(View.VISIBLE, activity.paymentLayout.getVisibility());
    }

    @Test
    public void pickingANonPortableAppsCountryReachesConfigurator() throws Exception {
        // This catalogue's single app is non-portable, and the account is entitled for thirty days
        // (30 × 86400 seconds ahead, in epoch seconds).
        startServer(NON_PORTABLE_CONFIG);
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        // An installed app is an active one.
        installStreamTwo();
        MobileSupportActivity activity = openFromHome(1);
        waitFor(() -> activity.subscriptionManager.isSubscriptionActive());
        // Only the installed app is listed among the non-portable ones.
        assertEquals(1, activity.nonPortableAppsAdapter.getItemCount());
        layOut(activity.nonPortableAppsView);
        Spinner spinner = activity.nonPortableAppsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_spinner);
        // The spinner needs its own layout pass, and the idle lets posted work run, before a
        // selection is made.
        layOut(spinner);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the second entry should store GB for service id 2; the layout pass after it lets
        // the selection be reported.
        spinner.setSelection(1);
        layOut(spinner);
        waitFor(() -> "GB".equals(AppPreferences.getInstance(app).getServiceCountry(2, "")));
    }

    @Test
    public void theFirstCountryPickedInAListShowingOnlyItsFirstRowReachesConfigurator() throws Exception {
        // Two non-portable apps: Stream Two and a copy of it.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(NON_PORTABLE_CONFIG), StandardCharsets.UTF_8)).getAsJsonObject();
        // The copy keeps every field of the first app and differs only in service_id 3.
        JsonObject copy = config.getAsJsonArray("apps").get(0).getAsJsonObject().deepCopy();
        copy.addProperty("service_id", 3);
        config.getAsJsonArray("apps").add(copy);
        // The changed catalogue is written to a temporary file, since the server takes its
        // catalogue as a file path.
        Path file = Files.createTempFile("config", ".json");
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
        startServer(file);
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        installStreamTwo();
        MobileHomeActivity home = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        // Installing Stream Two is expected to make both entries active, as this wait for two
        // active apps shows.
        waitFor(() -> home.activeApps.size() == 2);
        home.supportButton.performClick();
        // Only create runs here, so the list height can be changed before start, resume and the
        // first layout.
        ActivityController<MobileSupportActivity> controller = Robolectric.buildActivity(MobileSupportActivity.class, shadowOf(home).getNextStartedActivity()).create();
        // The list has room for its first row only: the second is not laid out, and its spinner reports nothing.
        controller.get().nonPortableAppsView.getLayoutParams().height = 1;
        // The rest of the lifecycle, up to visible, runs with the one-pixel list.
        MobileSupportActivity activity = controller.start().postCreate(null).resume().visible().get();
        waitFor(() -> activity.subscriptionManager.isSubscriptionActive());
        // Confirms that the second row really has no view holder.
        assertNull(activity.nonPortableAppsView.findViewHolderForAdapterPosition(1));
        Spinner spinner = activity.nonPortableAppsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_spinner);
        // One notification, as a pick from the drop-down gives; Robolectric's setSelection(int) gives two.
        spinner.setSelection(1, false);
        // The id is read from the list rather than fixed, so the check follows whichever app sits
        // in the first row.
        int id = activity.nonPortableApps.get(0).getId();
        waitFor(() -> "GB".equals(AppPreferences.getInstance(app).getServiceCountry(id, "")));
    }

    /**
     * Installs the package that makes the non-portable catalogue entry active.
     */
    private void installStreamTwo() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.streamtwo";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
