/*
 * Turns a GetBeaconWithScreen action into navigation and ignores every other action. The reducer
 * asks the navigate use case, off the UI context, which screen to open. It maps the answer either
 * to a one-off navigation event or to a new view state. Coroutines run in a global scope that
 * carries a handler, which logs any uncaught exception and publishes it as an error state.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import app.state.BeaconAction
import app.article.ArticleDestination
import app.article.ArticleNavigation
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import mvi.Action
import mvi.MessageOutcome
import navigation.CustomNavigateUseCase
import navigation.CustomNavigateUseCase.LoadResult

internal class CustomNavigateReducer(
  private val navigateUseCase: CustomNavigateUseCase,
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  private val exceptionHandler: CoroutineExceptionHandler = NavigateExceptionHandler(this)
  /**
   * Launched jobs are not tied to any lifecycle. The attached handler receives exceptions that
   * escape a launch, so a throwing use case ends as an error state rather than going to the
   * thread's default handler.
   */
  private val scope: CoroutineScope = GlobalScope + exceptionHandler

  override fun reduce(
    action: Action,
    previousState: MessageOutcome
  ) {
    when (action) {
      is BeaconAction.GetBeaconWithScreen -> loadBeacon(action.screenSelector, action.signature)
      else -> Unit
    }
  }

  private fun loadBeacon(
    screenSelector: BeaconScreenSelector,
    signature: String
  ) {
    // The coroutine starts on the UI context and hops to the IO context only for the load, so
    // every event or state below is emitted from the UI context.
    scope.launch(uiContext) {
      val loadResult = withContext(ioContext) {
        navigateUseCase.loadBeacon(screenSelector, signature)
      }

      // Search, list, home and detail results become one-shot navigation events carrying a route.
      // The detail route also carries the article id taken from the result.
      when (loadResult) {
        is LoadResult.Search -> {
          postViewEvent(ArticleNavigation.ArticleSearchRoute.INSTANCE)
        }

        LoadResult.ArticleList -> {
          postViewEvent(ArticleNavigation.ArticleListRoute.INSTANCE)
        }

        LoadResult.Home -> {
          postViewEvent(ArticleNavigation.ArticleHomeRoute.INSTANCE)
        }

        is LoadResult.Detail -> {
          postViewEvent(ArticleNavigation.ArticleDetailRoute(loadResult.articleId))
        }

        // Start and Failure replace the view state instead of emitting an event. A failure
        // returned as a result is published in the same Error form that the handler uses for
        // thrown exceptions.
        LoadResult.Start -> {
          updateViewState(ArticleDestination.StartDestination.INSTANCE)
        }

        is LoadResult.Failure -> {
          updateViewState(MessageOutcome.Error(loadResult.exception))
        }
      }
    }
  }

  /**
   * Logs the throwable and reports it through the owning reducer's view state as an error.
   */
  private class NavigateExceptionHandler(
    private val reducer: CustomNavigateReducer
  ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(
      context: CoroutineContext,
      exception: Throwable
    ) {
      Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
      reducer.updateViewState(MessageOutcome.Error(exception))
    }
  }
}
