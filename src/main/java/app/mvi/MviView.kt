/*
 * Binding ties a view to its MviViewModel for one lifecycle owner: the reducer observes that
 * lifecycle, states reach render and events reach reactTo.
 */
package app.mvi

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.event.EventObserver

interface MviView<A, S : Any, E> {
  val viewModel: MviViewModel<A, S, E>

  fun render(state: S)

  fun reactTo(event: E)

  fun bind(lifecycleOwner: LifecycleOwner) {
    viewModel.observeLifecycle(lifecycleOwner)
    viewModel.stateLiveData.observe(
      lifecycleOwner,
      object : Observer<MviViewState<S>> {
        override fun onChanged(t: MviViewState<S>) {
          // States posted with updateUi false are skipped here.
          if (t.updateUi) render(t.viewState)
        }
      }
    )
    viewModel.eventLiveData.observe(
      lifecycleOwner,
      EventObserver(this::reactTo)
    )
  }
}
