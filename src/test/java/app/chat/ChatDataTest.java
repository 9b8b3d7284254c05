/*
 * Robolectric tests of the chat database through ChatRepository and ChatEventRepository, with each
 * suspend call driven from Java by runBlocking on the IO dispatcher. Each test starts from a reset
 * database and clears the chat datastore afterward. One test persists a chat envelope and an
 * assigned agent, then reads both back. Another turns the agent-typing placeholder into the
 * agent's real message. The third plants an older database file and checks that the reopened
 * database has user 0, so events load with their authors.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.chat.realtime.AgentTypingUseCase;

import beacon.data.CacheMode;

import com.melvinia.beacon.internal.data.local.db.ChatDatabase;
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB;
import com.melvinia.beacon.internal.data.local.db.ChatEventDB;
import com.melvinia.beacon.internal.data.local.db.ChatEventDao;
import com.melvinia.beacon.internal.data.remote.chat.AuthorType;
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;
import com.melvinia.beacon.internal.data.remote.chat.MockChatApiClient;
import com.melvinia.beacon.internal.data.remote.chat.UserApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import json.JsonMapper;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

/** The chat as the database keeps it: restored on return, and the agent's typing turned into the message. */
@RunWith(RobolectricTestRunner.class)
public class ChatDataTest {
    /**
     * Ids 7 and 9 are what the restored chat's customer and agentId are checked against.
     */
    private static final UserApi CUSTOMER = new UserApi(7L, AuthorType.customer, "Sam", "S", null);
    private static final UserApi AGENT = new UserApi(9L, AuthorType.agent, "Ana", "A", null);

    private ChatDatabase db;
    private ChatDatastore chatDatastore;
    private ChatRepository chatRepository;
    private ChatEventRepository eventRepository;

