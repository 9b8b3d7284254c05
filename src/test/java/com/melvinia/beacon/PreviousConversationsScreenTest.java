/*
 * Drives the previous-conversations view model, resolved from Koin under "previous_conversations",
 * against a local support API server. Conversations are first created by posting straight to the
 * server over java.net.http. A login action is then dispatched, and the test polls the view
 * model's state, idling the main looper between tries, until a state of the expected class
 * appears. The states checked are the list for the logged-in email, an empty further page, and the
 * Empty and Refreshing singletons for invalid logins.
 */
package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import app.state.ConversationsState;
import app.state.LoginAction;
import app.state.PageAction;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import kotlin.jvm.JvmClassMappingKt;
import mvi.MessageOutcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The previous-conversations view model, bound under its screen's name, driving its reducer. */
@RunWith(RobolectricTestRunner.class)
public class PreviousConversationsScreenTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;

    @Before
    public void startSdk() throws IOException {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        // The same ChatViewModel type is bound under several names; this qualifier picks the
        // previous-conversations one.
        viewModel = KoinHolder.INSTANCE.get().getKoin().get(
                JvmClassMappingKt.getKotlinClass(ChatViewModel.class), QualifierKt.named("previous_conversations"), null);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Waits for the reducer's background work to publish a state of the given kind. */
    private <T extends MessageOutcome> T awaitState(Class<T> kind) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MessageOutcome state = viewModel.state().getValue();
            // Matches on the state's class alone, so a state of that kind that is already present
            // returns at once.
            if (kind.isInstance(state)) return kind.cast(state);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " state; last " + viewModel.state().getValue());
    }

    private void writeIn(String email, String text) throws Exception {
        // A JSON conversation body holding only the text and email, with empty custom fields,
        // attachments, timeline and context.
        String body = "{\"text\":\"" + text + "\",\"email\":\"" + email + "\",\"customFields\":[],\"attachmentIds\":[],\"timeline\":[],\"contextInfo\":{}}";
        // Sends the email both in the body and in the Authorization header, under the
        // YOUR_BEACON_ID path of the server's base URL.
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "YOUR_BEACON_ID/conversations"))
                .header("Authorization", "Beacon Email=" + email + ",DeviceId=d").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A 201 is required here, so a failed setup stops the test at this line instead of at the
        // list assertions.
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    public void loggingInWithAnEmailListsItsConversations() throws Exception {
        writeIn("pat@example.org", "The app does not connect");
        writeIn("someone@example.org", "Refund please");

        viewModel.dispatch(new LoginAction.SetLogin("pat@example.org"));

        ConversationsState.Conversations state = awaitState(ConversationsState.Conversations.class);
        // One conversation: only the one written with the logged-in email.
        assertEquals(1, state.getConvos().size());
        assertEquals("The app does not connect", state.getConvos().get(0).getSubject());

        // Page 2 of a single conversation comes back as MoreConversations with no items.
        viewModel.dispatch(new PageAction.PageChanged(2));
        assertTrue(awaitState(ConversationsState.MoreConversations.class).getConvos().isEmpty());
    }

    @Test
    public void aBlankOrBadEmailIsNotSent() throws Exception {
        viewModel.dispatch(new LoginAction.SetLogin("pat@"));
        // An address without a domain part ends in the Empty singleton; assertSame checks for that
        // very instance.
        assertSame(ConversationsState.Empty.instance, awaitState(ConversationsState.Empty.class));

        viewModel.dispatch(new LoginAction.SetLogin(" "));
        // A whitespace-only login ends in the Refreshing singleton instead.
        assertSame(ConversationsState.Refreshing.instance, awaitState(ConversationsState.Refreshing.class));
    }
}
