/*
 * Robolectric test of the chat screen's view model, resolved from Koin under the name
 * "CHAT_SCREEN", with the SDK pointed at local chat and support API replacements by
 * ChatTestServers. setUp keeps the state LiveData observed and drives the view model's lifecycle
 * handling with an owner held in RESUMED. tearDown stops the event synchronizer, clears the chat
 * datastore and closes both servers. The test checks that leaving by back before any chat exists
 * ends with UserClosedChatNotInProgress marked fromBack, and that the chat server records no chat.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.function.BooleanSupplier;

import app.chat2.ChatEvent;
import app.chat2.ChatSideEffect;
import app.chat2.ChatViewState;
import app.koin.KoinHolder;
import app.mvi.MviViewModel;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/** The chat screen's view model ("CHAT_SCREEN", ChatReducer) against the chat API and support API replacements. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatApiReplacement chatServer;
    private SupportApiServer supportServer;
    private MviViewModel<ChatEvent, ChatViewState, ChatSideEffect> screen;

    /**
     * Resolves a type from the Koin container with no qualifier and no parameters, converting the
     * Java class to its Kotlin class first.
     */
    private static <T> T koin(Class<T> type) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    @Before
    public void setUp() throws Exception {
        ChatTestServers servers = ChatTestServers.start(app);
        chatServer = servers.chat;
        supportServer = servers.support;
        screen = KoinHolder.INSTANCE.get().getKoin()
                .get(JvmClassMappingKt.getKotlinClass(MviViewModel.class), QualifierKt.named("CHAT_SCREEN"), null);
        // Attached without a lifecycle, so the state LiveData has an active observer for the whole
        // test.
        screen.getStateLiveData().observeForever(state -> { });
        // The one-element array lets the owner lambda return a registry created after it, because
        // LifecycleRegistry's constructor needs the owner.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        LifecycleOwner owner = () -> lifecycle[0];
        lifecycle[0] = new LifecycleRegistry(owner);
        // RESUMED is reached before observeLifecycle, so any observer added there is brought up
        // through create, start and resume when it registers.
        lifecycle[0].setCurrentState(Lifecycle.State.RESUMED);
        screen.observeLifecycle(owner);
    }

    @After
    public void tearDown() throws Exception {
        // Resolved from Koin, these are the same synchronizer and datastore the view model used;
        // they are stopped and cleared before the servers close.
        koin(ChatEventSynchronizerService.class).stop();
        koin(ChatDatastore.class).clear();
        chatServer.close();
        supportServer.close();
    }

    private ChatViewState state() {
        // The LiveData holds a wrapper, and getViewState unwraps the ChatViewState; if nothing was
        // published yet, getValue is null and this throws.
        return screen.getStateLiveData().getValue().getViewState();
    }

    /**
     * Polls every 50 ms for up to ten seconds, idling the main looper each round so posted work
     * runs, then asserts the condition.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void backBeforeAnyChatEndsScreenWithoutCreatingOne() throws Exception {
        // The true argument is the back flag, read back below as getFromBack.
        screen.dispatch(new ChatEvent.ExitChatClick(true));
        // Runs the work the dispatch posted to the main looper, so the new state is in place
        // before it is read.
        ShadowLooper.idleMainLooper();
        ChatViewState.ChatEndedReason reason = state().getChatEndedReason();
        assertTrue(reason instanceof ChatViewState.ChatEndedReason.UserClosedChatNotInProgress);
        assertTrue(((ChatViewState.ChatEndedReason.UserClosedChatNotInProgress) reason).getFromBack());
        // An empty list of chat ids on the replacement server shows that no chat was created.
        assertTrue(chatServer.chatIds().isEmpty());
    }
}
