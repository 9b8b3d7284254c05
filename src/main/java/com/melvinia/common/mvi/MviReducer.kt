/*
 * Keeps a screen's current view state in LiveData and hands one-off events to an event channel for
 * subclasses. attachScope must run before runAsync, which launches on that scope and switches to
 * the configured dispatcher. States pass through applyState into stateLiveData, and viewState
 * exposes them with consecutive equal values dropped. saveState and restoreState move the current
 * state through a saver keyed by stateKey, and a restored state reaches the screen through render.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.coroutines.DispatcherProvider
import app.events.EventChannel
import app.mvi.BundleViewStateSaver
import app.mvi.MviCoroutineConfig
import app.mvi.MviExceptionHandler
import app.mvi.MviViewState
import app.mvi.ViewStateReducer
import app.mvi.ViewStateSaver
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

abstract class MviReducer<ViewEvent, ViewState : Any, SingleEvent>(
  coroutineConfig: MviCoroutineConfig? = null,
  stateSaver: ViewStateSaver<ViewState>? = null
) : ViewStateReducer<ViewEvent, ViewState, SingleEvent>, DefaultLifecycleObserver {

  // Forwards uncaught coroutine exceptions to the configured handler, tagged with the reducer's state key.
  class ReducerExceptionHandler(
    private val handler: MviExceptionHandler,
    private val reducer: MviReducer<*, *, *>
  ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
      handler.handleException(reducer.stateKey, context, exception)
    }
  }

  companion object {
    const val NULL_DISPATCHER_PROVIDER =
      "No DispatcherProvider set. Please, use the appropriate constructor to provide it."
  }

  /**
   * Reading this before attachScope has run throws, so runAsync cannot be called earlier.
   */
  lateinit var uiScope: CoroutineScope
  val dispatcherProvider: DispatcherProvider? = coroutineConfig?.dispatcherProvider
  /**
   * Null when there is no config or no handler, and attachScope then uses the scope as passed.
   */
  private val exceptionHandler: CoroutineExceptionHandler? = coroutineConfig?.coroutineExceptionHandler?.let {
    ReducerExceptionHandler(it, this)
  }
  val stateLiveData = MutableLiveData<MviViewState<ViewState>>()
  private val eventChannel = EventChannel<SingleEvent>()

  fun attachScope(scope: CoroutineScope) {
    // Adding the handler replaces any exception handler already in the scope's context, because
    // both use the same context key.
    uiScope = exceptionHandler?.let { scope + it } ?: scope
  }

  override val events
    get() = eventChannel.events

  override fun handleEvent(viewEvent: SingleEvent) {
    eventChannel.send(viewEvent)
  }

  override fun applyState(viewState: ViewState, updateUi: Boolean) {
    // LiveData.setValue requires the main thread, so callers must be on it.
    stateLiveData.value = MviViewState(viewState, updateUi)
  }

  override val currentState: ViewState
    get() = stateLiveData.value?.viewState ?: getState()

  val viewState: LiveData<MviViewState<ViewState>>
    get() = Transformations.distinctUntilChanged(stateLiveData)

  abstract val stateKey: String

  /** Shows a restored state again. */
  open fun render(viewState: ViewState) = postStateWithUpdate(viewState)

  fun postStateWithUpdate(newState: ViewState) = applyState(newState, true)

  @JvmName("postSingleEvent")
  fun postEvent(viewEvent: SingleEvent) = handleEvent(viewEvent)

  /** Posts the state on the given context and returns once it is applied. */
  suspend fun postStateSuspend(newState: ViewState, context: CoroutineContext) = newState.postState(context)

  /** Hands the event on from the given context. */
  @JvmName("postEventOn")
  suspend fun postEvent(viewEvent: SingleEvent, context: CoroutineContext) = withContext(context) { handleEvent(viewEvent) }

  /**
   * Lazy because stateKey is abstract and a subclass's value is not yet set while this base
   * constructor runs.
   */
  private val stateProvider by lazy { stateSaver ?: BundleViewStateSaver(stateKey) }

  fun restoreState(bundle: Bundle) {
    stateProvider.restoreState(bundle)?.let { render(it) }
  }

  fun saveState(bundle: Bundle) {
    stateProvider.saveState(bundle, currentState)
  }

  inline fun <T> runAsync(crossinline action: suspend () -> T) {
    // Checked before launching, so a missing provider fails at the call site and the dispatcher
    // read below needs no null check.
    if (dispatcherProvider == null) {
      throw IllegalStateException(NULL_DISPATCHER_PROVIDER)
    }

    uiScope.launch {
      withContext(dispatcherProvider.dispatcher) {
        action()
      }
    }
  }
}
