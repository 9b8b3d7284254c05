package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.livedata.SingleLiveEvent
import mvi.Action
import mvi.MessageOutcome
import mvi.ViewEvent
import mvi.ViewStateReducer

/**
 * The legacy screens' view model (bound in Koin under each screen's name): hands each action with
 * the current state to the screen's reducer and exposes the state and events it publishes.
 */
class ChatViewModel(private val reducer: ViewStateReducer) : ViewModel() {

    fun state(): LiveData<MessageOutcome> = reducer.viewStateLiveData

    fun events(): SingleLiveEvent<ViewEvent> = reducer.getEvents()

    fun dispatch(action: Action) {
        reducer.reduce(action, reducer.viewStateLiveData.value ?: reducer.initialViewState)
    }
}
