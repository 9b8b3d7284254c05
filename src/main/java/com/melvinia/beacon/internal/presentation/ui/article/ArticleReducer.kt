/*
 * Runs an article screen that keeps a stack of ArticleState entries inside an ArticleViewState.
 * reduce turns actions into coroutines on uiContext that load, rate, reload or dismiss articles,
 * with use-case calls moved to ioContext. Every stack change passes through mergeArticleState or
 * removeLastArticle, which keep articleMemoryCache in step, and is then published by
 * updateArticles. All reads go through currentViewState, so once the state is not an
 * ArticleViewState (for example Error or Unhandled), stack updates are dropped.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import app.articledetail.ArticleScreenEvent
import app.articledetail.ArticleState
import app.articledetail.ArticleStateStore
import app.attachment.ExternalLinkHandler
import app.beacon.home.HomeTab
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import timber.log.Timber
import mvi.Action
import mvi.MessageOutcome as BeaconViewState
import app.search.GetArticleDetailsUseCase
import app.search.RateArticleUseCase
import app.state.ArticleAction
import app.state.ArticleViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

internal class ArticleReducer(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val rateArticleUseCase: RateArticleUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    beaconDataStore: BeaconDatastore,
    private val articleMemoryCache: ArticleStateStore = ArticleStateStore(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    init {
        // Auth is required unless the store reports the user as both authenticated and secure.
        val requiresAuth = beaconDataStore.isAuthenticated().not() || beaconDataStore.isSecure().not()
        // This state is posted rather than set. Until the main thread applies it, currentViewState
        // is Initial and updateArticles returns without effect.
        updateViewState(ArticleViewState(requiresAuth = requiresAuth))
    }

    /**
     * CoroutineExceptionHandler here is the companion Key, so this element fills the
     * exception-handler slot of the context.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler, this)
    /**
     * Every coroutine this class launches uses this scope, so any uncaught failure reaches
     * ExceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * previousState is not consulted; the current state is always read back through
     * currentViewState.
     */
    override fun reduce(action: Action, previousState: BeaconViewState) {
        when (action) {
            is ArticleAction.LoadArticle -> loadArticle(action.articleId)
            is ArticleAction.LinkClicked -> handleLinkClick(action.url, action.linkedArticleUrls)
            is ArticleAction.RateHelpful -> rateHelpful(action.articleId)
            is ArticleAction.RateNotHelpful -> rateNotHelpful(action.articleId)
            is ArticleAction.Dismiss -> dismissCurrentArticle()
            is ArticleAction.Reload -> reloadLastArticle()
            is ArticleAction.OpenAnswer -> sendEvent(ArticleScreenEvent.CloseWithRating(HomeTab.ANSWER))
            is ArticleAction.OpenAsk -> sendEvent(ArticleScreenEvent.CloseWithRating(HomeTab.ASK))
            else -> setViewState(BeaconViewState.Unhandled)
        }
    }

    private fun rateHelpful(articleId: String) {
        sendRating(RateArticleUseCase.Rating.Helpful(articleId))
    }


    private fun rateNotHelpful(articleId: String) {
        sendRating(RateArticleUseCase.Rating.NotHelpful(articleId))
    }

    private fun sendRating(rating: RateArticleUseCase.Rating) {
        scope.launch(uiContext) {
            // The first state sets only the second flag. After the call, the third flag marks a
            // failed rating and the fourth a NotHelpful one, so a failed NotHelpful gives (false,
            // false, true, true).
            val feedbackLoadingState = ArticleState.Success.FeedbackInfoUiState(false, true, false, false)
            updateFeedbackInfo(feedbackLoadingState)

            val result = withContext(ioContext) {
                rateArticleUseCase.execute(rating)
            }

            val isSuccess = (result is RateArticleUseCase.RateResult.Success)
            val errorState = ArticleState.Success.FeedbackInfoUiState(
                false,
                false,
                !isSuccess,
                rating is RateArticleUseCase.Rating.NotHelpful
            )
            updateFeedbackInfo(errorState)

            // On success the article is fetched again, skipping the cache lookup and without the
            // loading view, so the stack shows fresh details.
            if (isSuccess) {
                loadArticle(
                    articleId = rating.articleId,
                    fromCache = true,
                    showLoadingView = false
                )
            }
        }
    }

    private fun updateFeedbackInfo(
        feedbackInfo: ArticleState.Success.FeedbackInfoUiState
    ) {
        // This only acts when the top of the stack is a Success. Its id matches the top entry, so
        // mergeArticleState replaces that entry in place.
        val last = feedbackViewState ?: return
        updateArticles(mergeArticleState(articleList, last.copy(last.details, feedbackInfo)))
    }

    private fun handleLinkClick(
        url: String?,
        linkedArticleUrls: Map<String, String>?
    ) {
        // Links resolve by exact url key. A url that is not in the map, or a null map, goes to the
        // external handler.
        val linkedArticleId = linkedArticleUrls?.get(url)

        // If there is a valid link, show next article
        // Otherwise handle external navigation
        if (linkedArticleId != null) {
            loadArticle(linkedArticleId)
        } else {
            externalLinkHandler.handle(url)
        }
    }

    private fun loadArticle(
        articleId: String,
        fromCache: Boolean = false,
        showLoadingView: Boolean = true
    ) {
        scope.launch(uiContext) {
            val articleDetail: ArticleState.Success? =
                if (fromCache) null else articleMemoryCache.getSuccess(articleId)

            val updatedArticles =
                if (articleDetail != null) {
                    // A cache hit is merged with fromCache = true, which retains the entry instead
                    // of putting it again and skips the sync pass.
                    mergeArticleState(articleList, articleDetail.copy(articleDetail.details, articleDetail.feedbackInfo), fromCache = true)
                } else {
                    if (showLoadingView) {
                        val loading = ArticleState.Loading(articleId)
                        updateArticles(mergeArticleState(articleList, loading))
                    }

                    withContext(ioContext) {
                        val newState: ArticleState =
                            when (val result = getArticleDetailsUseCase.execute(articleId)) {
                                is GetArticleDetailsUseCase.Response.Success -> ArticleState.Success(result.details, ArticleState.Success.FeedbackInfoUiState())
                                is GetArticleDetailsUseCase.Response.NotFound -> ArticleState.NotFound(articleId)
                                is GetArticleDetailsUseCase.Response.Error -> ArticleState.LoadingError(articleId)
                            }

                        // The merge runs on ioContext and reads articleList there, so it sees
                        // whatever state has been applied by that moment.
                        mergeArticleState(articleList, newState)
                    }
                }

            updateArticles(updatedArticles)
        }
    }

    private fun reloadLastArticle() {
        lastArticle?.articleId?.let { articleId ->
            loadArticle(articleId, fromCache = true)
        }
    }

    private fun dismissCurrentArticle() {
        // The Dismiss event fires whenever the stack is empty after removal, including when it was
        // already empty.
        val currentArticles = articleList.removeLastArticle {
            sendEvent(ArticleScreenEvent.Dismiss.INSTANCE)
        }

        updateArticles(currentArticles)
    }

    private val articleList: List<ArticleState>
        get() = articleViewState?.articles.orEmpty()

    private val lastArticle: ArticleState?
        get() = articleList.lastOrNull()

    private val articleViewState: ArticleViewState?
        get() = currentViewState() as? ArticleViewState

    private val feedbackViewState: ArticleState.Success?
        get() = lastArticle as? ArticleState.Success

    private fun updateArticles(newArticleState: List<ArticleState>) {
        val viewState = articleViewState ?: return
        val newState = viewState.copy(articles = newArticleState)
        setViewState(newState)
    }

    private fun List<ArticleState>.removeLastArticle(
        ifEmptyAfterRemoval: () -> Unit
    ): List<ArticleState> {
        // The method works on a copy. The removed article's id is then released in
        // articleMemoryCache, pairing with the put or retain made when it was merged.
        val mutable = this.toMutableList()
        val dismissed =
            if (mutable.isNotEmpty()) mutable.removeAt(mutable.lastIndex) else null

        dismissed?.let { article ->
            articleMemoryCache.release(article.articleId)
        }

        if (mutable.isEmpty()) {
            ifEmptyAfterRemoval.invoke()
        }

        return mutable
    }

    private fun mergeArticleState(
        articles: List<ArticleState>,
        articleState: ArticleState,
        fromCache: Boolean = false
    ): List<ArticleState> {
        val loadedArticleId = articleState.articleId
        // Every merge registers the id with the cache: retain for reused cached entries and put
        // for newly produced states.
        if (fromCache) {
            articleMemoryCache.retain(loadedArticleId)
        } else {
            articleMemoryCache.put(articleState)
        }

        val updatedStack = articles.toMutableList()
        // A state for the top article replaces it and any other id is pushed. For example, [A, B]
        // with a new B gives [A, B'], and with C gives [A, B, C]. An id lower in the stack is
        // pushed again, not moved.
        if (loadedArticleId == updatedStack.lastOrNull()?.articleId) {
            updatedStack[updatedStack.lastIndex] = articleState
        } else {
            updatedStack += articleState
        }

        // The sync pass runs only for fresh Success states whose id the cache does not report as a
        // single view.
        val shouldSync =
            fromCache.not() &&
                articleState is ArticleState.Success &&
                articleMemoryCache.hasSingleView(loadedArticleId).not()

        val updatedArticlesFromCache: List<ArticleState> =
            if (shouldSync) {
                // Each entry is replaced by what the cache returns for its id and dropped when
                // that is null. This lets an earlier copy of the same article lower in the stack
                // pick up the new state.
                updatedStack.mapNotNull { articleStackMember ->
                    val articleId = articleStackMember.articleId
                    articleMemoryCache.get(articleId)
                }
            } else {
                updatedStack
            }

        return updatedArticlesFromCache
    }

    private class ExceptionHandler(
        key: CoroutineExceptionHandler.Key,
        private val reducer: ArticleReducer
    ) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        /**
         * This may run on any thread, so the Error state is posted through updateViewState rather
         * than set directly.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            reducer.updateViewState(BeaconViewState.Error(exception))
        }
    }

}
