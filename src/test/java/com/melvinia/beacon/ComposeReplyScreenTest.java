package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import actions.ComposeAction;
import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import com.google.gson.JsonArray;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;
import drafts.DraftsProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

import kotlin.jvm.JvmClassMappingKt;
import mvi.MessageOutcome;
import replystate.SendReplyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The reply view model ("compose_reply"), as the SDK binds it, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ComposeReplyScreenTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;

    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        new Beacon.Builder().withBeaconId("beacon-1").build();
        koin(BeaconDatastore.class, null).saveEmail("pat@example.org");
        viewModel = koin(ChatViewModel.class, "compose_reply");
    }

    @After
    public void stop() {
        server.close();
    }

    private static <T> T koin(Class<T> type, String name) {
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), name == null ? null : QualifierKt.named(name), null);
    }

    private <T extends MessageOutcome> T awaitState(Class<T> kind) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MessageOutcome state = viewModel.state().getValue();
            if (kind.isInstance(state)) return kind.cast(state);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " state; last " + viewModel.state().getValue());
    }

    private String writeIn() throws Exception {
        String body = "{\"text\":\"The app does not connect\",\"email\":\"pat@example.org\",\"customFields\":[],\"attachmentIds\":[],\"timeline\":[],\"contextInfo\":{}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "beacon-1/conversations"))
                .header("Authorization", "Beacon Email=pat@example.org,DeviceId=d").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Resource-ID").get();
    }

    @Test
    public void aSavedDraftIsOfferedSentAndAddedToTheThread() throws Exception {
        String id = writeIn();
        viewModel.dispatch(new ComposeAction.SaveDraft(id, "Still broken"));

        viewModel.dispatch(new ComposeAction.InitForm(id));
        SendReplyResult.Form form = awaitState(SendReplyResult.Form.class);
        assertEquals("Still broken", form.getDraft());
        assertTrue(form.getCanSend());

        viewModel.dispatch(new ComposeAction.SendReply(id, form.getDraft(), Collections.emptyList()));
        awaitState(SendReplyResult.SendReplySuccess.class);

        JsonArray threads = server.conversations().get(0).getAsJsonArray("threads");
        assertEquals(2, threads.size());
        assertTrue(threads.toString().contains("Still broken"));
        assertEquals("", koin(DraftsProvider.class, null).draftFor(id));
        assertTrue(server.pushTokens.containsValue(id));
    }
}
