package app.events

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.event.Event

/** A reducer's one-shot events, each wrapped so that it is handled once. */
class EventChannel<E> {
    private val liveData = MutableLiveData<Event<E>>()

    val events: LiveData<Event<E>> get() = liveData

    fun send(event: E) {
        liveData.value = Event(event)
    }
}
