/*
 * Drives the view model registered in Koin under the "article" qualifier against a local support
 * API server, and checks that loading an id the server lacks ends in a NotFound card. The
 * before-hook starts the server and points the SDK's base URL at it before Beacon.init. Only then
 * does it resolve the view model, so the view model is looked up after the SDK is configured for
 * the server. The after-hook closes the server after each test.
 */
package com.melvinia.beacon.internal.presentation.ui.article;

import static com.melvinia.beacon.SdkTestHost.await;
import static org.junit.Assert.assertEquals;


import app.articledetail.ArticleState;
import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import app.state.ArticleAction;
import app.state.ArticleViewState;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.supportapi.SupportApiServer;

/** The article view model ("article") against the support API replacement: an article it does not have. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewModelTest {

    private SupportApiServer server;
    private ChatViewModel viewModel;

    @Before
    public void startSdk() throws IOException {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
        viewModel = KoinHolder.INSTANCE.get().getKoin().get(
                JvmClassMappingKt.getKotlinClass(ChatViewModel.class), QualifierKt.named("article"), null);
    }

    @After
    public void stop() {
        server.close();
    }


    /**
     * The state's current value is cast to ArticleViewState, and its article list is the card
     * stack; the first card is the article asked for.
     */
    private List<ArticleState> stack() {
        return ((ArticleViewState) viewModel.state().getValue()).getArticles();
    }

    @Test
    public void anArticleTheServerDoesNotHaveIsNotFound() {
        viewModel.dispatch(new ArticleAction.LoadArticle("nope"));
        // The wait keeps going while the stack is empty or its first card is still Loading, so the
        // assertion sees the settled result and not the placeholder.
        await(() -> !stack().isEmpty() && !(stack().get(0) instanceof ArticleState.Loading), "an answer");
        assertEquals(ArticleState.NotFound.class, stack().get(0).getClass());
    }
}
