package mvi

import androidx.lifecycle.MutableLiveData
import app.livedata.SingleLiveEvent

/** A legacy screen's reducer: takes the screen's actions and publishes its state and events. */
interface ViewStateReducer {
    val initialViewState: MessageOutcome
    val viewStateLiveData: MutableLiveData<MessageOutcome>

    fun getEvents(): SingleLiveEvent<ViewEvent>

    fun setViewState(viewState: MessageOutcome)

    fun sendEvent(viewEvent: ViewEvent)

    fun reduce(action: Action, previousState: MessageOutcome)
}
