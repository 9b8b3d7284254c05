/*
 * Callback contract receiving a failure with the reducer name and coroutine context.
 */
package app.mvi

import kotlin.coroutines.CoroutineContext

interface MviExceptionHandler {
  fun handleException(
    reducer: String,
    coroutineContext: CoroutineContext,
    exception: Throwable
  )
}
