/*
 * Drives the contact-form view model, resolved from Koin under the name "message", against a local
 * support API server. Setup points the SDK at that server, starts it, loads the beacon config,
 * resolves the view model and dispatches Retry. The test waits for the form data, dispatches two
 * attachment selections and reads the refusal of each from the view model's events. It then checks
 * that the form's attachment list stayed empty. Both waits idle the Robolectric main looper
 * between polls, so work the view model posts there gets to run.
 */
package com.melvinia.beacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import beacon.data.BeaconApi;
import beacon.data.CacheMode;
import beacon.ui.state.AttachmentEvent;
import beacon.ui.state.FormState;
import beacon.ui.state.MessageAction;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;
import com.melvinia.beacon.internal.ui.model.FileTooLarge;
import com.melvinia.beacon.internal.ui.model.InvalidExtension;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Predicate;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;
import mvi.MessageOutcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The contact form's view model ("message") refusing files: the screen's own jobs are in BeaconSendMessageActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class ContactFormScreenTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;

    @Before
    public void openForm() throws Exception {
        server = new SupportApiServer();
        // The SDK is pointed at the local server before Beacon.init runs.
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        BeaconApi api = koin(BeaconApi.class, null);
        // Loads the config through the API before the view model is resolved; Kotlin's Function2
        // lambda cannot throw a checked exception, so an IOException is wrapped in
        // UncheckedIOException.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> {
            try {
                return api.getBeaconConfig(CacheMode.DEFAULT, c);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        viewModel = koin(ChatViewModel.class, "message");
        viewModel.dispatch(MessageAction.Retry.INSTANCE);
    }

    @After
    public void stop() {
        server.close();
    }

    private static <T> T koin(Class<T> type, String name) {
        // Resolves a Koin binding by the class's Kotlin counterpart; a null name means the
        // unqualified binding, otherwise the named qualifier, such as "message" for this screen's
        // view model.
        return KoinHolder.INSTANCE.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), name == null ? null : QualifierKt.named(name), null);
    }

    private <T extends MessageOutcome> T awaitState(Class<T> kind, Predicate<T> test) throws InterruptedException {
        // Up to 250 tries with a 20 ms sleep each, about five seconds, before failing with the
        // last state seen in the message.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MessageOutcome state = viewModel.state().getValue();
            if (kind.isInstance(state) && test.test(kind.cast(state))) return kind.cast(state);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " state; last " + viewModel.state().getValue());
    }

    @Test
    public void aFileOverTenMegabytesOrOfAnUnknownTypeIsRefusedWithItsError() throws Exception {
        // The form has to reach FormData before any attachment is selected.
        awaitState(FormState.FormData.class, f -> true);
        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.mp4");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw")) {
            // setLength gives a file of 10,000,001 bytes without writing them, one byte past ten
            // million.
            file.setLength(10_000_001L);
        }
        File tool = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fix.exe");
        Files.writeString(tool.toPath(), "MZ");

        viewModel.dispatch(new MessageAction.AttachmentSelected(Uri.fromFile(big)));
        assertTrue(awaitEvent().getException() instanceof FileTooLarge);
        viewModel.dispatch(new MessageAction.AttachmentSelected(Uri.fromFile(tool)));
        assertTrue(awaitEvent().getException() instanceof InvalidExtension);

        // Neither refused file is added: the form's attachment list is still empty.
        assertTrue(awaitState(FormState.FormData.class, f -> true).getAttachments().isEmpty());
    }

    private AttachmentEvent.AttachmentErrorEvent awaitEvent() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = viewModel.events().getValue();
            if (event instanceof AttachmentEvent.AttachmentErrorEvent) {
                // Clears the event so the next call cannot return this same refusal again.
                viewModel.events().setValue(null);
                return (AttachmentEvent.AttachmentErrorEvent) event;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no attachment error; last " + viewModel.events().getValue());
    }
}
