/*
 * Wraps an MviReducer in a ViewModel, hands it the viewModelScope, and mirrors its state and event
 * LiveData into MediatorLiveData that the view observes. Each action goes to the reducer along
 * with the latest mirrored state, and saving or restoring passes the Bundle straight to the
 * reducer.
 */
package app.mvi

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.event.Event
import com.melvinia.common.mvi.MviReducer

class MviViewModel<A, S : Any, E>(
  private val reducer: MviReducer<A, S, E>
) : ViewModel() {
  val stateLiveData = MediatorLiveData<MviViewState<S>>()
  val eventLiveData = MediatorLiveData<Event<E>>()

  init {
    reducer.attachScope(viewModelScope)
    // Seeding the value here keeps stateLiveData non-null, which dispatch relies on.
    stateLiveData.value = MviViewState(reducer.currentState)

    stateLiveData.addSource(
      reducer.stateLiveData,
      stateLiveData::setValue
    )

    eventLiveData.addSource(
      reducer.events,
      object : Observer<Event<E>> {
        override fun onChanged(event: Event<E>) {
          if (event is ErrorEvent) {
            // A failed ErrorEvent is rethrown on the observer's thread instead of being delivered
            // to the view.
            if (event.isFailure) throw event.throwable
          }
          eventLiveData.value = event
        }
      }
    )
  }

  fun observeLifecycle(lifecycleOwner: LifecycleOwner) {
    lifecycleOwner.lifecycle.addObserver(reducer)
  }

  fun dispatch(action: A) {
    reducer.reduce(action, stateLiveData.value?.viewState!!)
  }

  /** Call when restoring state in an Activity, Fragment or ViewModel */
  fun restoreState(bundle: Bundle) {
    reducer.restoreState(bundle)
  }

  /** Call when saving instance state in an Activity, Fragment or ViewModel */
  fun saveState(bundle: Bundle) {
    reducer.saveState(bundle)
  }
}
