/*
 * Events are routed through handleEvent, either directly on the caller's thread or, from a
 * coroutine, after switching to a given UI context.
 */
package app.mvi

import androidx.lifecycle.LiveData
import app.event.Event
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

interface ViewEventReducer<E> {
  val events: LiveData<Event<E>>

  fun handleEvent(viewEvent: E)

  suspend fun E.postEvent(uiContext: CoroutineContext) {
    withContext(uiContext) {
      handleEvent(this@postEvent)
    }
  }

  fun E.postEvent() = handleEvent(this)
}
