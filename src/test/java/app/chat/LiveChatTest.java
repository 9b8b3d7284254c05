package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import app.chat.usecase.CreateChatUseCase;
import app.chat.usecase.SendChatMessageUseCase;
import app.koin.KoinHolder;
import com.melvinia.beacon.internal.data.local.db.UserDB;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/** The live chat as the SDK's Koin joins it, against the chat API and support API replacements. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatApiReplacement chatServer;
    private SupportApiServer supportServer;

    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    private static <T> T koin(Class<T> type) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    @Before
    public void setUp() throws Exception {
        ChatTestServers servers = ChatTestServers.start(app);
        chatServer = servers.chat;
        supportServer = servers.support;
    }

    @After
    public void tearDown() throws Exception {
        koin(ChatEventSynchronizerService.class).stop();
        koin(ChatDatastore.class).clear();
        chatServer.close();
        supportServer.close();
    }

    private String createChat() throws Exception {
        SendChatMessageUseCase send = koin(SendChatMessageUseCase.class);
        run((s, c) -> send.invoke("Hello, I need help", ChatEventStatus.TO_UPLOAD, c));
        CreateChatUseCase create = koin(CreateChatUseCase.class);
        run((s, c) -> create.createChat(c));
        return koin(ChatDatastore.class).getChatId();
    }

    @Test
    public void firstMessageCreatesChatAndAgentReplyArrivesOverSocket() throws Exception {
        String chatId = createChat();
        ChatApiReplacement.Chat chat = chatServer.chat(chatId);
        assertNotNull(chat);
        assertEquals("Hello, I need help", chat.events.get(0).get("body").getAsString());
        ChatEventRepository events = koin(ChatEventRepository.class);
        java.util.List<?> waiting = run((s, c) -> events.loadWaitingChatCreationEvents(c));
        assertTrue(waiting.isEmpty());

        koin(ChatEventSynchronizerService.class).start();
        long deadline = System.currentTimeMillis() + 10000;
        // both channel subscriptions are authorized through the chat API before the agent writes
        while (!chatServer.isListening(chatId) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(chatServer.isListening(chatId));
        String eventId = chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        ChatRepository chats = koin(ChatRepository.class);
        boolean received = false;
        UserDB agent = null;
        while ((!received || agent == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            received = run((s, c) -> events.isSavedLocally(eventId, c));
            agent = run((s, c) -> chats.getAssignedAgent(c));
        }
        assertTrue(received);
        assertEquals("Ana", agent.getDisplayName());
    }
}
