package app.mvi

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

interface ViewStateReducer<A, S : Any, E> : ViewEventReducer<E> {
  /** The initial state, before anything is posted. */
  fun getState(): S

  val currentState: S

  fun reduce(action: A, previousState: S)

  /**
   * Queue up state to be rendered to the UI.
   *
   * @param viewState the new state to be rendered
   */
  fun postState(viewState: S) = viewState.postState()

  /**
   * Applies the state on the calling thread with no context switch. The suspend overload below
   * switches to uiContext first.
   */
  fun S.postState(updateUi: Boolean = true) = applyState(this, updateUi)

  fun applyState(viewState: S, updateUi: Boolean)

  /**
   * Suspends until applyState has run on uiContext.
   */
  suspend fun S.postState(
    uiContext: CoroutineContext,
    updateUi: Boolean = true
  ) {
    withContext(uiContext) {
      applyState(this@postState, updateUi)
    }
  }
}
