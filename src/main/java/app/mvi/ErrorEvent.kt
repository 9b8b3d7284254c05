package app.mvi

import app.event.Event

/** A failure sent as a reducer event; MviViewModel rethrows it on the main thread. */
class ErrorEvent(val throwable: Throwable, val isFailure: Boolean = true) : Event<Throwable>(throwable)
