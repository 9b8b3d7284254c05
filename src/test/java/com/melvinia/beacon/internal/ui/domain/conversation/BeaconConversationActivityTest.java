package com.melvinia.beacon.internal.ui.domain.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import com.google.gson.JsonObject;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity;
import com.melvinia.beacon.ui.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** A conversation's threads, opened from the previous-conversations list, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConversationActivityTest {

    private SupportApiServer server;

    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        new Beacon.Builder().withBeaconId("beacon-1").build();
        ((BeaconDatastore) KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(BeaconDatastore.class), null, null))
                .saveEmail("pat@example.org");
    }

    @After
    public void stop() {
        server.close();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + what);
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aStoredConversationShowsItsThreads() throws Exception {
        String body = "{\"text\":\"The app does not connect\",\"email\":\"pat@example.org\",\"customFields\":[],\"attachmentIds\":[],\"timeline\":[],\"contextInfo\":{}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "beacon-1/conversations"))
                .header("Authorization", "Beacon Email=pat@example.org,DeviceId=d").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
        JsonObject stored = server.conversations().get(0);
        server.addAgentReply(stored.get("id").getAsString(), "Try another server");

        BeaconConversationsActivity conversations = Robolectric.buildActivity(BeaconConversationsActivity.class).setup().get();
        RecyclerView previews = conversations.findViewById(R.id.beacon_data_recycler_view);
        await(() -> previews.getAdapter().getItemCount() == 1, "the conversation in the list");
        layOut(previews);
        previews.getChildAt(0).performClick();
        Intent opened = shadowOf(conversations).getNextStartedActivity();

        BeaconConversationActivity screen = Robolectric.buildActivity(BeaconConversationActivity.class, opened).setup().get();
        RecyclerView threads = screen.findViewById(R.id.beacon_data_recycler_view);
        await(() -> threads.getAdapter().getItemCount() == 2, "the two threads");
        layOut(threads);
        assertEquals(stored.get("subject").getAsString(), ((TextView) screen.findViewById(R.id.conversationTitle)).getText().toString());
        // The list is laid out from the end: the newest thread at the bottom.
        assertEquals("Try another server", text(threads.findViewHolderForAdapterPosition(0).itemView, R.id.threadBody));
        assertEquals("The app does not connect", text(threads.findViewHolderForAdapterPosition(1).itemView, R.id.threadBody));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationOpenReplyButton).getVisibility());
    }
}
