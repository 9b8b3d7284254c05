/*
 * Opens ChatActivity through Robolectric's ActivityController and drives it as a customer would,
 * against a chat API replacement and a support API server started before each test. Tests type
 * into the composer and tap its buttons, and push agent messages and files from the chat server.
 * They then poll until the server's recorded chat (ids, events, rating, typing, closure) or the
 * message list shows the result. The list is measured and laid out at a fixed size before it is
 * searched, so its rows exist as child views. Teardown destroys the activity, stops the event
 * synchronizer, clears the chat datastore and closes both servers.
 */
package com.melvinia.beacon.internal.chat.domain.chat;

import app.chat.ChatTestServers;
import app.chat.adapter.CustomerAttachmentViewHolder2;
import app.chat3.AuthorUi;
import app.chat3.ChatAttachmentUi;
import com.melvinia.beacon.internal.data.remote.chat.AuthorType;
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import com.melvinia.beacon.internal.chat.common.FullScreenImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.fragment.app.DialogFragment;
import app.attachment.LocalizedStrings;
import beacon.data.BeaconApi;
import beacon.data.CacheMode;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import app.chat.ChatDatastore;
import app.koin.KoinHolder;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService;
import com.melvinia.beacon.internal.data.remote.chat.ChatHosts;
import com.melvinia.beacon.ui.R;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/** The chat screen as the SDK opens it, against the chat API and support API replacements. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatApiReplacement chatServer;
    private SupportApiServer supportServer;
    /**
     * Set by tests that open the chat screen; tearDown destroys it only when it is not null, so a
     * test that destroys it itself sets it back to null.
     */
    private ActivityController<ChatActivity> controller;

    private static <T> T koin(Class<T> type) {
        // Unqualified Koin lookup of the SDK's bound instance by the class's Kotlin counterpart.
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Starts both replacement servers for this application.
        ChatTestServers servers = ChatTestServers.start(app);
        chatServer = servers.chat;
        supportServer = servers.support;
    }

    @After
    public void tearDown() throws Exception {
        // Clears any disk-IO delegate a test installed, so later tests run database work on the
        // default executor again.
        ArchTaskExecutor.getInstance().setDelegate(null);
        // The activity goes through pause, stop and destroy before the services it uses are
        // stopped and the servers closed.
        if (controller != null) controller.pause().stop().destroy();
        koin(ChatEventSynchronizerService.class).stop();
        // Clears stored chat data so the next test starts without this test's chat.
        koin(ChatDatastore.class).clear();
        chatServer.close();
        supportServer.close();
    }

    private static boolean listShows(RecyclerView list, String text) {
        // Exact 1080 by 8000 pixel specs force a layout pass, which makes the RecyclerView create
        // child views for its rows; without it the list can have no children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000); // tall enough for every row
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each laid-out row is searched through all its descendants.
            if (shows(list.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The texts of the list's message bubbles and notice lines, top to bottom. */
    public static List<String> messages(RecyclerView list) {
        // Called only for its layout pass; the result for the empty text is ignored.
        listShows(list, "");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.chatItemMessage);
            // Rows without a message view, such as notice lines, fall back to the line-item text
            // view.
            if (message == null) message = list.getChildAt(i).findViewById(R.id.chatItemLineItemText);
            // Hidden text views are skipped, so a row's unused message view adds nothing.
            if (message != null && message.getVisibility() == View.VISIBLE) texts.add(message.getText().toString());
        }
        return texts;
    }

    private static boolean shows(View view, String text) {
        // Any TextView, EditText and Button included, matches when its whole text equals the
        // target; a ViewGroup is searched depth-first, and any other view never matches.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; the condition is checked before each 50 ms sleep and main-looper
        // idle.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so the test fails only if it still
        // does not hold at the deadline.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void typedMessageCreatesChatAndAgentReplyAppearsInList() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.chatMessageInput);
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);

        type(activity, "Hello, I need help");
        // The first send creates exactly one chat on the server.
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        // The chat's first recorded event carries the typed text as its body.
        assertEquals("Hello, I need help", chatServer.chat(chatId).events.get(0).get("body").getAsString());
        await(() -> listShows(list, "Hello, I need help"));
        // The composer is emptied once the message is sent.
        await(() -> input.getText().length() == 0);

        // The agent message is posted only after the app listens on the chat's channels, so the
        // push has a receiver.
        await(() -> chatServer.isListening(chatId));
        chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        await(() -> listShows(list, "Hi, how can I help?"));
        TextView headerAgent = activity.findViewById(R.id.assignedAgentName);
        // The header shows the name of the agent who wrote.
        await(() -> "Ana".contentEquals(headerAgent.getText()));
    }

    /** The served config (email required, ratings on), loaded as the SDK's home loads it. */
    private static void loadConfig() throws Exception {
        BeaconApi beaconApi = koin(BeaconApi.class);
        // Runs the fetch on the IO dispatcher and blocks until it returns; the IOException is
        // wrapped because the lambda cannot throw it.
        BuildersKt.runBlocking(Dispatchers.getIO(), (s, c) -> {
            try { return beaconApi.getBeaconConfig(CacheMode.REMOTE_ONLY, c); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
    }

    /** The customer's first message creates the chat; returns its id once the app listens on its channels. */
    private String startChat(ChatActivity activity) throws InterruptedException {
        return startChat(activity, null);
    }

    /** The same, giving the email that the chat asks for first when email is not null. */
    private String startChat(ChatActivity activity, String email) throws InterruptedException {
        type(activity, "Hello, I need help");
        if (email != null) {
            // Waits for the email hint before typing, so the address goes to the email prompt and
            // not into the chat.
            await(() -> activity.getString(R.string.hs_beacon_chat_email_hint).contentEquals(((EditText) activity.findViewById(R.id.chatMessageInput)).getHint()));
            type(activity, email);
        }
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        // Waits until the app listens on the new chat, so a message the server posts next reaches
        // it.
        await(() -> chatServer.isListening(chatId));
        return chatId;
    }

    /** Types into the composer once it shows, as the customer can, and sends. */
    private static void type(ChatActivity activity, String text) throws InterruptedException {
        // Waits for the bottom bar, so the text and the tap go to a composer the customer could
        // see.
        await(() -> activity.findViewById(R.id.chatBottomBar).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.chatMessageInput)).setText(text);
        activity.findViewById(R.id.chatSendButton).performClick();
    }

    @Test
    public void chatAsksForEmailFirstAndRefusesBadOne() throws Exception {
        // The config is loaded before the activity opens, so the screen starts with email
        // required.
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.chatMessageInput);
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);

        type(activity, "Hello");
        String emailHint = activity.getString(R.string.hs_beacon_chat_email_hint);
        await(() -> emailHint.contentEquals(input.getHint()));
        // No chat exists yet: the first message waits on the email.
        assertTrue(chatServer.chatIds().isEmpty());

        type(activity, "not-an-email");
        String refused = koin(LocalizedStrings.class).getEmailValidationText();
        // A malformed address shows the validation text as a list row and still creates no chat.
        await(() -> listShows(list, refused));
        assertTrue(chatServer.chatIds().isEmpty());

        type(activity, "ana@example.com");
        await(() -> chatServer.chatIds().size() == 1);
        // After a valid address the chat is created and the hint leaves the email prompt.
        await(() -> !emailHint.contentEquals(input.getHint()));
    }

    @Test
    public void endingChatOffersRatingAndRatingWithCommentReachesServer() throws Exception {
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        String chatId = startChat(activity, "ana@example.com");
        chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        await(() -> listShows(list, "Hi, how can I help?"));

        activity.onBackPressed();
        // Idling lets the end-chat dialog's fragment transaction commit before the dialog is
        // looked up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EndChatBottomDialogFragment");
        dialog.requireView().findViewById(R.id.endChat).performClick();

        TextView ratingTitle = activity.findViewById(R.id.ratingViewTitle);
        // The rating view appears with the agent's name in its title.
        await(() -> ratingTitle.getText().toString().contains("Ana"));
        activity.findViewById(R.id.positiveRating).performClick();
        // Tapping the read-only feedback field opens the editable one that the comment goes into.
        activity.findViewById(R.id.ratingFeedbackReadOnly).performClick();
        ((EditText) activity.findViewById(R.id.ratingFeedbackEditMode)).setText(" Quick answer ");
        activity.findViewById(R.id.btnDone).performClick();
        await(() -> chatServer.chat(chatId).rating != null);
        // A positive rating arrives as code 1.
        assertEquals(1, chatServer.chat(chatId).rating.get("code").getAsInt());
        // The comment reaches the server trimmed: " Quick answer " becomes "Quick answer".
        assertEquals("Quick answer", chatServer.chat(chatId).rating.get("comments").getAsString());
    }

    @Test
    public void sentImageShowsInListAndTapOpensItFullScreen() throws Exception {
        // Maps the png extension so that the picked file resolves to image/png in the test's
        // MimeTypeMap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        type(activity, "Hello, I need help");
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();

        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the activity the photo's Uri as a successful result for request code 1009.
        activity.onActivityResult(1009, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload is done once the server records an event with attachments.
        await(() -> chatServer.chat(chatId).events.stream().anyMatch(e -> e.has("attachments")));
        // the row shows the local copy at once; its server URL comes with the uploaded event
        Intent[] opened = new Intent[1];
        await(() -> {
            listShows(list, "");
            View image = list.findViewById(R.id.chatItemImageCustomer);
            if (image == null) return false;
            image.performClick();
            opened[0] = shadowOf(app).getNextStartedActivity();
            // Each round lays out the list, taps the image again and takes the next started
            // activity, until one carries a non-empty URL.
            return opened[0] != null && !opened[0].getStringExtra("URL_KEY").isEmpty();
        });
        assertEquals(FullScreenImageActivity.class.getName(), opened[0].getComponent().getClassName());
        // The URL opened points at the chat server, not at the local copy.
        assertTrue(opened[0].getStringExtra("URL_KEY").startsWith(chatServer.baseUrl()));
        Activity fullScreen = Robolectric.buildActivity(
                FullScreenImageActivity.class, opened[0]).setup().get();
        // The full-screen activity built from that intent shows its image view.
        assertEquals(View.VISIBLE, fullScreen.findViewById(R.id.attachmentImage).getVisibility());

        // the row's holder, recycled from a failed upload to a sent image, drops the failed bubble
        View row = list.findContainingItemView(list.findViewById(R.id.chatItemImageCustomer));
        CustomerAttachmentViewHolder2 holder = (CustomerAttachmentViewHolder2) list.getChildViewHolder(row);
        AuthorUi you = new AuthorUi(1L, AuthorType.customer, "You", "Y", null);
        // The same holder is bound first as failed, then as sent, with everything else unchanged.
        for (ChatEventStatus status : new ChatEventStatus[] {ChatEventStatus.FAILED, ChatEventStatus.SENT}) {
            holder.bind(new ChatAttachmentUi("a", "e", status, you, "photo.png", "", 64, "image/png", null,
                    false, false, Uri.fromFile(photo), ChatAttachmentStatus.Finished, false));
        }
        // After the sent binding the bubble has no background left.
        assertNull(row.findViewById(R.id.chatItemBubble).getBackground());
    }

    @Test
    public void agentFileArrivesOverSocketAndShowsInList() throws Exception {
        // FileProvider keeps each authority's roots statically: drop those of an earlier test's data dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened up and then read with a null receiver.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        String chatId = startChat(activity);
        chatServer.postAgentMessage(chatId, "Ana", "Here is the guide");
        await(() -> listShows(list, "Here is the guide"));
        // Pushes a PDF with the given bytes from the chat server.
        chatServer.postAgentAttachment(chatId, "guide.pdf", "application/pdf", "%PDF-1.4".getBytes());
        await(() -> listShows(list, "guide.pdf"));

        // the file row's tap downloads the file and opens it with a viewer
        list.findViewById(R.id.attachmentName).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The tap starts a chooser that wraps a view intent for the downloaded file.
        assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
        Intent view = opened.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // Reading the view intent's Uri back gives the bytes the server sent.
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }

        // a name shorter than a temp file's three-letter prefix opens the same way
        chatServer.postAgentAttachment(chatId, "ab.pdf", "application/pdf", "%PDF-1.4".getBytes());
        await(() -> listShows(list, "ab.pdf"));
        // The newest file is in the last laid-out row, so its name is tapped there.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.attachmentName).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fullScreenImageOfAnImageNotYetUploadedShowsItsImageView() {
        // a just-sent image tapped before its upload returns has no server URL yet
        Activity fullScreen = Robolectric.buildActivity(FullScreenImageActivity.class,
                FullScreenImageActivity.IntentFactory.createIntent(app, "")).setup().get();
        assertEquals(View.VISIBLE, fullScreen.findViewById(R.id.attachmentImage).getVisibility());
    }

    @Test
    public void agentImageShowsInItsRowAndTapOpensItFullScreen() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        String chatId = startChat(activity);
        chatServer.postAgentMessage(chatId, "Ana", "Here is a screenshot");
        await(() -> listShows(list, "Here is a screenshot"));
        chatServer.postAgentAttachment(chatId, "shot.png", "image/png", new byte[] {1});
        // findViewById on the list only finds the image after listShows has laid the rows out.
        await(() -> listShows(list, "") && list.findViewById(R.id.chatItemImageAgent) != null);

        list.findViewById(R.id.chatItemImageAgent).performClick();
        // The click's started activity is read right away, with no polling.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("URL_KEY").startsWith(chatServer.baseUrl()));
    }

    private static Uri file(String name, long size) throws IOException {
        // setLength makes a file of the given size in the app's cache dir without writing its
        // bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return Uri.fromFile(file);
    }

    /** Taps the attach button and picks the file in the system picker it opens. */
    private static void attach(ChatActivity activity, Uri picked) throws InterruptedException {
        activity.findViewById(R.id.chatAttachButton).performClick();
        // Waits for the attach tap to start an activity for a result, then answers it with the
        // picked Uri.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is the system document opener.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void attachButtonUploadsPickedImagesAndRefusesTooLargeFileAndFourthWithTheirMessages() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        View screen = activity.getWindow().getDecorView();
        LocalizedStrings strings = koin(LocalizedStrings.class);
        String chatId = startChat(activity, "ana@example.com");
        chatServer.postAgentMessage(chatId, "Ana", "Send me a screenshot");
        // attachments are offered once an agent has the chat
        await(() -> activity.findViewById(R.id.chatAttachButton).getVisibility() == View.VISIBLE);

        // A file of 10,000,001 bytes is refused with the size error text, which may show anywhere
        // on the screen.
        attach(activity, file("huge.png", 10_000_001L));
        await(() -> shows(screen, strings.getAttachmentSizeErrorText()));
        for (int i = 1; i <= 3; i++) {
            attach(activity, file("shot" + i + ".png", 64));
            // A copy of i that the lambda can capture, since lambdas need an effectively final
            // variable.
            int uploaded = i;
            // Each upload is waited for until the server holds exactly that many attachment
            // events, so the next pick starts only after it.
            await(() -> chatServer.chat(chatId).events.stream().filter(e -> e.has("attachments")).count() == uploaded);
        }
        // Both the agent's text and an image row must show before the rows are read.
        await(() -> messages(list).contains("Send me a screenshot") && list.findViewById(R.id.chatItemImageCustomer) != null);
        assertFalse(messages(list).contains("")); // no empty bubble above an image

        // the fourth tap (again until the last upload's row is stored in place of its local one)
        await(() -> {
            // The button is tapped again each round until the max-attachments text shows.
            activity.findViewById(R.id.chatAttachButton).performClick();
            return shows(screen, strings.getMaxAttachmentsReachedText());
        });
    }

    @Test
    public void customerTypingAndLeavingTheScreenReachTheChatServer() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        String chatId = startChat(activity);
        // a burst of typing while the app's presence channel is not (or no longer) subscribed is dropped:
        // the user types again after the last burst has stopped
        await(() -> {
            if (chatServer.chat(chatId).customerTyping) return true;
            // Each round advances main-looper time by three seconds, then types fresh text;
            // nanoTime makes every text differ.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            ((EditText) activity.findViewById(R.id.chatMessageInput)).setText("My VPN " + System.nanoTime());
            return false;
        });
        // Three more idle seconds end the burst, and the server must then see the typing stop.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> !chatServer.chat(chatId).customerTyping);

        // Destroying the screen must close the beacon on the server; controller is cleared so that
        // tearDown does not destroy it twice.
        controller.pause().stop().destroy();
        controller = null;
        await(() -> chatServer.chat(chatId).beaconClosed);
    }

    @Test
    public void rotatingWithTextInTheInputKeepsTheChat() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.chatHistoryRecycler);
        startChat(controller.get());
        // The bot's confirmation row shows the first message went through.
        await(() -> listShows(list, koin(LocalizedStrings.class).getChatBotConfirmationMessage()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the first message's typing has stopped
        // typing finds the presence channel subscribed, then waits on the database for its author ...
        List<Runnable> held = new ArrayList<>();
        // Holds every disk-IO task instead of running it, so the typing's author lookup stays
        // pending.
        ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable task) {
                synchronized (held) { held.add(task); }
            }
        });
        ((EditText) controller.get().findViewById(R.id.chatMessageInput)).setText("My VPN");
        // A held task means the typing is now waiting on the database.
        await(() -> { synchronized (held) { return !held.isEmpty(); } });
        // ... while the rotation's reconnect puts a presence channel in its place that cannot subscribe
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) { ChatHosts.pusherPort = closed.getLocalPort(); }
        RuntimeEnvironment.setQualifiers("+land");
        // Rotates to landscape, which recreates the activity.
        controller.configurationChange();
        PusherService pusher = koin(PusherService.class);
        // Waits for the reconnect to drop the subscribed presence channels.
        await(() -> !pusher.isPresenceChannelsReady());
        synchronized (pusher) { } // the reconnect holds the service until its new channel is in place
        ArchTaskExecutor.getInstance().setDelegate(null);
        // Puts the default executor back and runs the held tasks, which now meet the channel that
        // cannot subscribe.
        synchronized (held) { held.forEach(ArchTaskExecutor.getInstance()::executeOnDiskIO); }
        Thread.sleep(1000); // the typing let go meets the new channel
        ShadowLooper.idleMainLooper();

        ChatActivity rotated = controller.get();
        // The recreated screen still shows its list and its composer.
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.chatHistoryRecycler).getVisibility());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.chatBottomBar).getVisibility());
        rotated.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back on the rotated screen still offers to end the chat, so the screen is still in a
        // chat.
        assertTrue(rotated.getSupportFragmentManager().findFragmentByTag("EndChatBottomDialogFragment") != null);
    }

    @Test
    public void rowsStandInTheOrderTheChatsEventsHappened() throws Exception {
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        LocalizedStrings strings = koin(LocalizedStrings.class);
        String chatId = startChat(activity, "ana@example.com");
        // the agent joins and writes while the bot still types its answer to the email
        chatServer.postAgentMessage(chatId, "Morgan Reyes", "Hi, I'm Morgan");
        List<String> expected = List.of("ana@example.com", strings.getChatBotConfirmationMessage(),
                strings.getChatConnectedText("Morgan Reyes"), "Hi, I'm Morgan");
        // Waits until all four rows show, in any order.
        await(() -> messages(list).containsAll(expected));
        List<String> rows = messages(list);
        // From the email row on, the rows must be exactly these four, in this order.
        assertEquals(expected, rows.subList(rows.indexOf("ana@example.com"), rows.size()));
    }
}
