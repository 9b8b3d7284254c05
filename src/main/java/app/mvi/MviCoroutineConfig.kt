/*
 * Bundles the dispatcher provider with an optional MVI exception handler.
 */
package app.mvi

import app.coroutines.DispatcherProvider

data class MviCoroutineConfig(
  val dispatcherProvider: DispatcherProvider,
  val coroutineExceptionHandler: MviExceptionHandler?
)
