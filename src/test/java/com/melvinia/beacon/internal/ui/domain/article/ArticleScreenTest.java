/*
 * Opens an article through the home screen's search against a local support API server, then
 * checks the article's text, its rating reaching the server, the escalation sheet's way back to
 * the home's Ask tab, and how links inside the article are handled. openFromSearch is the shared
 * path: it builds the home, submits a search, taps the first result and builds
 * BeaconArticleActivity from the intent the home started. It keeps the home and that intent in
 * fields so a test can later hand the article's result back to the home. The web view is a
 * Robolectric shadow that loads nothing, so tests call its WebViewClient callbacks themselves.
 */
package com.melvinia.beacon.internal.ui.domain.article;

import static com.melvinia.beacon.SdkTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import app.mock.BeaconApiSettings;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity;
import com.melvinia.beacon.ui.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** An article opened from the home's search, against the support API replacement: its text and its rating. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

    private SupportApiServer server;
    private HomeActivity home;
    /**
     * The intent the home started for a result; receiveResult needs this same intent to route the
     * article's result back to the home.
     */
    private Intent opened;

    @Before
    public void startSdk() throws IOException {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.close();
    }


    /** Searches the home for the term and taps the first article found; gives the article screen it opens. */
    private BeaconArticleActivity openFromSearch(String term) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the home's view pager is visible before touching the search field.
        await(() -> home.findViewById(R.id.homeViewPager).getVisibility() == View.VISIBLE, "the home");
        EditText field = home.findViewById(R.id.answersSearchView);
        field.setText(term);
        // Submits the term as the keyboard's search action would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = home.findViewById(R.id.answersArticleRecycler);
        // findViewById on the list returns the first bound row with this id, so the wait ends once
        // the first result is bound, and that row is the one clicked.
        await(() -> list.findViewById(R.id.articleContainer) != null, "a result");
        list.findViewById(R.id.articleContainer).performClick();

        // Robolectric records the started activity instead of launching it, so the article screen
        // is built by hand from the recorded intent.
        opened = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BeaconArticleActivity.class, opened).setup().get();
    }

    @Test
    public void anArticleOpensWithItsTextAndItsRatingReachesTheServer() {
        BeaconArticleActivity article = openFromSearch("subscription");
        await(() -> article.findViewById(R.id.articleTitle) != null
                && "Change your subscription plan".equals(((TextView) article.findViewById(R.id.articleTitle)).getText().toString()),
                "the article");
        android.webkit.WebView web = article.findViewById(R.id.articleWebView);
        // The article body reaches the WebView through loadDataWithBaseURL, so the shadow's last
        // such call holds the HTML that is checked.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Open Subscriptions there to change or cancel."));

        // Fires onPageFinished by hand, since the shadowed WebView never finishes a load; the
        // rating view is then expected to be visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://articles.example");
        View rating = article.findViewById(R.id.ratingView);
        assertEquals(View.VISIBLE, rating.getVisibility());
        rating.findViewById(R.id.btnNegativeRating).performClick();

        // server.feedback is keyed by article id and holds a list of JSON bodies; the first body
        // for this article must carry helpful set to false.
        await(() -> server.feedback.containsKey("a3"), "the rating on the server");
        assertFalse(server.feedback.get("a3").get(0).get("helpful").getAsBoolean());
    }

    @Test
    public void notHelpfulOffersToTalkToUsWhichGoesToAsk() {
        BeaconArticleActivity article = openFromSearch("subscription");
        await(() -> article.findViewById(R.id.articleTitle) != null
                && ((TextView) article.findViewById(R.id.articleTitle)).length() > 0, "the article");
        android.webkit.WebView web = article.findViewById(R.id.articleWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://articles.example");

        View notHelpful = article.findViewById(R.id.btnNegativeRating);
        // Sends a down event and then an up event 10 ms later, instead of performClick, so the
        // button receives a real touch sequence.
        notHelpful.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        notHelpful.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // Polls up to 50 times, advancing the main looper 100 ms each time, so the escalation
        // sheet gets at most 5 seconds of simulated time to become the latest dialog.
        for (int i = 0; i < 50 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.escalation.EscalationBottomSheet); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        app.escalation.EscalationBottomSheet sheet = (app.escalation.EscalationBottomSheet) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.escalationCardTalk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(article.isFinishing());
        // The test expects this result code from the article screen and passes it, with the result
        // intent, to the home; the home is then expected to move its pager to item 1.
        assertEquals(2002, shadowOf(article).getResultCode());
        shadowOf(home).receiveResult(opened, 2002, shadowOf(article).getResultIntent());
        await(() -> ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.homeViewPager)).getCurrentItem() == 1, "the Ask tab");
    }

    @Test
    public void aLinkToAnotherArticleOpensItOnTheStack() {
        BeaconArticleActivity article = openFromSearch("streaming");
        await(() -> article.findViewById(R.id.articleTitle) != null
                && ((TextView) article.findViewById(R.id.articleTitle)).length() > 0, "the article");
        android.webkit.WebView web = article.findViewById(R.id.articleWebView);

        // Calling shouldOverrideUrlLoading stands for a tap on a link; a link to another support
        // article is expected to be added to the card stack inside the same screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://support.example.org/a1");

        app.articledetail.ArticleListAdapter cards = (app.articledetail.ArticleListAdapter)
                ((RecyclerView) article.findViewById(R.id.articleCardStackView)).getAdapter();
        // The stack then holds two cards: index 0 is the article opened from search and index 1 is
        // the linked one, once it reaches Success.
        await(() -> cards.getCurrentList().size() == 2
                && cards.getCurrentList().get(1) instanceof app.articledetail.ArticleState.Success, "the linked article");
        assertEquals("How to connect to a server",
                ((app.articledetail.ArticleState.Success) cards.getCurrentList().get(1)).getDetailsApi().getName());
        assertEquals("a4", cards.getCurrentList().get(0).getArticleId());
    }

    @Test
    public void aLinkOutOfTheArticleOpensInACustomTab() {
        BeaconArticleActivity article = openFromSearch("streaming");
        await(() -> article.findViewById(R.id.articleTitle) != null
                && ((TextView) article.findViewById(R.id.articleTitle)).length() > 0, "the article");
        android.webkit.WebView web = article.findViewById(R.id.articleWebView);

        // A link off the support site is expected to leave the SDK as an ACTION_VIEW intent
        // started from the application context, so it is read from the application's shadow. The
        // session and toolbar-color extras show it was built as a Custom Tabs intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/help");

        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the link opened");
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.example.com/help", tab.getDataString());
        assertTrue(tab.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION));
        assertTrue(tab.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_TOOLBAR_COLOR));
    }
}
