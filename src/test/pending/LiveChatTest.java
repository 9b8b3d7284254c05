package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.chat.realtime.AgentTypingUseCase;
import app.chat.realtime.ChatEventUseCase;
import app.chat.realtime.MessageAddedUseCase;
import app.chat.realtime.MessageCountCheckerUseCase;
import app.chat.realtime.RealtimeAuthenticator;
import app.chat.usecase.*;

import com.melvinia.beacon.internal.data.local.db.ChatDatabase;
import com.melvinia.beacon.internal.data.local.db.ChatEventDB;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker;
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler;
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser;
import com.melvinia.beacon.internal.data.realtime.pusher.*;
import com.melvinia.beacon.internal.data.remote.chat.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import okhttp3.OkHttpClient;
import parsing.ResponseParser;
import stubs.chatapi.ChatApiReplacement;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private ChatApiReplacement server;
    private ChatDatastore chatDatastore;
    private ChatRepository chatRepository;
    private ChatEventRepository eventRepository;
    private RemoteChatApiClient api;
    private ChatState chatState;
    private ChatErrorHandler errorHandler;
    private ChatIdGenerator ids = new ChatIdGenerator();
    private ChatEventMapper mapper = new ChatEventMapper();
    private ChatEventSynchronizerService synchronizer;

    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    @Before
    public void setUp() throws Exception {
        server = ChatApiReplacement.start();
        ChatHosts.chatApiBaseUrl = server.baseUrl();
        ChatHosts.pusherHost = "127.0.0.1";
        ChatHosts.pusherPort = server.realtimePort();
        ChatHosts.pusherKey = ChatApiReplacement.APP_KEY;
        Context context = RuntimeEnvironment.getApplication();
        ChatDatabase db = ChatDatabase.Companion.getDatabase(context);
        run((s, c) -> { db.reset(); return kotlin.Unit.INSTANCE; });
        chatDatastore = new ChatDatastore(context);
        UserRepository users = new UserRepository(db.userDao());
        api = new RemoteChatApiClient(new datastore.BeaconDatastore(), ChatApiService.ChatApiFactory.createService(new OkHttpClient()),
                chatDatastore, new app.attachment.AttachmentHelper());
        chatRepository = new ChatRepository(api, chatDatastore, db.chatEnvelopeDao(), users, mapper);
        eventRepository = new ChatEventRepository(api, chatDatastore, db.chatEventDao(), db.attachmentDao(), db.unfurledMediaDao(), users, mapper);
        chatState = new ChatState(chatDatastore);
        HelpBotTypingUseCase helpBotTyping = new HelpBotTypingUseCase(eventRepository);
        app.attachment.LocalizedStrings strings = new app.attachment.LocalizedStrings();
        HelpBot helpBot = new HelpBot(eventRepository, helpBotTyping, ids, strings, 0);
        errorHandler = new ChatErrorHandler(chatState, helpBot);
        SaveLineItemUseCase lineItems = new SaveLineItemUseCase(eventRepository, ids);
        StartChatUseCase startChat = new StartChatUseCase(chatState, chatRepository, strings, lineItems);
        RealtimeEventHandler handler = new RealtimeEventHandler(chatRepository, new RealtimeEventParser(json.JsonMapper.moshi), chatState, helpBot,
                new AgentTypingUseCase(eventRepository, chatRepository, mapper, Dispatchers.getIO(), JobKt.Job(null)),
                new MessageAddedUseCase(eventRepository, api), new ChatEventUseCase(eventRepository), chatDatastore, startChat, Dispatchers.getIO());
        PusherService pusher = new PusherService(chatRepository, chatDatastore,
                new PusherAuthorizer(new RealtimeAuthenticator(api, new ResponseParser(json.JsonMapper.moshi))),
                new PusherPrivateChannelEventListener(handler), new PusherPresenceChannelEventListener(handler), Dispatchers.getIO());
        MessageCountChecker counter = new MessageCountChecker(new MessageCountCheckerUseCase(api, eventRepository,
                new RefreshEventsUseCase(chatRepository, eventRepository, errorHandler)), errorHandler, Dispatchers.getIO(), JobKt.Job(null), 30000);
        synchronizer = new ChatEventSynchronizerService(counter, pusher);
    }

    @After
    public void tearDown() throws Exception {
        synchronizer.stop();
        server.close();
        chatDatastore.clear();
    }

    private String createChat() throws Exception {
        SendChatMessageUseCase send = new SendChatMessageUseCase(ids, chatDatastore, eventRepository, chatRepository, errorHandler);
        run((s, c) -> send.invoke("Hello, I need help", ChatEventStatus.TO_UPLOAD, c));
        chatDatastore.setChatToken("chat-token-1");
        ChatTracker tracker = new ChatTracker();
        CreateChatUseCase create = new CreateChatUseCase(new app.chat.BeaconDatastore(), chatDatastore, chatState, chatRepository,
                new UploadEventsPostChatCreationUseCase(eventRepository, new UserRepository(ChatDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication()).userDao()), mapper),
                tracker, new app.notification.PushTokenManager() {
                    public boolean isRegistered() { return false; }
                    public Object refreshRegistration(Continuation<? super kotlin.Unit> c) { return kotlin.Unit.INSTANCE; }
                    public Object setToken(String t, Continuation<? super kotlin.Unit> c) { return kotlin.Unit.INSTANCE; }
                }, new IdentifyCustomerUseCase(),
                new GetChatTokenUseCase(new app.mock.BeaconApiClient() {
                    public Object requestCustomerChatToken(String n, Continuation<? super String> c) { return "chat-token-1"; }
                    public Object requestAnonymousChatToken(Continuation<? super String> c) { return "chat-token-1"; }
                }, new app.chat.BeaconDatastore()),
                new SendChatToServerUseCase(api, ids, eventRepository, new app.beacon.BeaconDatastore()));
        run((s, c) -> create.createChat(c));
        return chatDatastore.getChatId();
    }

    @Test
    public void firstMessageCreatesChatAndAgentReplyArrivesOverSocket() throws Exception {
        String chatId = createChat();
        ChatApiReplacement.Chat chat = server.chat(chatId);
        assertNotNull(chat);
        assertEquals("Hello, I need help", chat.events.get(0).get("body").getAsString());
        List<ChatEventDB> waiting = run((s, c) -> eventRepository.loadWaitingChatCreationEvents(c));
        assertTrue(waiting.isEmpty());

        synchronizer.start();
        long deadline = System.currentTimeMillis() + 10000;
        // both channel subscriptions are authorized through the chat API before the agent writes
        while (!server.isListening(chatId) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(server.isListening(chatId));
        String eventId = server.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        boolean received = false;
        com.melvinia.beacon.internal.data.local.db.UserDB agent = null;
        while ((!received || agent == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            received = run((s, c) -> eventRepository.isSavedLocally(eventId, c));
            agent = run((s, c) -> chatRepository.getAssignedAgent(c));
        }
        assertTrue(received);
        assertEquals("Ana", agent.getDisplayName());
    }

    @Test
    public void ratingReachesServer() throws Exception {
        String chatId = createChat();
        RateChatUseCase rate = new RateChatUseCase(api);
        Object result = run((s, c) -> rate.execute(RateChatUseCase.ChatRating.POSITIVE, "Quick answer", c));
        assertEquals(RateChatUseCase.RateChatResult.Success.INSTANCE, result);
        assertEquals(1, server.chat(chatId).rating.get("code").getAsInt());
        assertEquals("Quick answer", server.chat(chatId).rating.get("comments").getAsString());
    }

    @Test
    public void badEmailIsRefused() throws Exception {
        SendChatMessageUseCase send = new SendChatMessageUseCase(ids, chatDatastore, eventRepository, chatRepository, errorHandler);
        ChatValidateEmailUseCase validate = new ChatValidateEmailUseCase(new app.chat.BeaconDatastore(), send);
        assertEquals(ChatValidateEmailUseCase.ValidationResult.Invalid.INSTANCE, run((s, c) -> validate.validateEmail("not-an-email", c)));
        assertEquals(ChatValidateEmailUseCase.ValidationResult.Valid.INSTANCE, run((s, c) -> validate.validateEmail("ana@example.com", c)));
    }
}
