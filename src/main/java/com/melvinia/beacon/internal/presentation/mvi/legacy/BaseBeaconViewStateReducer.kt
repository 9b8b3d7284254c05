/*
 * Keeps one LiveData of view state and one single-shot event stream, each with a direct setter and
 * a posting variant. Subclasses read the state back through currentViewState.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import app.livedata.SingleLiveEvent
import mvi.MessageOutcome as BeaconViewState
import mvi.ViewEvent
import mvi.ViewStateReducer

internal abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

    override val initialViewState: BeaconViewState
        get() = BeaconViewState.Initial

    private val stateLiveData = MutableLiveData<BeaconViewState>()

    override val viewStateLiveData: MutableLiveData<BeaconViewState>
        get() = stateLiveData

    private val events = SingleLiveEvent<ViewEvent>()

    override fun getEvents(): SingleLiveEvent<ViewEvent> {
        return events
    }

    override fun setViewState(viewState: BeaconViewState) {
        // Assigning value takes effect at once and, per LiveData, must happen on the main thread.
        stateLiveData.value = viewState
    }

    override fun sendEvent(viewEvent: ViewEvent) {
        events.setEvent(viewEvent)
    }

    // Falls back to the initial state while nothing has been published yet
    open fun currentViewState(): BeaconViewState {
        return stateLiveData.value ?: initialViewState
    }

    open fun postViewEvent(viewEvent: ViewEvent) {
        events.postEvent(viewEvent)
    }

    open fun updateViewState(viewState: BeaconViewState) {
        // postValue works from any thread, but the value is applied later on the main thread.
        // Until then, currentViewState still returns the previous state.
        stateLiveData.postValue(viewState)
    }
}
