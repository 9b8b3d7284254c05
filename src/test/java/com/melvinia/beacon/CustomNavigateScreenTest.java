package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.article.ArticleDestination;
import app.article.ArticleNavigation;
import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import app.state.BeaconAction;
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;

import java.util.function.Supplier;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The deep-link view model ("custom_navigate"), as the SDK binds it, against the support API replacement. */
@RunWith(RobolectricTestRunner.class)
public class CustomNavigateScreenTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;

    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        new Beacon.Builder().withBeaconId("beacon-1").build();
        viewModel = KoinHolder.INSTANCE.get().getKoin().get(
                JvmClassMappingKt.getKotlinClass(ChatViewModel.class), QualifierKt.named("custom_navigate"), null);
    }

    @After
    public void stop() {
        server.close();
    }

    private static Object await(Supplier<Object> value, Object expected) throws InterruptedException {
        for (int i = 0; i < 250 && !expected.equals(value.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    @Test
    public void aSelectorLeadsToItsScreen() throws Exception {
        viewModel.dispatch(new BeaconAction.GetBeaconWithScreen("", new BeaconScreenSelector.Article("42")));
        Object route = new ArticleNavigation.ArticleDetailRoute("42");
        assertEquals(route, await(() -> viewModel.events().getValue(), route));

        viewModel.dispatch(new BeaconAction.GetBeaconWithScreen("", BeaconScreenSelector.Ask.INSTANCE));
        Object start = ArticleDestination.StartDestination.INSTANCE;
        assertEquals(start, await(() -> viewModel.state().getValue(), start));
    }
}
