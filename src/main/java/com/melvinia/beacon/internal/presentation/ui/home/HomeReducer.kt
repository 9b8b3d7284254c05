/*
 * Turns home-screen actions into view states by loading a home config, running article searches
 * off the UI context and mapping each SearchState through that config into an AskState. reduce
 * routes each action; loadBeacon and openBeaconToSearch first call loadHomeConfig, which sets
 * homeConfig, and only then feed search states to reduceSearchResult. homeConfig is the shared
 * state: loadHomeConfig sets it, showBeacon rewrites it, and reduceSearchResult reads it, so it
 * must be loaded before any search state is reduced. Uncaught coroutine failures are logged and
 * published as an error outcome.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import app.chat.ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.model.FocusMode
import config.GetConfigUseCase
import config.HomeInitUseCase
import app.beacon.home.BeaconException
import app.beacon.home.HomeAction
import app.beacon.home.HomeTab
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import app.attachment.ExternalLinkHandler
import timber.log.Timber
import mvi.Action
import mvi.MessageOutcome
import app.search.SearchArticlesUseCase
import app.state.AskState
import app.state.SearchAction
import ui.AskState as HomeConfig
import ui.SearchState

internal class HomeReducer(
    private val homeInitUseCase: HomeInitUseCase,
    private val searchArticlesUseCase: SearchArticlesUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val chatState: ChatState,
    private val getConfigUseCase: GetConfigUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Receives exceptions that escape coroutines launched in scope, for example a failing search
     * in openBeaconToSearch, which has no try block of its own, and turns them into
     * MessageOutcome.Error after logging.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            updateViewState(MessageOutcome.Error(exception))
        }
    }

    /**
     * GlobalScope carries no Job, so coroutines launched here are not cancelled by anything in
     * this class.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler
    private lateinit var homeConfig: HomeConfig

    /**
     * A null destination does nothing once the config is loaded; before loading, any destination
     * only resets the outcome to Idle.
     */
    fun handleDestination(destinationHomeTab: HomeTab?) {
        if (::homeConfig.isInitialized) {
            destinationHomeTab?.let {
                sendEvent(HomeAction.SelectTab(it))
            }
        } else {
            updateViewState(MessageOutcome.Idle)
        }
    }

    fun openExternalLink(url: String) {
        externalLinkHandler.open(url)
    }

    fun sendSearchError(query: String, page: Int) {
        // Only a first-page failure shows Error(query); with page 2 or later the search is set to
        // Dismissed instead.
        reduceSearchResult(if (page > 1) SearchState.Dismissed.instance else SearchState.Error(query))
    }

    fun performSearch(searchTerm: String, page: Int) {
        // Page 1 shows Loading(searchTerm); any later page moves to Opened rather than a loading
        // state.
        reduceSearchResult(if (page > 1) SearchState.Opened.instance else SearchState.Loading(searchTerm))
    }

    private fun showHome() {
        // Closed keeps suggestions on screen, and for AskAnswers it also forces FocusMode.NEUTRAL.
        reduceSearchResult(SearchState.Closed.instance)
    }

    private fun showBeacon() {
        // The copy calls are positional: true goes in the third slot for AskAnswers and the first
        // slot for AskOnly, so reordering the config's constructor changes which field is set.
        // Other config types are left unchanged.
        when(val config = homeConfig) {
            is HomeConfig.AskAnswers -> homeConfig = config.copy(config.suggestions, config.agents, true, config.isChatAgentsAvailable, config.focusMode)
            is HomeConfig.AskOnly -> homeConfig = config.copy(true, config.isChatAgentsAvailable, config.isChatEnabled, config.agents)
            else -> {}
        }
        reduceSearchResult(SearchState.Idle.instance)
    }

    // Returns true once the home config is loaded; false when chat is opened instead or loading fails.
    suspend fun loadHomeConfig(signature: String?, askTabSelectedOverride: Boolean): Boolean {
        try {
            // A Failure is rethrown so the catch below handles it like any other error.
            when (val config = getConfigUseCase.getConfig()) {
                is GetConfigUseCase.ConfigResult.Success -> {
                    // With a chat in progress, the Ask screen opens instead, homeConfig stays unset and
                    // false is returned.
                    if (chatState.isChatInProgress()) {
                        // Events are sent on uiContext because callers run this on ioContext.
                        withContext(uiContext) {
                            sendEvent(HomeAction.OpenAsk.instance)
                        }
                    } else {
                        homeConfig = homeInitUseCase.load(signature, askTabSelectedOverride)
                        return true
                    }
                }

                is GetConfigUseCase.ConfigResult.Failure -> throw config.exception()
            }
        } catch (e: Throwable) {
            // BeaconException ends in AskState.Done; every other throwable becomes an error
            // outcome.
            if (e is BeaconException) {
                updateViewState(AskState.Done.instance)
            } else {
                updateViewState(MessageOutcome.Error(e))
            }
        }
        // Reached after the in-progress-chat branch or a caught error; in both cases a state or
        // event has already been sent.
        return false
    }

    /**
     * Actions not listed here are ignored.
     */
    override fun reduce(action: Action, previousState: MessageOutcome) {
        when (action) {
            is SearchAction.GetBeacon -> {
                loadBeacon(action.signature, action.askTabSelectedOverride)
            }

            is SearchAction.OpenToSearch -> openBeaconToSearch(action.signature, action.searchTerm)
            is SearchAction.OpenArticleLink -> openExternalLink(action.url)
            is SearchAction.OpenArticle -> openArticle(action.url)
            is SearchAction.ArticlesClosed -> handleDestination(action.destinationHomeTab)
            is SearchAction.DoSearch -> handleSearch(action.query, action.page)
            is SearchAction.ResetSearch -> showHome()
            is SearchAction.CloseSearch -> showBeacon()
            else -> {}
        }
    }

    private fun openArticle(url: String) {
        sendEvent(HomeAction.OpenArticle(url))
    }

    private fun handleSearch(query: String, page: Int) {
        // Runs on uiContext so the Loading or Opened state is shown before the search moves to
        // ioContext; any Exception from the search maps through sendSearchError with the same
        // page.
        scope.launch(uiContext) {
            performSearch(query, page)

            try {
                val searchResult = withContext(ioContext) {
                    searchArticlesUseCase.searchArticles(query, page)
                }
                reduceSearchResult(searchResult)
            } catch (_: Exception) {
                sendSearchError(query, page)
            }
        }
    }

    private fun openBeaconToSearch(signature: String, searchTerm: String) {
        // Set before launching so the loading state appears without waiting for the coroutine.
        updateViewState(MessageOutcome.Loading)
        scope.launch(ioContext) {
            // The Ask-tab override is always false on this path.
            val configLoaded = loadHomeConfig(signature, false)

            // A false result means chat was opened or an error state was already published, so no
            // search follows.
            if (!configLoaded) {
                return@launch
            }

            withContext(uiContext) {
                // Page 1, so this shows Loading(searchTerm).
                performSearch(searchTerm, 1)
            }

            val searchResult = withContext(ioContext) {
                // No page is passed here and exceptions are not caught, so failures go to
                // exceptionHandler.
                searchArticlesUseCase.searchArticles(searchTerm)
            }

            withContext(uiContext) {
                reduceSearchResult(searchResult)
            }
        }
    }

    private fun loadBeacon(signature: String, askTabSelectedOverride: Boolean) {
        // Loading is shown on uiContext, the config loads on ioContext, then Idle shows
        // suggestions with the config's focus mode.
        scope.launch(uiContext) {
            updateViewState(MessageOutcome.Loading)

            withContext(ioContext) {
                val configLoaded = loadHomeConfig(signature, askTabSelectedOverride)
                // Only leaves the withContext block, skipping the Idle update when loading failed.
                if (!configLoaded) return@withContext
                withContext(uiContext) {
                    reduceSearchResult(SearchState.Idle.instance)
                }
            }
        }
    }

    private fun reduceSearchResult(searchResult: SearchState) {
        // Uses homeConfig, so it must be loaded before this is called. AskOnly ignores the search
        // state; config types not matched here return without changing the view.
        val viewState: AskState = when (val config = homeConfig) {
            is HomeConfig.AskOnly -> {
                if (!config.isChatEnabled && !config.isShowPreviousMessages) {
                    AskState.Waiting.instance
                } else {
                    AskState.Ask(
                        config.isShowPreviousMessages,
                        config.isChatAgentsAvailable,
                        config.agents,
                    )
                }
            }
            is HomeConfig.AnswersOnly -> {
                // Compares against the shared Idle and Closed instances; for example Loading("x")
                // gives SearchResults and Closed gives Suggestions.
                if (searchResult != SearchState.Idle.instance && searchResult != SearchState.Closed.instance) {
                    AskState.Answer.SearchResults(searchResult)
                } else {
                    AskState.Answer.Suggestions(config.suggestions)
                }
            }

            is HomeConfig.AskAnswers -> {
                val askState = AskState.Ask(
                    config.isShowPreviousMessages,
                    config.isChatAgentsAvailable,
                    config.agents,
                )
                // Example: Idle keeps config.focusMode with suggestions, Closed gives suggestions
                // with NEUTRAL, and Error(query) gives WithSearch with config.focusMode.
                when {
                    searchResult == SearchState.Idle.instance -> {
                        AskState.AnswerState.WithSuggestions(askState, AskState.Answer.Suggestions(config.suggestions), config.focusMode)
                    }

                    searchResult == SearchState.Closed.instance -> {
                        AskState.AnswerState.WithSuggestions(askState, AskState.Answer.Suggestions(config.suggestions), FocusMode.NEUTRAL)
                    }

                    else -> {
                        AskState.AnswerState.WithSearch(askState, AskState.Answer.SearchResults(searchResult), config.focusMode)
                    }
                }
            }
            else -> return
        }

        setViewState(
            viewState
        )
    }
}