    /**
     * Blocks until the suspend lambda finishes on Dispatchers.IO and returns its value. The Java
     * lambda gets the scope and continuation and must pass the continuation on to the suspend call
     * it makes.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    /**
     * Reads the chat with CacheMode.CACHE; null means no chat is stored. Any failure becomes an
     * AssertionError carrying the cause, so the test fails.
     */
    private ChatEnvelopeDB cachedChat() throws InterruptedException {
        return run((s, c) -> {
            try {
                return chatRepository.getChat(CacheMode.CACHE, c);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        openDatabase();
        // Reset on the IO dispatcher before each test, so no chat, event or user from an earlier
        // test is found.
        run((s, c) -> { db.reset(); return Unit.INSTANCE; });
    }

    /** Opens the chat database as the app does, with the repositories on it. */
    private void openDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        db = ChatDatabase.Companion.getDatabase(context);
        chatDatastore = new ChatDatastore(context);
        ChatEventMapper mapper = new ChatEventMapper();
        UserRepository users = new UserRepository(db.userDao());
        // The chat API is not reached on these paths.
        MockChatApiClient api = new MockChatApiClient(context.getAssets(), JsonMapper.moshi);
        // Both repositories share one datastore, users repository and mapper, as the app wires
        // them.
        chatRepository = new ChatRepository(api, chatDatastore, db.chatEnvelopeDao(), users, mapper);
        eventRepository = new ChatEventRepository(api, chatDatastore, db.chatEventDao(), db.attachmentDao(),
                db.unfurledMediaDao(), users, mapper);
    }

    @After
    public void tearDown() {
        // Clears the state the datastore keeps outside the database, which the database reset does
        // not touch.
        chatDatastore.clear();
    }

    @Test
    public void storedChatIsRestoredWithItsCustomerAgentAndChannels() throws Exception {
        // Checking for null first shows that the later read comes from persistChat, not from
        // leftover data.
        assertNull(cachedChat());
        ChatEnvelopeApi api = new ChatEnvelopeApi("chat-1", "2026-01-01T10:00:00Z", null, null, null, CUSTOMER,
                Arrays.asList("private-chat-chat-1", "presence-chat-chat-1"));
        run((s, c) -> chatRepository.persistChat(api, c));
        // The envelope has null where the second test passes the agent, so the agent id 9 read
        // back later comes from this call.
        run((s, c) -> chatRepository.updateAssignedAgent(AGENT, c));

        ChatEnvelopeDB restored = cachedChat();
        assertNotNull(restored);
        assertEquals(Arrays.asList("private-chat-chat-1", "presence-chat-chat-1"), restored.getChannels());
        assertEquals(Long.valueOf(9L), restored.getAgentId());
        UserApi customer = run((s, c) -> chatRepository.getCustomerAsUserApi(c));
        assertEquals(CUSTOMER, customer);
        // The assigned agent comes back as a UserDB row, and the cast lets its display name be
        // read.
        assertEquals("Ana", ((com.melvinia.beacon.internal.data.local.db.UserDB) run((s, c) -> chatRepository.getAssignedAgent(c))).getDisplayName());
    }

    @Test
    public void agentTypingPlaceholderBecomesTheAgentsMessage() throws Exception {
        // Here the agent is set on the envelope itself, so typing events have an author to attach
        // to.
        run((s, c) -> chatRepository.persistChat(new ChatEnvelopeApi("chat-2", null, null, null, AGENT, CUSTOMER,
                Collections.emptyList()), c));
        // Given Dispatchers.IO and a fresh Job with no parent.
        AgentTypingUseCase typing = new AgentTypingUseCase(eventRepository, chatRepository, new ChatEventMapper(),
                Dispatchers.getIO(), JobKt.Job(null));
        // Turning typing on stores a local placeholder event under the fixed id looked up on the
        // next line.
        run((s, c) -> typing.updateTypingState(true, c));
        assertEquals(Boolean.TRUE, run((s, c) -> eventRepository.isSavedLocally("AGENT_IS_TYPING_EVENT_ID", c)));

        ChatEventApi message = new ChatEventApi("e-1", ChatEventType.message, "Hello Sam", AGENT, null, null, false, null);
        // Replaces the placeholder with message e-1 in RECEIVED status: the placeholder id is gone
        // afterward, and e-1 holds the body, type and status.
        run((s, c) -> eventRepository.updateMessageIsTypingEvent(message, ChatEventStatus.RECEIVED, "AGENT_IS_TYPING_EVENT_ID", c));

        assertEquals(Boolean.FALSE, run((s, c) -> eventRepository.isSavedLocally("AGENT_IS_TYPING_EVENT_ID", c)));
        ChatEventDao.EventFull stored = run((s, c) -> db.chatEventDao().getEventWithAuthor("e-1", c));
        ChatEventDB event = stored.getEvent();
        assertEquals("Hello Sam", event.getBody());
        assertEquals(ChatEventType.message, event.getType());
        assertEquals(ChatEventStatus.RECEIVED, event.getStatus());
        // The author comes from the user table, so the event resolves to the agent's display name.
        assertEquals("Ana", stored.getUser().getDisplayName());
    }

    @Test
    public void olderDatabaseOnDiskIsReplacedWithTheDefaultUsersSoEventsLoadWithTheirAuthors() throws Exception {
        // Closes the database and clears ChatDatabase's private static instance by reflection, so
        // the next getDatabase opens the file on disk again instead of returning the open
        // instance.
        db.close();
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File file = RuntimeEnvironment.getApplication().getDatabasePath("chatDB");
        // Replaces the file with a version-5 database holding only a two-column user table, so
        // opening it faces that older schema.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(5);
        old.close();

        openDatabase();
        // The default users are seeded off the opening thread.
        for (int i = 0; i < 100 && run((s, c) -> db.userDao().getUser(0L, c)) == null; i++) {
            // Polls up to 100 times, 20 ms apart, which is about two seconds, until user 0
            // appears.
            Thread.sleep(20);
        }
        assertNotNull("system author", run((s, c) -> db.userDao().getUser(0L, c)));
        // A message from a customer the server does not know yet is the placeholder customer's.
        ChatEventApi message = new ChatEventApi("e-1", ChatEventType.message, "Hi",
                new UserApi(null, AuthorType.customer, null, null, null), null, null, false, null);
        // The author's id is null, yet the stored event still resolves to a user whose type is
        // customer.
        run((s, c) -> eventRepository.saveEvent(message, ChatEventStatus.WAITING_CHAT_CREATION, c));
        ChatEventDao.EventFull stored = run((s, c) -> db.chatEventDao().getEventWithAuthor("e-1", c));
        assertEquals(AuthorType.customer, stored.getUser().getType());
    }
}
