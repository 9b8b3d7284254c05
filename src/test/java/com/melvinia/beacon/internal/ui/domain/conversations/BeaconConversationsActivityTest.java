/*
 * Checks the previous-conversations screen against a local support server that each test starts
 * and closes. A test first stores a conversation through a direct HTTP call to that server. It
 * then opens the home and presses the Ask tab's previous-messages button. It starts the screen
 * from the intent that button fired and walks its email prompt, first with an invalid address and
 * then a valid one. Last, it reads the subject and date from the listed row.
 */
package com.melvinia.beacon.internal.ui.domain.conversations;

import static com.melvinia.beacon.SdkTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.mock.BeaconApiSettings;
import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity;
import com.melvinia.beacon.ui.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** Previous conversations as the home's Ask tab opens them, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConversationsActivityTest {

    private SupportApiServer server;

    @Before
    public void start() throws Exception {
        // The server's base URL goes into BeaconApiSettings before Beacon.init runs, so the
        // setting is already in place when the SDK initialises.
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Each test gets its own server, and closing it here releases it before the next test
        // starts a fresh one.
        server.close();
    }


    /**
     * Creates the conversation on the server directly rather than through the UI. The text and
     * email are spliced into the JSON unescaped, so callers pass values without quotes or
     * backslashes.
     */
    private void writeIn(String email, String text) throws Exception {
        String body = "{\"text\":\"" + text + "\",\"email\":\"" + email + "\",\"customFields\":[],\"attachmentIds\":[],\"timeline\":[],\"contextInfo\":{}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "YOUR_BEACON_ID/conversations"))
                .header("Authorization", "Beacon Email=" + email + ",DeviceId=d").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // The server must answer 201 Created, or the test stops here. The response body is
        // discarded.
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    public void theListAsksForAnEmailThenListsItsConversations() throws Exception {
        writeIn("pat@example.org", "The app does not connect");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.findViewById(R.id.homeViewPager).getVisibility() == View.VISIBLE, "the home's tabs");
        home.findViewById(R.id.homeAskPreviousMessagesButton).performClick();
        // Robolectric records the started activity but does not launch it, so the captured intent
        // is used to build the screen by hand.
        Intent opened = shadowOf(home).getNextStartedActivity();

        BeaconConversationsActivity screen = Robolectric.buildActivity(BeaconConversationsActivity.class, opened).setup().get();
        View prompt = screen.findViewById(R.id.beacon_email_prompt);
        await(() -> prompt.getVisibility() == View.VISIBLE, "the email prompt");

        // A bad address keeps the prompt up with its error.
        ((EditText) screen.findViewById(R.id.email_prompt_email)).setText("pat@");
        screen.findViewById(R.id.save_email_button).performClick();
        TextInputLayout field = screen.findViewById(R.id.email_prompt_layout);
        // An incomplete address such as one ending in "@" must set an error on the field's layout
        // while the prompt stays visible.
        await(() -> field.getError() != null && prompt.getVisibility() == View.VISIBLE, "the email's error on the prompt");

        ((EditText) screen.findViewById(R.id.email_prompt_email)).setText("pat@example.org");
        screen.findViewById(R.id.save_email_button).performClick();
        RecyclerView list = screen.findViewById(R.id.beacon_data_recycler_view);
        // After a valid address, the prompt gives way to a list holding the one conversation
        // stored earlier by writeIn.
        await(() -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE, "the conversation");
        assertEquals(View.GONE, prompt.getVisibility());

        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt(0) below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextView subject = list.getChildAt(0).findViewById(R.id.conversationSubject);
        assertEquals("The app does not connect", subject.getText().toString());
        // The conversation was created moments before, so its date is shown in the relative "Just
        // Now" form.
        assertEquals("Just Now", ((TextView) list.getChildAt(0).findViewById(R.id.conversationDate)).getText().toString());
    }
}
