/*
 * Drives MainActivity, the TV home screen, through Robolectric against the local VPN API stub. It
 * covers onboarding, featured rows and sections built from the catalogue, the subscribe gate,
 * country switching, APK sideloading, the offline retry path and D-pad focus. setUp selects
 * television resources and UI mode, fixes ANDROID_ID so that entitlements recorded on the server
 * reach this device, and points the presenter's top-task check at MainActivity. The helpers build
 * on each other: startAfterOnboarding marks onboarding done and waits for the catalogue,
 * startEntitled also records an entitlement and waits for the subscribed state, and
 * sideloadKidsFree uses startEntitled to start a download. Several tests replace the server with
 * one serving a modified config, resetting ApiHosts.base each time before the activity starts.
 */
package app.main;

import static app.config.VpnTestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetra.vpn.R;
import com.zentetra.vpn.SLApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.IntStream;

import app.config.ApiHosts;
import app.config.AppPreferences;
import app.config.VpnTestHost;
import stubs.vpnapi.VpnApiServer;

/** The TV home screen from the TV start, against the VPN API replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DEVICE = "tv-test-device";
    private VpnApiServer server;
    private SLApp app;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.setQualifiers("+television");
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        // start(0) picks a free port. The returned base must be set before the activity builds its
        // Configurator.
        ApiHosts.base = server.start(0);
        app = (SLApp) RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        VpnTestHost.setTopActivity(app, MainActivity.class);
    }

    @After
    public void tearDown() {
        VpnTestHost.reset(server);
    }


    private MainActivity startAfterOnboarding() throws InterruptedException {
        // commit writes synchronously, so the activity created on the next line already sees
        // onboarding as done and skips the panel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter may still be null while the catalogue loads. Checking it first keeps the
        // condition from throwing.
        waitFor(() -> activity.channelAdapter != null && activity.channelAdapter.getItemCount() > 0);
        return activity;
    }

    private MainActivity startEntitled() throws InterruptedException {
        // The expiry is in Unix seconds, 30 × 86400 = 2,592,000 s from now. It is recorded before
        // the activity starts, so the first status fetch already finds it.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        MainActivity activity = startAfterOnboarding();
        waitFor(() -> activity.presenter.isSubscribed());
        return activity;
    }

    @Test
    public void firstLaunchShowsOnboardingAndHoldsBackUntilItIsDone() {
        // Built without the onboarding flag, so the panel shows. While the panel is visible, back
        // is held and the activity keeps running.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.onboardingPanel.getVisibility());
        assertEquals(4, activity.sliderAdapter.getCount());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // There are four slides. Three Next clicks reach the last slide, where the button reads
        // Get started, and the fourth click finishes onboarding and saves the flag.
        for (int page = 0; page < 3; page++) activity.nextButton.performClick();
        assertEquals(app.getString(R.string.get_started), activity.nextButton.getText().toString());
        activity.nextButton.performClick();
        assertEquals(View.GONE, activity.onboardingPanel.getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("COMPLETED_ONBOARDING", false));
        activity.onBackPressed();
        // Once onboarding is done, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gridAndSectionsAreBuiltFromTheServedCatalogue() throws Exception {
        MainActivity activity = startAfterOnboarding();
        // Stream One (US, GB) is a featured row of flag cards; Kids Free (one country) a Free section.
        assertEquals(1, activity.groupedItems.size());
        assertEquals("Stream One", activity.groupedItems.get(0).get(0).getName());
        assertEquals("[Free Kids]", activity.sectionTitles.toString());
        layOut(activity.mainGrid);
        // The first featured row's nested grid holds one flag card per country of Stream One,
        // which makes two.
        RecyclerView flags = activity.mainGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grid);
        assertEquals(2, flags.getAdapter().getItemCount());
    }

    @Test
    public void aCardsClickReachesOpenAppWhoseGateOpensTheSubscribePanelWithTheStoresOffers() throws Exception {
        MainActivity activity = startAfterOnboarding();
        // Waits for the unsubscribed state first, so the click meets the gate rather than a status
        // that is still unknown.
        waitFor(() -> !activity.presenter.isSubscribed());
        layOut(activity.mainGrid);
        // The row's tile view (ln_country) is clicked, not a flag card. The asserts below show
        // what the gate does.
        activity.mainGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ln_country).performClick();
        assertEquals("Please subscribe to enable streaming.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.thirdTabButton.isSelected());
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals(View.GONE, activity.mainGrid.getVisibility());
        // The billing stand-in's monthly and yearly offers.
        assertEquals(2, activity.secondaryList.getAdapter().getItemCount());
    }

    @Test
    public void aFlagCardSwitchesTheServicesCountry() throws Exception {
        MainActivity activity = startEntitled();
        layOut(activity.mainGrid);
        RecyclerView flags = activity.mainGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grid);
        layOut(flags);
        // Position 1 of the flag row is the second country. Each card's tag holds its country
        // code.
        View card = flags.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("GB", card.getTag());
        card.findViewById(R.id.constraint).performClick();
        // The chosen country is saved per service id and read here under service 1. It is written
        // asynchronously, hence the wait.
        waitFor(() -> "GB".equals(AppPreferences.getInstance(app).getServiceCountry(1, "")));
    }

    /** On an Android TV with X-plore, the Kids Free card of the Categories tab asks to download its APK, and Yes starts it. */
    private MainActivity sideloadKidsFree() throws Exception {
        // Registers the package named below with the package manager, with its storage-read
        // permission marked granted, before the activity starts.
        PackageInfo xplore = new PackageInfo();
        xplore.packageName = "com.lonelycatgames.Xplore";
        xplore.applicationInfo = new ApplicationInfo();
        xplore.applicationInfo.packageName = xplore.packageName;
        xplore.requestedPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        xplore.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(xplore);
        MainActivity activity = startEntitled();

        activity.secondTabButton.requestFocus();
        assertEquals(View.VISIBLE, activity.sideGrid.getVisibility());
        layOut(activity.sideGrid);
        RecyclerView row = activity.sideGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vod_grid);
        layOut(row);
        View card = row.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Kids Free", ((TextView) card.findViewById(R.id.row_card_title)).getText().toString());
        card.performClick();

        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button starts the download. The helper returns without waiting, so each
        // test checks its own outcome.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void aSectionCardOfASideloadedServiceDownloadsItsApkFromTheReplacement() throws Exception {
        MainActivity activity = sideloadKidsFree();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Tunelia/kidsfree.apk");
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/stubs/vpnapi/files/kidsfree.apk"));
        waitFor(() -> activity.downloadId == 0 && apk.length() == served.length);
        // Comparing the bytes, not only the length, confirms that the download matches the served
        // file.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // After the download, the next started activity is the ACTION_VIEW install intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aSideloadTheServerLacksShowsTheFailureToast() throws Exception {
        // A config beside which no files/ folder holds the partner APK: its download answers 404.
        File config = new File(Files.createTempDirectory("vpnapi").toFile(), "config.json");
        // Only config.json is copied into a fresh temp folder, so there is no files folder beside
        // it.
        Files.copy(VpnApiServer.DEFAULT_CONFIG, config.toPath());
        server.stop();
        server = new VpnApiServer(config.toPath(), "US");
        // The new server has a new port, so ApiHosts.base must be updated before the activity
        // starts.
        ApiHosts.base = server.start(0);
        MainActivity activity = sideloadKidsFree();
        // The toast text includes the HTTP status line of the failed download.
        waitFor(() -> "Download failed : HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
        // downloadId also returns to 0 after a failure.
        assertEquals(0, activity.downloadId);
    }

    @Test
    public void withoutANetworkTheErrorDialogsRetryLoadsTheCatalogueOnceItIsBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("COMPLETED_ONBOARDING", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored before Retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen subscribes on an IO thread and drops a dialog left from before it resumed:
        // the start is asked again, as Retry does, once it listens.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // clearFlags is the call that asks for the start again. The wait below then sees the
        // no-network dialog.
        activity.presenter.clearFlags();
        waitFor(() -> activity.infoDialog != null && activity.infoDialog.isShowing());
        assertTrue(((TextView) activity.infoDialog.findViewById(R.id.error_text)).getText().toString().contains("Please check your network connection."));
        View retry = activity.infoDialog.findViewById(R.id.retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        // Retry dismisses the dialog at once, before the reload finishes.
        assertFalse(activity.infoDialog.isShowing());
        // One featured row is what the served catalogue gives, the same result as in the grid
        // test.
        waitFor(() -> activity.channelAdapter != null && activity.channelAdapter.getItemCount() == 1);
    }

    @Test
    public void dPadTabsShowTheirPanelsAndACardsLeftAndUpKeysLeaveTheRow() throws Exception {
        MainActivity activity = startAfterOnboarding();
        // Each tab shows the content its panel holds, and only that.
        activity.fourthTabButton.requestFocus();
        assertTrue(activity.versionText.isShown());
        assertFalse(activity.mainGrid.isShown() || activity.secondaryList.isShown());
        activity.thirdTabButton.requestFocus();
        assertTrue(activity.secondaryList.isShown());
        assertFalse(activity.versionText.isShown() || activity.sideGrid.isShown());
        activity.primaryTabButton.requestFocus();
        assertTrue(activity.mainGrid.isShown());
        assertFalse(activity.versionText.isShown() || activity.secondaryList.isShown());
        activity.secondTabButton.requestFocus();
        assertTrue(activity.sideGrid.isShown());
        assertFalse(activity.mainGrid.isShown());

        // Cards only exist after layout, so the section grid and its first row are laid out by
        // hand.
        layOut(activity.sideGrid);
        RecyclerView row = activity.sideGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vod_grid);
        layOut(row);
        View card = row.findViewHolderForAdapterPosition(0).itemView;
        card.requestFocus();
        // LEFT from the row's first card returns focus to the Categories tab button.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(activity.secondTabButton.isFocused());
        card.requestFocus();
        // UP from the card moves focus to the stream switch above the grid.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(activity.streamSwitch.isFocused());
    }

    @Test
    public void onATvScreenDPadRightFromTheSubscribeTabReachesAnOffer() throws Exception {
        // A 960 × 540 dp screen gives focus search real on-screen geometry to work with.
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp");
        MainActivity activity = startAfterOnboarding();
        waitFor(() -> !activity.presenter.isSubscribed() && activity.secondaryList.getAdapter() != null);
        // A D-pad key leaves touch mode, as on a television.
        activity.thirdTabButton.requestFocusFromTouch();
        // Waits until both offers are attached as children, because focus search can only reach
        // views that exist.
        waitFor(() -> activity.secondaryList.getChildCount() == 2);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        View offer = activity.getWindow().getDecorView().findFocus();
        // container is the root of an offer item, so focus landed on an offer, and the rect check
        // shows it is on screen.
        assertEquals(R.id.container, offer.getId());
        assertTrue(offer.getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void onATvScreenTheRemoteReachesEachFeaturedRowAndItsCountryCardsWhereCenterClicks() throws Exception {
        // Must run before the activity starts, because it replaces the server and ApiHosts.base.
        serveThreeFeaturedRows();
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp");
        MainActivity activity = startAfterOnboarding();
        waitFor(() -> !activity.presenter.isSubscribed() && activity.groupedItems.size() == 3);
        // The catalogue is published again once the store has answered: keys go to the list shown last.
        for (GridRowAdapter shown = null; shown != activity.channelAdapter; ) {
            shown = activity.channelAdapter;
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.primaryTabButton.requestFocusFromTouch();
        // RIGHT from the Featured tab reaches the stream switch, DOWN the first row's tile; LEFT from a row's first card its tile.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // For each of the three rows, focus goes from the tile, RIGHT to the US card, then DOWN to
        // GB. Between rows, DOWN leaves the last card and LEFT returns to the next row's tile.
        for (int row = 0; row < 3; row++) {
            assertEquals(row + " tile", focusedCard(activity));
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(row + " US", focusedCard(activity));
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(row + " GB", focusedCard(activity));
            if (row < 2) {
                press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
                press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            }
        }
        // CENTER on the last row's GB card while unsubscribed meets the subscribe gate.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Please subscribe to enable streaming.", ShadowToast.getTextOfLatestToast());
    }

    /** Serves three featured rows: Stream One (US, GB, then the first row's extra countries) and two copies of it as services 4 and 5. */
    private void serveThreeFeaturedRows(String... firstRowsExtraCountries) throws Exception {
        // Reads the default config as a JSON object. The first entry of its apps array is the row
        // that gets copied.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(VpnApiServer.DEFAULT_CONFIG), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray apps = config.getAsJsonArray("apps");
        for (int id = 4; id <= 5; id++) {
            // The copies are made before the extra countries are added, so only the first row gets
            // them. deepCopy keeps the JSON trees separate.
            JsonObject copy = apps.get(0).getAsJsonObject().deepCopy();
            // Each copy gets its own service_id, 4 and 5, so the app sees three distinct services.
            copy.addProperty("service_id", id);
            apps.add(copy);
        }
        for (String country : firstRowsExtraCountries) apps.get(0).getAsJsonObject().getAsJsonArray("ProxyCountries").add(country);
        File file = new File(Files.createTempDirectory("vpnapi").toFile(), "config.json");
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new VpnApiServer(file.toPath(), "US");
        ApiHosts.base = server.start(0);
    }

    @Test
    public void theLastCardOfALongFirstFeaturedRowSwitchesThatRowsServiceOnceTheOtherRowsAreShown() throws Exception {
        // Sixty more countries: the scroll builds cards after rows 1 and 2 are bound, and reuses scrolled-off ones.
        String[] countries = Arrays.copyOf(Locale.getISOCountries(), 60);
        serveThreeFeaturedRows(countries);
        MainActivity activity = startEntitled();
        waitFor(() -> activity.groupedItems.size() == 3);
        layOut(activity.mainGrid);
        RecyclerView flags = activity.mainGrid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grid);
        // The final card holds the last appended country, countries[59].
        int last = flags.getAdapter().getItemCount() - 1;
        // Scrolling and then laying the outer grid out again binds the card at that position, so
        // its holder can be found.
        flags.scrollToPosition(last);
        layOut(activity.mainGrid);
        View card = flags.findViewHolderForAdapterPosition(last).itemView;
        assertEquals(countries[59], card.getTag());
        card.findViewById(R.id.constraint).performClick();
        AppPreferences preferences = AppPreferences.getInstance(app);
        // Waits until any of services 1, 4 or 5 holds the country, then requires it on service 1,
        // the first row's service.
        waitFor(() -> IntStream.of(1, 4, 5).anyMatch(id -> countries[59].equals(preferences.getServiceCountry(id, ""))));
        assertEquals(countries[59], preferences.getServiceCountry(1, ""));
    }

    /** A remote key as the system delivers it: to the activity, then, if nothing takes it, to the focus search. */
    private static void press(MainActivity activity, int keyCode) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Both DOWN and UP are sent, as a real key press delivers them. The looper is then idled
        // so that focus changes settle.
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The featured row that holds the focus, then "tile" or the focused country card's country. */
    private static String focusedCard(MainActivity activity) {
        View focused = activity.getWindow().getDecorView().findFocus();
        RecyclerView.ViewHolder row = activity.mainGrid.findContainingViewHolder(focused);
        // When focus is outside the featured rows, returns the focused view's own text form, so a
        // failing assert shows what held focus.
        if (row == null) return String.valueOf(focused);
        RecyclerView.ViewHolder card = ((RecyclerView) row.itemView.findViewById(R.id.grid)).findContainingViewHolder(focused);
        // Gives, for example, "0 tile" for row 0's ln_country tile, "1 GB" for a card tagged GB in
        // row 1, or "2 ?" for any other focused view in row 2.
        return row.getAdapterPosition() + (card == null ? focused.getId() == R.id.ln_country ? " tile" : " ?" : " " + card.itemView.getTag());
    }

    /**
     * Same fixed 1920 × 1080 pixel layout as in the Fire TV tests, so nested RecyclerViews create
     * their holders.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
    }
}
