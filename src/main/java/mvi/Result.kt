package mvi

/** Events a screen's reducer sends when the screen is to be left. */
sealed class Result : ViewEvent {
    object Dismissed : Result()
}
