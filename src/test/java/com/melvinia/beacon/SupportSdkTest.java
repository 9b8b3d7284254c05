/*
 * Resolves the SDK's Koin-bound services directly (the API, the search use case, the tracker, the
 * datastore, localized strings and the API client) and calls their suspend functions from Java
 * against a local support API server. Each suspend call goes through await, which runs it inside
 * runBlocking and passes the continuation as the last argument. The tests cover fetching the
 * config under each cache mode, article search paging, and label replacement after a config fetch.
 * They also cover a conversation's round trip of attachment upload, creation, reply, listing and
 * download.
 */
package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import app.attachment.LocalizedStrings;
import app.chat.ChatTracker;
import app.koin.KoinHolder;
import app.mock.BeaconApiClient;
import app.mock.BeaconApiSettings;
import app.model.Attachment;
import app.model.MessageDraft;
import app.search.SearchArticlesUseCase;
import beacon.data.BeaconApi;
import beacon.data.CacheMode;
import com.google.gson.JsonObject;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;
import com.melvinia.beacon.internal.ui.model.ArticleUI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;
import ui.SearchState;

/** The support SDK as the app sets it up at its start (SLApp), talking to the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SupportSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SupportApiServer server;

    @Before
    public void startSdk() throws IOException {
        server = new SupportApiServer();
        // Only the base URL is set before each test; the Koin graph used below is reached through
        // KoinHolder.
        BeaconApiSettings.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        server.close();
    }

    private static <T> T koin(Class<T> type) {
        // Unqualified Koin lookup by the class's Kotlin counterpart.
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    /** A suspend call made from Java: it takes the continuation as its last argument. */
    interface Suspended<T> {
        /**
         * Declaring Exception lets a lambda call a suspend function whose Java signature throws a
         * checked exception.
         */
        Object call(Continuation<? super T> continuation) throws Exception;
    }

    private static <T> T await(Suspended<T> block) throws InterruptedException {
        // runBlocking takes a Kotlin Function2 whose invoke declares no checked exceptions, so the
        // block's exceptions are caught here and rethrown unchanged.
        Function2<CoroutineScope, Continuation<? super T>, Object> run = (scope, c) -> {
            try {
                return block.call(c);
            } catch (Exception e) {
                // rethrow never returns; the throw keyword only satisfies the compiler's flow
                // check.
                throw SupportSdkTest.<RuntimeException>rethrow(e);
            }
        };
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, run);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        // The cast to E is unchecked and erased, so the original exception, IOException included,
        // leaves await as itself; assertThrows(IOException.class, ...) in the cache test depends
        // on this.
        throw (E) e;
    }

    private static List<String> titles(List<? extends ArticleUI> items) {
        // Titles of the returned articles, in the order given.
        return items.stream().map(ArticleUI::getTitle).collect(Collectors.toList());
    }

    @Test
    public void theBeaconTheAppPicksAtItsStartIsTheOneItsCallsReach() throws Exception {
        BeaconConfigApi served = await(c -> koin(BeaconApi.class).getBeaconConfig(CacheMode.REMOTE_ONLY, c));
        assertEquals("YOUR_BEACON_ID", served.getId());
    }

    @Test
    public void searchUseCaseListsTheServedArticlesThatMatch() throws Exception {
        SearchArticlesUseCase useCase = koin(SearchArticlesUseCase.class);

        SearchState state = await(c -> useCase.searchArticles("country", 1, c));

        // A first page arrives as SearchState.Initial; the cast fails the test if another kind
        // comes back.
        SearchState.Initial initial = (SearchState.Initial) state;
        assertEquals(List.of("How to connect to a server", "Streaming from another country"), titles(initial.items));
        assertFalse(initial.hasMore);
        // A query with no matching article gives NoResults.
        assertTrue(await(c -> useCase.searchArticles("refund", 1, c)) instanceof SearchState.NoResults);
    }

    @Test
    public void onlyTheFirstPageOfASearchGoesOnTheTimeline() throws Exception {
        SearchArticlesUseCase useCase = koin(SearchArticlesUseCase.class);

        await(c -> useCase.searchArticles("server", 1, c));
        SearchState more = await(c -> useCase.searchArticles("server", 2, c));

        assertTrue(more instanceof SearchState.More);
        // Two searches ran, pages 1 and 2, yet only one timeline event was recorded.
        assertEquals(1, koin(ChatTracker.class).timelineEvents().size());
    }

    @Test
    public void servedLabelsReplaceTheBuiltInTexts() throws Exception {
        BeaconApi api = koin(BeaconApi.class);
        // Built directly, before any config fetch, so it shows the built-in label.
        LocalizedStrings before = new LocalizedStrings(app.getResources(), koin(BeaconDatastore.class));
        assertEquals("Instant Answers", before.getSuggestedForYouText());

        await(c -> api.getBeaconConfig(CacheMode.REMOTE_ONLY, c));
        // Taken from Koin after the config call, whose served labels now apply.
        LocalizedStrings strings = koin(LocalizedStrings.class);

        assertEquals("Top answers", strings.getSuggestedForYouText());
        // The agent's name is filled into the served chat-ended label.
        assertEquals("Sam closed this chat", strings.getChatEnded("Sam"));
        assertEquals("Ask", strings.getAskLabel());
    }

    @Test
    public void theStoredConfigAnswersWhenTheServerCannotBeReached() throws Exception {
        BeaconApi api = koin(BeaconApi.class);
        BeaconConfigApi served = await(c -> api.getBeaconConfig(CacheMode.DEFAULT, c));

        // With the server gone, DEFAULT and CACHE still return the config stored by the first
        // call, while REMOTE_ONLY fails with IOException.
        server.close();

        assertEquals(served, await(c -> api.getBeaconConfig(CacheMode.DEFAULT, c)));
        assertEquals(served, await(c -> api.getBeaconConfig(CacheMode.CACHE, c)));
        assertThrows(IOException.class, () -> await(c -> api.getBeaconConfig(CacheMode.REMOTE_ONLY, c)));
    }

    @Test
    public void aConversationWithAnAttachmentIsStoredAndListedForItsEmail() throws Exception {
        // Saved before the calls, as the email that the later listing is checked against.
        koin(BeaconDatastore.class).saveEmail("pat@example.org");
        BeaconApiClient client = koin(BeaconApiClient.class);
        File file = new File(app.getCacheDir(), "log.txt");
        Files.writeString(file.toPath(), "tunnel log");
        // The attachment is described by its file Uri string and by the source that the attachment
        // file system gives for that Uri.
        Attachment attachment = new Attachment(Uri.fromFile(file).toString(), koin(app.attachment.AttachmentFileSystem.class).attachmentSourceFor(Uri.fromFile(file)));

        // The upload returns an id that the draft then carries.
        String attachmentId = await(c -> client.uploadAttachment(attachment, c));
        // The text's first line, "The app does not connect", is what the listing's subject is
        // expected to be.
        MessageDraft draft = new MessageDraft("Pat", "pat@example.org", "", "The app does not connect\nSince today.", Collections.emptyMap(), Collections.emptyList());
        draft.setAttachmentIds(List.of(attachmentId));
        String id = await(c -> client.createConversation(draft, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), c));
        await(c -> client.sendReply(id, "Still broken", Collections.emptyList(), c));

        BeaconConversationsApi list = await(c -> client.getConversations(1, c));
        assertEquals(1, list.getItems().size());
        assertEquals("The app does not connect", list.getItems().get(0).getSubject());
        ConversationThreadsApi threads = await(c -> client.getConversationThreads(id, 1, c));
        // Newest first: the reply, then the first message with its attachment.
        assertEquals(List.of(attachmentId), threads.getItems().get(1).getAttachmentIds());
        String threadId = threads.getItems().get(1).getId();
        // The thread's attachment downloads as the bytes written to log.txt.
        okhttp3.ResponseBody body = await(c -> client.downloadThreadAttachment(id, threadId, c));
        String downloaded = body.string();
        assertEquals("tunnel log", downloaded);
        // The count call sees the one conversation.
        assertEquals(1, (int) await(c -> client.getConversationsCount(c)));
    }
}
