/*
 * Drives the SDK home against a local support server: the tabs, article search, paging to a second
 * page and the empty state that leads to Ask. By default each test opens the home on the server's
 * bundled data. Tests that need another beacon config call openHomeOfBeacon, which writes a
 * changed copy of the data to a temporary directory. It then reopens the home on a new server over
 * that copy. Search results are read through the ArticleAdapter, whose article list can be shorter
 * than its item count because of an end row.
 */
package com.melvinia.beacon.internal.ui.domain.home;

import static com.melvinia.beacon.SdkTestHost.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.beacon.home.ArticleAdapter;
import app.mock.BeaconApiSettings;
import com.google.android.material.tabs.TabLayout;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.ui.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The SDK's home against the support API replacement: its config, article search, paging and empty state. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private SupportApiServer server;
    private HomeActivity home;

    @Before
    public void openHome() throws IOException {
        // Opens the home on the server's default data.
        openHome(new SupportApiServer());
    }

    private void openHome(SupportApiServer served) {
        // When a test reopens the home on other data, the server from @Before is still open and is
        // closed before being replaced.
        if (server != null) server.close();
        server = served;
        BeaconApiSettings.baseUrl = server.baseUrl();
        // The SDK is initialised again after the base URL changes, then a new home activity is
        // built.
        Beacon.init(RuntimeEnvironment.getApplication());
        // With window focus, as the home in front has, keys the field sends itself reach it.
        home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        // The view pager becomes visible only once the home has loaded, so tests begin after that
        // point.
        await(() -> home.findViewById(R.id.homeViewPager).getVisibility() == View.VISIBLE, "the home's tabs");
    }

    /** Opens the home on a beacon whose served config has these changes (a JSON object's members). */
    private void openHomeOfBeacon(String changes) throws IOException {
        // Only articles.json is copied unchanged. config.json is rebuilt from the default with a
        // shallow merge.
        Path data = Files.createTempDirectory("beacon");
        Files.copy(SupportApiServer.DEFAULT_DATA.resolve("articles.json"), data.resolve("articles.json"));
        JsonObject config = JsonParser.parseString(Files.readString(SupportApiServer.DEFAULT_DATA.resolve("config.json"))).getAsJsonObject();
        // Each top-level member of the changes replaces the whole member in the config. For
        // example, {"messaging": {"chatEnabled": false}} replaces the entire messaging object, so
        // any other keys that object held are dropped, not kept.
        JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(e -> config.add(e.getKey(), e.getValue()));
        Files.writeString(data.resolve("config.json"), config.toString());
        openHome(new SupportApiServer(data, SupportApiServer.DEFAULT_BEACON));
    }

    /**
     * Looks the view up inside the Ask chooser view rather than the whole activity.
     */
    private int visibility(int id) {
        return home.findViewById(R.id.homeAskChooserView).findViewById(id).getVisibility();
    }

    @After
    public void stop() {
        server.close();
    }


    private void search(String term) {
        EditText field = home.findViewById(R.id.answersSearchView);
        field.setText(term);
        // The search runs on the keyboard's search action, not on text change.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private RecyclerView list() {
        return home.findViewById(R.id.answersArticleRecycler);
    }

    private ArticleAdapter articles() {
        // Returns null while the list has no ArticleAdapter yet, so the awaits can poll safely
        // before results arrive.
        return list().getAdapter() instanceof ArticleAdapter ? (ArticleAdapter) list().getAdapter() : null;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads titles from items, the articles alone, leaving out any extra row that getItemCount
        // counts.
        for (int i = 0; i < articles().items.size(); i++) titles.add(articles().getItem(i).getTitle());
        return titles;
    }

    @Test
    public void theHomeShowsAnswersAndAskAndASearchListsTheServedArticles() {
        TabLayout tabs = home.findViewById(R.id.homeTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Answers", tabs.getTabAt(0).getText().toString());

        search("connect");
        await(() -> articles() != null && !articles().items.isEmpty(), "search results");

        assertEquals(List.of("How to connect to a server", "The app does not connect",
                "Streaming from another country", "Using the app on a TV"), titles());
        // The last page ends with the "can't find an answer" row.
        assertEquals(5, articles().getItemCount());
    }

    @Test
    public void scrollingToTheEndOfAFullPageLoadsTheNextOne() {
        search("server");
        await(() -> articles() != null && articles().items.size() == 10, "the first page");
        // Ten articles and no end row means the page was full and more pages may follow.
        assertEquals(10, articles().getItemCount());

        RecyclerView list = list();
        // A real layout size lets scrollToPosition bring the last row into view, which is what
        // asks for the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(9);
        await(() -> articles().items.size() == 11, "the second page");

        assertEquals("Servers in Central America", titles().get(10));
        // One more article plus the end row gives twelve: the second page was short, so it is the
        // last.
        assertEquals(12, articles().getItemCount());
    }

    @Test
    public void aSearchWithNoResultsShowsTheEmptyStateThatLeadsToAsk() {
        search("refund");
        View message = home.findViewById(R.id.answersMessageView);
        await(() -> message.getVisibility() == View.VISIBLE, "the empty state");
        assertEquals(View.GONE, list().getVisibility());

        message.findViewById(R.id.beaconErrorActionButton).performClick();
        // The empty state's action button switches the pager to index 1, the Ask tab.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.homeViewPager)).getCurrentItem());
    }

    @Test
    public void anEditorActionWithoutAKeyEventStillSearches() {
        // An IME's Enter sent as an editor action with no action id: the listener gets no key event.
        EditText field = home.findViewById(R.id.answersSearchView);
        field.requestFocus();
        field.setText("connect");
        field.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);

        // Results must still arrive even though the action id is not IME_ACTION_SEARCH.
        await(() -> articles() != null && !articles().items.isEmpty(), "search results");
        assertEquals("How to connect to a server", titles().get(0));
    }

    @Test
    public void withChatOffTheAskTabOffersNoChat() throws IOException {
        // Turning chat off must not drop a tab. It only hides the chat choice, so the email choice
        // remains.
        openHomeOfBeacon("{\"messaging\": {\"chatEnabled\": false}}");

        assertEquals(2, ((TabLayout) home.findViewById(R.id.homeTabs)).getTabCount());
        assertEquals(View.VISIBLE, visibility(R.id.homeAskChooseEmailContainer));
        assertEquals(View.GONE, visibility(R.id.homeAskChatChooseChatContainer));
    }

    @Test
    public void anAskOnlyBeaconWithChatOffShowsANewUserItsAskTab() throws IOException {
        // With docs also off, the home must finish loading and show index 1, the Ask tab,
        // directly.
        openHomeOfBeacon("{\"docsEnabled\": false, \"messaging\": {\"chatEnabled\": false}}");

        assertEquals(View.GONE, home.findViewById(R.id.homeLoading).getVisibility());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.homeViewPager)).getCurrentItem());
        assertEquals(View.VISIBLE, visibility(R.id.homeAskChooseEmailContainer));
        assertEquals(View.GONE, visibility(R.id.homeAskChatChooseChatContainer));
    }
}
