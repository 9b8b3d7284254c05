package app.event

import androidx.lifecycle.Observer

/** Observes Event-wrapped values and hands each one on once, skipping values already handled. */
class ChatStateObserver<T>(private val onUpdate: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>) {
        event.getContentIfNotHandled()?.let(onUpdate)
    }
}
