package com.melvinia.beacon.internal.chat.domain.chat;

import app.chat.ChatTestServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import app.chat.ChatDatastore;
import app.koin.KoinHolder;
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService;
import com.melvinia.beacon.ui.R;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/** The chat screen as the SDK opens it, against the chat API and support API replacements. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatApiReplacement chatServer;
    private SupportApiServer supportServer;
    private ActivityController<ChatActivity> controller;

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
        if (controller != null) controller.pause().stop().destroy();
        koin(ChatEventSynchronizerService.class).stop();
        koin(ChatDatastore.class).clear();
        chatServer.close();
        supportServer.close();
    }

    private static boolean listShows(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) return true;
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void typedMessageCreatesChatAndAgentReplyAppearsInList() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.chatMessageInput);
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);

        input.setText("Hello, I need help");
        activity.findViewById(R.id.chatSendButton).performClick();
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        assertEquals("Hello, I need help", chatServer.chat(chatId).events.get(0).get("body").getAsString());
        await(() -> listShows(list, "Hello, I need help"));
        await(() -> input.getText().length() == 0);

        await(() -> chatServer.isListening(chatId));
        chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        await(() -> listShows(list, "Hi, how can I help?"));
    }
}
