/*
 * Exercises the conversation screen and its reply screen against a local support API server. The
 * before-hook seeds the server through the SDK's own client: it saves an email, uploads a small
 * log file, creates a conversation that carries it and adds one agent reply, so each test starts
 * from a conversation of two threads. openConversation then walks the UI from the home through the
 * conversations list into BeaconConversationActivity and waits for a given number of rows. Row
 * lookups need bound view holders, which exist only after layOut gives the RecyclerView a size.
 * Tests check the rendered rows and the JSON the server stores. They pass results between
 * activities by hand, because Robolectric records started activities rather than launching them.
 */
package com.melvinia.beacon.internal.ui.domain.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.attachment.AttachmentFileSystem;
import app.koin.KoinHolder;
import app.mock.BeaconApiClient;
import app.mock.BeaconApiSettings;
import app.model.Attachment;
import app.model.MessageDraft;
import com.google.gson.JsonObject;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.SdkTestHost;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity;
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity;
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity;
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity;
import com.melvinia.beacon.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.supportapi.SupportApiServer;
import threads.ConversationItem;

/**
 * A conversation's threads, opened from the previous-conversations list, and a reply written from
 * them, against the support API replacement. Pat wrote in with a log file, and an agent answered.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconConversationActivityTest {

    private SupportApiServer server;

    /**
     * A Java shape for a Kotlin suspend function: the continuation comes last, and the returned
     * Object is either the value or a suspension marker.
     */
    interface Suspended<T> {
        Object call(Continuation<? super T> c) throws Exception;
    }

    /**
     * Runs a suspend call to completion on the test thread with runBlocking, handing the
     * coroutine's continuation to the call. Checked exceptions are wrapped in
     * IllegalStateException because the lambda cannot throw them. The cast to T is unchecked, so a
     * wrong T fails only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(Suspended<T> block) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> {
            try {
                return block.call((Continuation<? super T>) c);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Resolves an instance from the Koin container with no qualifier and no parameters; every use
     * comes after Beacon.init in start.
     */
    private static <T> T koin(Class<T> type) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        // Saved in the datastore before any screen opens; it is the same address the draft below
        // carries.
        koin(BeaconDatastore.class).saveEmail("pat@example.org");
        BeaconApiClient client = koin(BeaconApiClient.class);
        // The file's text, "tunnel log", is what the attachment test later reads back from the
        // downloaded copy.
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tunnel.txt");
        Files.writeString(log.toPath(), "tunnel log");
        Attachment attachment = new Attachment(Uri.fromFile(log).toString(), koin(AttachmentFileSystem.class).attachmentSourceFor(Uri.fromFile(log)));
        // The upload returns an attachment id, which the draft carries so that the created
        // conversation's first thread lists the file.
        String attachmentId = await(c -> client.uploadAttachment(attachment, c));
        MessageDraft draft = new MessageDraft("Pat", "pat@example.org", "No connection", "It drops", Collections.emptyMap(), Collections.emptyList());
        draft.setAttachmentIds(List.of(attachmentId));
        // createConversation returns the conversation's id; the agent reply added to it becomes
        // the second thread.
        String id = await(c -> client.createConversation(draft, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), c));
        server.addAgentReply(id, "Try another server");
    }

    @After
    public void stop() {
        server.close();
    }


    /**
     * Forces an exact 1080 by 1920 measure and layout. Without it the RecyclerView has no size,
     * binds no view holders, and row() would find nothing.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads thread index of the first stored conversation from the server's JSON; the first test
     * reads index 1 as the agent's answer.
     */
    private JsonObject storedThread(int index) {
        return server.conversations().get(0).getAsJsonArray("threads").get(index).getAsJsonObject();
    }

    /**
     * Opens the SDK's home (which loads the beacon's config), then the stored conversation from the
     * previous-conversations list, and waits for its threads.
     */
    private BeaconConversationActivity openConversation(int threads) throws InterruptedException {
        // The home is built only so it loads the beacon's config; the list is opened after the
        // datastore reports the config valid.
        Robolectric.buildActivity(HomeActivity.class).setup();
        SdkTestHost.await(() -> koin(BeaconDatastore.class).getConfig().isValid(), "the beacon's config");
        BeaconConversationsActivity conversations = Robolectric.buildActivity(BeaconConversationsActivity.class).setup().get();
        RecyclerView previews = conversations.findViewById(R.id.beacon_data_recycler_view);
        SdkTestHost.await(() -> previews.getAdapter().getItemCount() == 1, "the conversation in the list");
        layOut(previews);
        // The list holds exactly one conversation, so its first child is the one opened.
        previews.getChildAt(0).performClick();
        Intent opened = shadowOf(conversations).getNextStartedActivity();
        BeaconConversationActivity screen = Robolectric.buildActivity(BeaconConversationActivity.class, opened).setup().get();
        RecyclerView list = screen.findViewById(R.id.beacon_data_recycler_view);
        // The count is of adapter items, which include a "show more" row when threads are paged;
        // the long conversation is waited on as 7.
        SdkTestHost.await(() -> list.getAdapter().getItemCount() == threads, threads + " threads");
        layOut(list);
        return screen;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.beacon_data_recycler_view);
        // findViewHolderForAdapterPosition returns null for a position without a bound holder, so
        // this is used only after layOut and only for positions in view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a new file through the reply's attach button and the document picker. */
    private static void attach(BeaconComposeReplyActivity reply, String name) throws Exception {
        ViewGroup files = reply.findViewById(R.id.attachments_root);
        int before = files.getChildCount();
        reply.findViewById(R.id.beacon_message_attachment).performClick();
        // Waits until the next activity started for a result is the document picker, then takes it
        // off the queue. The picker's result is a three-byte file written into filesDir, and the
        // wait below passes once the attachments row gains one child.
        SdkTestHost.await(() -> Intent.ACTION_OPEN_DOCUMENT.equals(shadowOf(reply).peekNextStartedActivityForResult().intent.getAction()), "the document picker");
        ShadowActivity.IntentForResult picker = shadowOf(reply).getNextStartedActivityForResult();
        File file = new File(reply.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        shadowOf(reply).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        SdkTestHost.await(() -> files.getChildCount() == before + 1, name + " in the reply");
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * used for a message whose view id the test does not use.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void aConversationShowsItsThreadsMarksThemReadAndOpensAnAttachment() throws Exception {
        BeaconConversationActivity screen = openConversation(2);

        assertEquals("No connection", ((TextView) screen.findViewById(R.id.conversationTitle)).getText().toString());
        // The list is laid out from the end: the newest thread at the bottom.
        assertEquals("Try another server", text(row(screen, 0), R.id.threadBody));
        assertEquals("It drops", text(row(screen, 1), R.id.threadBody));
        // Each thread's author, time and unread mark: the agent's new answer, then Pat's own message.
        assertEquals("Dana Ortiz", text(row(screen, 0), R.id.ownerLabel));
        assertEquals("Just Now", text(row(screen, 0), R.id.threadDate));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("You", text(row(screen, 1), R.id.ownerLabel));
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationOpenReplyButton).getVisibility());
        // The agent's answer, shown, is marked read.
        SdkTestHost.await(() -> storedThread(1).has("customerViewed") && storedThread(1).get("customerViewed").getAsBoolean(), "the answer marked read");

        // Its attachment is downloaded and handed to a viewer through the SDK's FileProvider.
        TextView file = (TextView) ((ViewGroup) row(screen, 1).findViewById(R.id.attachmentsContainer)).getChildAt(0);
        // The attachment row keeps the uploaded file's name.
        assertEquals("tunnel.txt", file.getText().toString());
        file.performClick();
        ShadowActivity shadow = shadowOf(screen);
        SdkTestHost.await(() -> shadow.peekNextStartedActivity() != null, "the downloaded file opened");
        // The started activity wraps the view intent in EXTRA_INTENT; that intent's data is a
        // content URI, whose authority must be the SDK's file provider.
        Uri shared = ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("com.zentetra.vpn.beacon.fileprovider", shared.getAuthority());
        // The downloaded copy is expected under beacon_attachments in the cache dir, named by the
        // URI's last segment, holding the uploaded log's text.
        File downloaded = new File(screen.getCacheDir(), "beacon_attachments/" + shared.getLastPathSegment());
        assertEquals("tunnel log", Files.readString(downloaded.toPath()));
    }

    @Test
    public void aLongConversationOpensOnItsNewestThreadsAndPagesToOlderOnes() throws Exception {
        String id = server.conversations().get(0).get("id").getAsString();
        // With the first message and the first agent reply, the conversation has 25 threads.
        // Newest first, rows 0 to 4 are Answer 22 down to Answer 18.
        for (int i = 0; i < 23; i++) server.addAgentReply(id, "Answer " + i);
        // The newest five, a "show more" row over the first page's older five, and the first message at the foot.
        BeaconConversationActivity screen = openConversation(7);
        assertEquals("Answer 22", text(row(screen, 0), R.id.threadBody));
        assertEquals("Answer 18", text(row(screen, 4), R.id.threadBody));
        TextView showMore = row(screen, 5).findViewById(R.id.showMore);
        assertEquals("Show more", showMore.getText().toString());
        assertEquals("It drops", text(row(screen, 6), R.id.threadBody));

        showMore.performClick();
        RecyclerView list = screen.findViewById(R.id.beacon_data_recycler_view);
        // The five take its place (the first message's row goes, as older pages bring it); scrolled up to them, the next page's older threads.
        SdkTestHost.await(() -> items(list).size() >= 10, "the five in their place");
        // After the click, items 0 to 9 run from Answer 22 down to Answer 13. Scrolling to index 9
        // is expected to fetch the next page, which puts Answer 12 at index 10.
        list.scrollToPosition(9);
        SdkTestHost.await(() -> items(list).size() >= 20, "the next page");
        assertEquals("Answer 13", ((ConversationItem.Message) items(list).get(9)).getThread().body);
        assertEquals("Answer 12", ((ConversationItem.Message) items(list).get(10)).getThread().body);
    }

    @Test
    public void aLinkToAStoredArticleOpensItInTheArticleScreenAndOtherLinksOpenOutside() throws Exception {
        // This reply is the newest thread, so it is row 0; its HTML becomes two ClickableSpans in
        // document order.
        server.addAgentReply(server.conversations().get(0).get("id").getAsString(),
                "See <a href=\"https://support.example.org/a1\">How to connect</a> or <a href=\"https://www.example.com/status\">our status page</a>");
        BeaconConversationActivity screen = openConversation(3);
        TextView body = row(screen, 0).findViewById(R.id.threadBody);
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);

        // The first span points at a stored support article and is expected to start the article
        // screen from this activity. The second, below, goes outside from the application context.
        links[0].onClick(body);
        SdkTestHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, "the article opened");
        BeaconArticleActivity article = Robolectric.buildActivity(BeaconArticleActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        SdkTestHost.await(() -> article.findViewById(R.id.articleTitle) != null
                && "How to connect to a server".equals(((TextView) article.findViewById(R.id.articleTitle)).getText().toString()), "the linked article");

        links[1].onClick(body);
        SdkTestHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the link opened outside");
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.example.com/status", tab.getDataString());
    }

    /**
     * Reads the ListAdapter's submitted list rather than bound rows, so items outside the laid-out
     * area still count.
     */
    private static List<?> items(RecyclerView list) {
        return ((ListAdapter<?, ?>) list.getAdapter()).getCurrentList();
    }

    @Test
    public void aDraftedReplyIsSentAndAppearsInTheThread() throws Exception {
        BeaconConversationActivity screen = openConversation(2);
        ShadowActivity shadow = shadowOf(screen);

        // Pat starts a reply and leaves it: it is kept as a draft, and the screen offers it.
        screen.findViewById(R.id.conversationOpenReplyButton).performClick();
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        BeaconComposeReplyActivity reply = Robolectric.buildActivity(BeaconComposeReplyActivity.class, first.intent).setup().get();
        ((EditText) reply.findViewById(R.id.beacon_send_reply_message)).setText("Still broken");
        // Backing out leaves the text unsent; the conversation is expected to keep it as a draft.
        reply.onBackPressed();
        SdkTestHost.await(reply::isFinishing, "the reply screen closed");
        // The reply's result code is forwarded by hand so the conversation screen can react and
        // swap its reply button for the draft one.
        shadow.receiveResult(first.intent, shadowOf(reply).getResultCode(), null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationOpenDraftReplyButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.conversationOpenReplyButton).getVisibility());

        // The draft comes back in a new reply; a screenshot is attached, and both are sent.
        screen.findViewById(R.id.conversationOpenDraftReplyButton).performClick();
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        BeaconComposeReplyActivity again = Robolectric.buildActivity(BeaconComposeReplyActivity.class, second.intent).setup().get();
        EditText message = again.findViewById(R.id.beacon_send_reply_message);
        // The draft text is restored asynchronously, so the test waits for it before attaching.
        SdkTestHost.await(() -> message.getText().toString().equals("Still broken"), "the draft in the reply");
        attach(again, "screen.png");
        again.findViewById(R.id.beacon_message_send).performClick();
        SdkTestHost.await(again::isFinishing, "the reply sent");
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        JsonObject stored = server.conversations().get(0);
        // The stored threads are checked as serialized JSON text, so the message and the file name
        // may appear in any field.
        assertTrue(stored.getAsJsonArray("threads").toString().contains("Still broken"));
        assertTrue(stored.getAsJsonArray("threads").toString().contains("screen.png"));
        // Sending subscribes the device to the conversation's replies.
        assertTrue(server.pushTokens.containsKey("conversation/" + stored.get("id").getAsString()));

        // Back on the conversation, the reply is the newest thread.
        shadow.receiveResult(second.intent, Activity.RESULT_OK, null);
        // With the reply added, the conversation has three threads, and the newest is row 0.
        RecyclerView list = screen.findViewById(R.id.beacon_data_recycler_view);
        SdkTestHost.await(() -> list.getAdapter().getItemCount() == 3, "the reply in the thread");
        layOut(list);
        assertEquals("Still broken", text(row(screen, 0), R.id.threadBody));
        // The sent draft is gone: the plain reply button is back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationOpenReplyButton).getVisibility());
    }

    @Test
    public void aReplyTakesAtMostThreeAttachments() throws Exception {
        BeaconConversationActivity screen = openConversation(2);
        screen.findViewById(R.id.conversationOpenReplyButton).performClick();
        BeaconComposeReplyActivity reply = Robolectric.buildActivity(BeaconComposeReplyActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        // Waits for the attach button to be visible before the first pick.
        SdkTestHost.await(() -> reply.findViewById(R.id.beacon_message_attachment).getVisibility() == View.VISIBLE, "the attach button");
        attach(reply, "one.png");
        attach(reply, "two.png");
        attach(reply, "three.png");

        // A fourth is refused with a message, and no picker opens.
        reply.findViewById(R.id.beacon_message_attachment).performClick();
        SdkTestHost.await(() -> shows(reply.getWindow().getDecorView(), "No more attachments can be added"), "the limit's message");
        // The last started intent may be null or of another kind; only a new document picker fails
        // the test.
        ShadowActivity.IntentForResult last = shadowOf(reply).peekNextStartedActivityForResult();
        assertTrue(last == null || !Intent.ACTION_OPEN_DOCUMENT.equals(last.intent.getAction()));
        // The three earlier attachments are still the only rows.
        assertEquals(3, ((ViewGroup) reply.findViewById(R.id.attachments_root)).getChildCount());
    }
}
