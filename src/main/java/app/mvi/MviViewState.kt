/*
 * Pairs a view state with a flag telling observers whether to render it.
 */
package app.mvi

data class MviViewState<out S : Any>(
  val viewState: S,
  val updateUi: Boolean = true
)
