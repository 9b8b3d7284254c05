package mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.event.Event

/** What a legacy screen renders: its current state and its one-off events. */
interface StateHolder {
    fun getState(): LiveData<MessageOutcome>
    fun getEvents(): LiveData<Event<ViewEvent>>
}

class DefaultStateHolder : StateHolder {
    private val state = MutableLiveData<MessageOutcome>()
    private val events = MutableLiveData<Event<ViewEvent>>()

    override fun getState(): LiveData<MessageOutcome> = state
    override fun getEvents(): LiveData<Event<ViewEvent>> = events

    fun setState(newState: MessageOutcome) {
        state.value = newState
    }

    fun sendEvent(event: ViewEvent) {
        events.value = Event(event)
    }
}

/** A legacy screen: renders the states and events of its StateHolder. */
interface MviView {
    fun getStateHolder(): StateHolder

    fun onStateChanged(state: MessageOutcome) {}

    fun onEvent(event: ViewEvent) {}
}
