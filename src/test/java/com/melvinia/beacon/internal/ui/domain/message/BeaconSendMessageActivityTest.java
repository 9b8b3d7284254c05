/*
 * Exercises the contact form as the home's Ask tab opens it, against a local support server
 * started before each test. Setup fixes the device's Android ID and opens the home. It presses the
 * email choice, checks that the fired intent targets the form and builds the form from it, then
 * waits for the form to show. The helpers find fields, type into them and press send. The tests
 * then check the custom fields as the config serves them, the date format, the validation errors,
 * and a full send with an attachment. That send is confirmed by reading back the stored
 * conversation and the file from the server.
 */
package com.melvinia.beacon.internal.ui.domain.message;

import static com.melvinia.beacon.SdkTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.mock.BeaconApiSettings;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity;
import com.melvinia.beacon.ui.R;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.supportapi.SupportApiServer;

/** The contact form, opened from the SDK home's Ask tab, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class BeaconSendMessageActivityTest {

    private SupportApiServer server;
    private BeaconSendMessageActivity form;

    @Before
    public void openFormFromAsk() throws Exception {
        // Fixes the secure-settings Android ID so any code reading it sees the same value on every
        // run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.findViewById(R.id.homeViewPager).getVisibility() == View.VISIBLE, "the home");
        home.findViewById(R.id.homeAskChooseEmail).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BeaconSendMessageActivity.class.getName(), open.getComponent().getClassName());
        form = Robolectric.buildActivity(BeaconSendMessageActivity.class, open).setup().get();
        // The form loads after the activity is set up, so the test waits until its container is
        // visible.
        await(() -> view(R.id.beacon_message_form).getVisibility() == View.VISIBLE, "the form");
    }

    @After
    public void stop() {
        server.close();
    }


    private View view(int id) {
        return form.findViewById(id);
    }

    /**
     * Custom fields appear in the order the config serves them: 0 is Device, 1 Order number, 2
     * Purchase date.
     */
    private ViewGroup customField(int index) {
        return (ViewGroup) ((ViewGroup) view(R.id.message_custom_fields)).getChildAt(index);
    }

    private TextInputLayout layoutOf(View field) {
        return field.findViewById(R.id.custom_field_input_layout);
    }

    private void type(int id, String text) {
        EditText field = (EditText) view(id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Fills only the four standard fields and no custom field, so the required Device field stays
     * empty unless a test picks one.
     */
    private void fill(String email) {
        type(R.id.message_name, "Pat");
        type(R.id.message_email, email);
        type(R.id.message_subject, "No connection");
        type(R.id.message_message, "It drops every hour");
    }

    private void send() {
        view(R.id.beacon_message_send).performClick();
    }

    @Test
    public void theFormShowsTheServedFieldsAndCustomFields() {
        assertEquals(View.VISIBLE, view(R.id.message_name_input_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.message_subject_input_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.message_email_input_layout).getVisibility());
        assertEquals(3, ((ViewGroup) view(R.id.message_custom_fields)).getChildCount());
        // A required custom field shows a trailing " *" in its hint, and the optional ones show no
        // mark.
        assertEquals("Device *", layoutOf(customField(0)).getHint().toString());
        assertEquals("Order number", layoutOf(customField(1)).getHint().toString());
        assertEquals("Purchase date", layoutOf(customField(2)).getHint().toString());
        assertEquals(View.VISIBLE, view(R.id.beacon_message_attachment).getVisibility());
    }

    @Test
    public void theDateFieldTakesThePickedDayAsYearMonthDay() {
        customField(2).findViewById(R.id.custom_field_popup_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so index 2 appears as month 03 in the year-month-day
        // text checked below.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the picked date reach the field before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2026-03-05", ((TextView) customField(2).findViewById(R.id.custom_field_popup_text)).getText().toString());
    }

    @Test
    public void aBadEmailAndAnEmptyRequiredFieldShowTheirErrorsAndNothingIsSent() {
        fill("pat@");
        send();
        TextInputLayout email = (TextInputLayout) view(R.id.message_email_input_layout);
        await(() -> email.getError() != null, "the email error");

        assertEquals("Please use a valid email address", email.getError().toString());
        // Both errors appear together on one send: the invalid email and the empty required Device
        // field.
        assertEquals("Device is required", layoutOf(customField(0)).getError().toString());
        assertNull(((TextInputLayout) view(R.id.message_message_input_layout)).getError());
        // Validation failed, so the server must hold no conversation.
        assertTrue(server.conversations().isEmpty());
    }

    @Test
    public void aFilledFormWithAnAttachmentIsSentAndTheServerStoresItAndTheFile() throws Exception {
        fill("pat@example.org");
        customField(0).findViewById(R.id.custom_field_popup_text).performClick();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 0 shows the option's label, "Phone", while the value sent for it is "1", as
        // the stored custom field shows below.
        shadowOf(devices).clickOnItem(0);
        assertEquals("Phone", ((TextView) customField(0).findViewById(R.id.custom_field_popup_text)).getText().toString());

        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tunnel.txt");
        Files.writeString(log.toPath(), "tunnel log");
        view(R.id.beacon_message_attachment).performClick();
        // The file picker is launched asynchronously after the click, so the test waits for the
        // request to be recorded.
        await(() -> shadowOf(form).peekNextStartedActivityForResult() != null, "the file picker");
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker as if the user chose the cache file, passing its file Uri back as the
        // result data.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
        ViewGroup rows = form.findViewById(R.id.attachments_root);
        await(() -> rows.getChildCount() == 1, "the attachment row");
        assertEquals("tunnel.txt", ((TextView) rows.getChildAt(0).findViewById(R.id.attachmentFileName)).getText().toString());

        send();
        await(() -> view(R.id.beacon_message_sent_container).getVisibility() == View.VISIBLE, "the sent screen");

        assertEquals(1, server.conversations().size());
        JsonObject stored = server.conversations().get(0);
        assertEquals("No connection", stored.get("subject").getAsString());
        // The stored custom field holds the option's value "1", not the label shown in the form.
        assertEquals("1", stored.getAsJsonArray("customFields").get(0).getAsJsonObject().get("value").getAsString());
        JsonObject thread = stored.getAsJsonArray("threads").get(0).getAsJsonObject();
        // The attachment id is read from the first thread of the stored conversation, then used to
        // fetch the file back from the server.
        String attachmentId = thread.getAsJsonArray("attachmentIds").get(0).getAsString();
        HttpResponse<String> file = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(server.baseUrl() + "attachments/" + attachmentId)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The server returns the uploaded bytes unchanged, so the body matches what was written to
        // the file.
        assertEquals("tunnel log", file.body());
    }
}
