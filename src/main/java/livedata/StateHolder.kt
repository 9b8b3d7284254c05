package livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** A value a view hands to its host, once: read with getContentIfNotHandled. */
class StateValue<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

/** Holds the last value a view posted for its host, as LiveData. */
class StateHolder<T> {
    private val data = MutableLiveData<StateValue<T>>()

    val liveData: LiveData<StateValue<T>> get() = data

    fun post(value: T) {
        data.value = StateValue(value)
    }
}
