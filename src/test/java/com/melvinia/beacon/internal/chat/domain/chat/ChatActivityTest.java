package com.melvinia.beacon.internal.chat.domain.chat;

import app.chat.ChatTestServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import com.melvinia.beacon.internal.chat.common.FullScreenImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.DialogFragment;
import app.attachment.LocalizedStrings;
import beacon.data.BeaconApi;
import beacon.data.CacheMode;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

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
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000); // tall enough for every row
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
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
        TextView headerAgent = activity.findViewById(R.id.assignedAgentName);
        await(() -> "Ana".contentEquals(headerAgent.getText()));
    }

    /** The served config (email required, ratings on), loaded as the SDK's home loads it. */
    private static void loadConfig() throws Exception {
        BeaconApi beaconApi = koin(BeaconApi.class);
        BuildersKt.runBlocking(Dispatchers.getIO(), (s, c) -> {
            try { return beaconApi.getBeaconConfig(CacheMode.REMOTE_ONLY, c); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
    }

    private static void type(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.chatMessageInput)).setText(text);
        activity.findViewById(R.id.chatSendButton).performClick();
    }

    @Test
    public void chatAsksForEmailFirstAndRefusesBadOne() throws Exception {
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.chatMessageInput);
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);

        type(activity, "Hello");
        String emailHint = activity.getString(R.string.hs_beacon_chat_email_hint);
        await(() -> emailHint.contentEquals(input.getHint()));
        assertTrue(chatServer.chatIds().isEmpty());

        type(activity, "not-an-email");
        String refused = koin(LocalizedStrings.class).getEmailValidationText();
        await(() -> listShows(list, refused));
        assertTrue(chatServer.chatIds().isEmpty());

        type(activity, "ana@example.com");
        await(() -> chatServer.chatIds().size() == 1);
        await(() -> !emailHint.contentEquals(input.getHint()));
    }

    @Test
    public void endingChatOffersRatingAndRatingWithCommentReachesServer() throws Exception {
        loadConfig();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        type(activity, "Hello, I need help");
        String emailHint = activity.getString(R.string.hs_beacon_chat_email_hint);
        await(() -> emailHint.contentEquals(((EditText) activity.findViewById(R.id.chatMessageInput)).getHint()));
        type(activity, "ana@example.com");
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        await(() -> chatServer.isListening(chatId));
        chatServer.postAgentMessage(chatId, "Ana", "Hi, how can I help?");
        await(() -> listShows(list, "Hi, how can I help?"));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EndChatBottomDialogFragment");
        dialog.requireView().findViewById(R.id.endChat).performClick();

        TextView ratingTitle = activity.findViewById(R.id.ratingViewTitle);
        await(() -> ratingTitle.getText().toString().contains("Ana"));
        activity.findViewById(R.id.positiveRating).performClick();
        activity.findViewById(R.id.ratingFeedbackReadOnly).performClick();
        ((EditText) activity.findViewById(R.id.ratingFeedbackEditMode)).setText(" Quick answer ");
        activity.findViewById(R.id.btnDone).performClick();
        await(() -> chatServer.chat(chatId).rating != null);
        assertEquals(1, chatServer.chat(chatId).rating.get("code").getAsInt());
        assertEquals("Quick answer", chatServer.chat(chatId).rating.get("comments").getAsString());
    }

    @Test
    public void sentImageShowsInListAndTapOpensItFullScreen() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        type(activity, "Hello, I need help");
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();

        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.onActivityResult(1009, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> chatServer.chat(chatId).events.stream().anyMatch(e -> e.has("attachments")));
        // the row shows the local copy at once; its server URL comes with the uploaded event
        Intent[] opened = new Intent[1];
        await(() -> {
            listShows(list, "");
            View image = list.findViewById(R.id.chatItemImageCustomer);
            if (image == null) return false;
            image.performClick();
            opened[0] = shadowOf(app).getNextStartedActivity();
            return opened[0] != null && !opened[0].getStringExtra("URL_KEY").isEmpty();
        });
        assertEquals(FullScreenImageActivity.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(opened[0].getStringExtra("URL_KEY").startsWith(chatServer.baseUrl()));
        Activity fullScreen = Robolectric.buildActivity(
                FullScreenImageActivity.class, opened[0]).setup().get();
        assertEquals(View.VISIBLE, fullScreen.findViewById(R.id.attachmentImage).getVisibility());
    }

    @Test
    public void agentFileArrivesOverSocketAndShowsInList() throws Exception {
        // FileProvider keeps each authority's roots statically: drop those of an earlier test's data dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        type(activity, "Hello, I need help");
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        await(() -> chatServer.isListening(chatId));
        chatServer.postAgentMessage(chatId, "Ana", "Here is the guide");
        await(() -> listShows(list, "Here is the guide"));
        chatServer.postAgentAttachment(chatId, "guide.pdf", "application/pdf", "%PDF-1.4".getBytes());
        await(() -> listShows(list, "guide.pdf"));

        // the file row's tap downloads the file and opens it with a viewer
        list.findViewById(R.id.attachmentName).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
        Intent view = opened.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }
    }

    @Test
    public void agentImageShowsInItsRowAndTapOpensItFullScreen() throws Exception {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chatHistoryRecycler);
        type(activity, "Hello, I need help");
        await(() -> chatServer.chatIds().size() == 1);
        String chatId = chatServer.chatIds().iterator().next();
        await(() -> chatServer.isListening(chatId));
        chatServer.postAgentMessage(chatId, "Ana", "Here is a screenshot");
        await(() -> listShows(list, "Here is a screenshot"));
        chatServer.postAgentAttachment(chatId, "shot.png", "image/png", new byte[] {1});
        await(() -> listShows(list, "") && list.findViewById(R.id.chatItemImageAgent) != null);

        list.findViewById(R.id.chatItemImageAgent).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("URL_KEY").startsWith(chatServer.baseUrl()));
    }
}
