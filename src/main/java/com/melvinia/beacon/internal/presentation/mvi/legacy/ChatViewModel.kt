package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import app.event.Event
import app.livedata.SingleLiveEvent
import mvi.StateHolder
import mvi.Action
import mvi.MessageOutcome
import mvi.ViewEvent
import mvi.ViewStateReducer

/**
 * The legacy screens' view model (bound in Koin under each screen's name): hands each action with
 * the current state to the screen's reducer and exposes the state and events it publishes, as the
 * screen's StateHolder.
 */
class ChatViewModel(private val reducer: ViewStateReducer) : ViewModel(), StateHolder {

    fun state(): LiveData<MessageOutcome> = reducer.viewStateLiveData

    fun events(): SingleLiveEvent<ViewEvent> = reducer.getEvents()

    override fun getState(): LiveData<MessageOutcome> = state()

    /** The reducer's events for the screen, each handed out once. */
    override fun getEvents(): LiveData<Event<ViewEvent>> = Transformations.map(events()) { Event(it) }

    fun dispatch(action: Action) {
        reducer.reduce(action, reducer.viewStateLiveData.value ?: reducer.initialViewState)
    }
}
