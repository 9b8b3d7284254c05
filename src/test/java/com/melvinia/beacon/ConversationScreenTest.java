package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.attachment.AttachmentFileSystem;
import app.koin.KoinHolder;
import app.mock.BeaconApiClient;
import app.mock.BeaconApiSettings;
import app.model.Attachment;
import app.model.MessageDraft;
import app.textinput.ActivityKt;
import com.google.gson.JsonObject;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;
import com.melvinia.beacon.internal.ui.model.BeaconAttachment;
import state.ConversationAction;
import state.ConversationState;
import threads.ConversationEvent;
import threads.ConversationItem;
import ui.ThreadUi;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The conversation view model ("conversation"), as the SDK binds it, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;
    private String conversationId;

    interface Suspended<T> {
        Object call(Continuation<? super T> c) throws Exception;
    }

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

    private static <T> T koin(Class<T> type, String name) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), name == null ? null : QualifierKt.named(name), null);
    }

    /** Pat wrote in with a log file, and an agent answered. */
    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        new Beacon.Builder().withBeaconId("beacon-1").build();
        koin(BeaconDatastore.class, null).saveEmail("pat@example.org");
        BeaconApiClient client = koin(BeaconApiClient.class, null);
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tunnel.txt");
        Files.writeString(log.toPath(), "tunnel log");
        Attachment attachment = new Attachment(Uri.fromFile(log).toString(), koin(AttachmentFileSystem.class, null).attachmentSourceFor(Uri.fromFile(log)));
        String attachmentId = await(c -> client.uploadAttachment(attachment, c));
        MessageDraft draft = new MessageDraft("Pat", "pat@example.org", "No connection", "It drops", Collections.emptyMap(), Collections.emptyList());
        draft.setAttachmentIds(List.of(attachmentId));
        conversationId = await(c -> client.createConversation(draft, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), c));
        server.addAgentReply(conversationId, "Try another server");
        viewModel = koin(ChatViewModel.class, "conversation");
    }

    @After
    public void stop() {
        server.close();
    }

    private static Object poll(Supplier<Object> value, Class<?> kind) throws InterruptedException {
        for (int i = 0; i < 250 && !kind.isInstance(value.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no " + kind.getSimpleName() + "; last " + value.get(), kind.isInstance(value.get()));
        return value.get();
    }

    private JsonObject storedThread(int index) {
        return server.conversations().get(0).getAsJsonArray("threads").get(index).getAsJsonObject();
    }

    @Test
    public void theThreadsAreShownMarkedReadAndTheirAttachmentDownloaded() throws Exception {
        viewModel.dispatch(new ConversationAction.ShowConversation(conversationId));
        ConversationState.Conversation shown = (ConversationState.Conversation) poll(() -> viewModel.state().getValue(), ConversationState.Conversation.class);
        assertEquals("No connection", shown.getConversation().getSubject());
        List<ConversationItem> items = shown.getConversation().getThreads();
        assertEquals(2, items.size());
        ThreadUi answer = ((ConversationItem.ThreadItem) items.get(0)).getThread();
        ThreadUi question = ((ConversationItem.ThreadItem) items.get(1)).getThread();
        assertEquals("Try another server", answer.body);
        assertEquals("It drops", question.body);

        viewModel.dispatch(new ConversationAction.MarkAsRead(answer.id));
        for (int i = 0; i < 250 && !storedThread(1).has("customerViewed"); i++) Thread.sleep(20);
        assertTrue(storedThread(1).get("customerViewed").getAsBoolean());

        BeaconAttachment file = question.getAttachments().get(0);
        assertEquals("tunnel.txt", file.getFilename());
        viewModel.dispatch(new ConversationAction.DownloadAttachment(conversationId, file));
        ConversationEvent.DownloadCompleted done = (ConversationEvent.DownloadCompleted) poll(() -> viewModel.events().getValue(), ConversationEvent.DownloadCompleted.class);
        assertEquals("tunnel log", Files.readString(done.getFile().toPath()));

        // The screen opens the download through the SDK's FileProvider.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityKt.openFileFromUri(screen, Uri.fromFile(done.getFile()));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", shared.getScheme());
        assertEquals("com.zentetra.vpn.beacon.fileprovider", shared.getAuthority());
    }
}
