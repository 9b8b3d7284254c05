/*
 * Drives the app's Firebase messaging service with data-only pushes and inspects what
 * Robolectric's NotificationManager shadow holds afterwards. Objects come from the Koin container
 * the app runs on. Each test starts the chat and support API replacements in setUp, and tearDown
 * stops the chat synchronizer, clears the chat datastore and closes both servers, so no chat id or
 * connection carries into the next test. A direct reply is sent through the notification's own
 * PendingIntent and handled off the test thread, so the tests poll with await until the server
 * replacement records the text.
 */
package app.notification;

import app.chat.ChatTestServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDatastore;
import app.chat.usecase.CreateChatUseCase;
import app.chat.usecase.SendChatMessageUseCase;
import app.conversation.usecase.ConversationNotifier;
import app.koin.KoinHolder;
import com.google.firebase.messaging.RemoteMessage;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity;
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivityTest;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;
import com.melvinia.beacon.ui.R;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.zentetra.vpn.util.SLFirebaseMessagingService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/**
 * The SDK's pushes as the app's push service receives them: each kind posts its notification, and
 * a direct reply typed in one reaches the chat or support API replacement through the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPushNotificationsTest {
    /**
     * Robolectric's application, used as the context for NotificationManager lookups and for
     * sending reply intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatApiReplacement chatServer;
    private SupportApiServer supportServer;
    /**
     * Set only by the chat-reply test; tearDown drives it through pause, stop and destroy when
     * non-null.
     */
    private ActivityController<ChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        ChatTestServers servers = ChatTestServers.start(app);
        chatServer = servers.chat;
        supportServer = servers.support;
    }

    @After
    public void tearDown() throws Exception {
        // Taken down in reverse of use: the activity first, then the synchronizer and datastore,
        // then the servers.
        if (chat != null) chat.pause().stop().destroy();
        koin(ChatEventSynchronizerService.class).stop();
        koin(ChatDatastore.class).clear();
        chatServer.close();
        supportServer.close();
    }

    /**
     * Runs a Kotlin suspend block to completion on the IO dispatcher and returns its result, so
     * suspend use cases can be called from Java; the lambda's second argument is the continuation
     * to pass on.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    /**
     * Looks up the instance of a type in the app's Koin container, with no qualifier and no
     * parameters.
     */
    private static <T> T koin(Class<T> type) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    /**
     * Builds a data message from alternating key and value arguments and hands it straight to the
     * app's messaging service, as Firebase would on arrival; an odd count of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sdk@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        new SLFirebaseMessagingService().onMessageReceived(message.build());
    }

    /**
     * Every notification currently posted, as the shadow records them; cancelled ones drop out.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The class name of the activity that the notification's tap intent starts.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Types the reply into the notification's reply action and sends it, as the system does. */
    private void reply(Notification notification, String text) throws Exception {
        // The reply action is expected at index 0 with a remote input whose result key is where
        // typed text goes.
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        Bundle typed = new Bundle();
        typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        Intent fillIn = new Intent();
        // Attaching the results to an empty fill-in intent and sending the action's PendingIntent
        // with it gives the receiver the same extras a real direct reply carries.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
        action.getActionIntent().send(app, 0, fillIn);
    }

    /**
     * Polls the condition every 20 ms for up to 250 tries, about five seconds, idling the main
     * looper so posted work runs; the final idle lets a late result still count, and a condition
     * never met fails the assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void chatReplyPushPostsNotificationWhoseDirectReplyReachesTheChat() throws Exception {
        // The first message is stored locally as TO_UPLOAD before any chat exists; creating the
        // chat then gives the datastore its id, and the agent's message is placed on the server
        // under that id.
        SendChatMessageUseCase send = koin(SendChatMessageUseCase.class);
        run((s, c) -> send.invoke("Hello, I need help", ChatEventStatus.TO_UPLOAD, c));
        run((s, c) -> koin(CreateChatUseCase.class).createChat(c));
        String chatId = koin(ChatDatastore.class).getChatId();
        chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");

        // twi_action picks the kind of push; the chat id, event id, body and agent name travel as
        // plain data fields.
        push("twi_action", "BEACON_CHAT_AGENT_REPLY", "chatId", chatId, "eventId", "e-1",
                "twi_body", "Hi, how can I help?", "agentDisplayName", "Ana");

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("New reply: Ana", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("com.melvinia.beacon.internal.chat.domain.chat.ChatActivity", opens(notification));

        reply(notification, "My VPN does not connect");
        // The reply counts as delivered once the server's recorded events for this chat contain
        // its text.
        await(() -> chatServer.chat(chatId).events.toString().contains("My VPN does not connect"));
        // the sent reply is shown in the notification under the agent's message
        await(() -> NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted().get(0)).getMessages().size() == 2);

        // opening the chat from it takes the notification down; the refreshed rows stand in the order they were sent
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(posted().get(0).contentIntent).getSavedIntent()).setup();
        assertTrue(posted().isEmpty());
        RecyclerView list = chat.get().findViewById(R.id.chatHistoryRecycler);
        // The containsAll wait comes first, so no indexOf below can return -1; the check then
        // requires each message to stand after the one sent before it.
        List<String> sent = List.of("Hello, I need help", "Hi, how can I help?", "My VPN does not connect");
        await(() -> ChatActivityTest.messages(list).containsAll(sent));
        List<String> rows = ChatActivityTest.messages(list);
        assertTrue(rows.toString(), rows.indexOf(sent.get(0)) < rows.indexOf(sent.get(1)) && rows.indexOf(sent.get(1)) < rows.indexOf(sent.get(2)));
    }

    @Test
    public void chatEndedAndInactivityPushesPostTheirNotifications() {
        // Different chat ids give two separate notifications, which are then found by title rather
        // than by position.
        push("twi_action", "BEACON_CHAT_ENDED", "chatId", "c-1", "twi_body", "Ana ended the chat");
        push("twi_action", "BEACON_CHAT_INACTIVITY", "chatId", "c-2", "twi_body", "Still there?");

        List<Notification> notifications = posted();
        assertEquals(2, notifications.size());
        Notification ended = title(notifications, "Chat ended");
        assertEquals("Ana ended the chat", ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.melvinia.beacon.internal.chat.domain.chat.ChatActivity", opens(ended));
        // The inactivity notification carries no actions, so it offers no direct reply.
        assertEquals(0, NotificationCompat.getActionCount(title(notifications, "Are you still there?")));
        // The chat channel exists under the id beacon_chat with this user-visible name.
        assertEquals("Support chat", app.getSystemService(NotificationManager.class).getNotificationChannel("beacon_chat").getName());
    }

    @Test
    public void nothingIsPostedWhileNotificationsAreOff() {
        // With notifications turned off in the shadow, a kind that otherwise posts leaves nothing.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        push("twi_action", "BEACON_CHAT_ENDED", "chatId", "c-1", "twi_body", "Ana ended the chat");
        assertTrue(posted().isEmpty());
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing, so such a
     * notification is just skipped; no match fails the test.
     */
    private static Notification title(List<Notification> notifications, String title) {
        for (Notification n : notifications) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test
    public void conversationReplyPushPostsNotificationWhoseDirectReplyReachesTheConversation() throws Exception {
        // The email saved here is the same one the request below sends in its body and
        // Authorization header.
        koin(BeaconDatastore.class).saveEmail("pat@example.org");
        String body = "{\"text\":\"The app does not connect\",\"email\":\"pat@example.org\",\"customFields\":[],\"attachmentIds\":[],\"timeline\":[],\"contextInfo\":{}}";
        // The conversation is created straight on the support server over HTTP; the Resource-ID
        // response header carries its id, and Optional.get fails the test if the header is absent.
        HttpRequest request = HttpRequest.newBuilder(URI.create(supportServer.baseUrl() + "YOUR_BEACON_ID/conversations"))
                .header("Authorization", "Beacon Email=pat@example.org,DeviceId=d").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        String id = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Resource-ID").get();

        // A conversation reply push carries only the conversation id and the body.
        push("twi_action", "BEACON_CONVERSATION_REPLY", "conversationId", id, "twi_body", "Please restart the app");

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("New reply to your message: Support", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity", open.getComponent().getClassName());
        // The conversation id reaches the conversation screen as the EXTRA_MESSAGE string extra.
        assertEquals(id, open.getStringExtra("com.melvinia.beacon.EXTRA_MESSAGE"));

        reply(notification, "Restarted, it works");
        // Delivered once the first stored conversation's threads contain the reply text.
        await(() -> supportServer.conversations().get(0).getAsJsonArray("threads").toString().contains("Restarted, it works"));
        // opening the conversation (its reducer's ConversationNotifier) takes the notification down
        koin(ConversationNotifier.class).notifyConversation(id);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void pushWithUnknownActionPostsNothing() {
        // An action value the service doesn't handle posts nothing.
        push("twi_action", "BEACON_SOMETHING_ELSE", "chatId", "c-1", "twi_body", "Hello");
        assertTrue(posted().isEmpty());
    }
}
