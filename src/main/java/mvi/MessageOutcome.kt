package mvi

/**
 * The legacy screens' state (also imported as app.mvi.BeaconViewState and viewstate. /
 * messages.MessageOutcome): each screen's own states implement it; these are the shared ones.
 */
interface MessageOutcome {
    object Initial : MessageOutcome
    object Idle : MessageOutcome
    object Loading : MessageOutcome
    object LoadingMore : MessageOutcome
    object None : MessageOutcome
    object Unhandled : MessageOutcome
    /** Open, so a screen's own errors (the contact form's) can extend it. */
    open class Error(val throwable: Throwable) : MessageOutcome {
        override fun equals(other: Any?) = other is Error && other.javaClass == javaClass && other.throwable == throwable
        override fun hashCode() = throwable.hashCode()
        override fun toString() = "${javaClass.simpleName}(throwable=$throwable)"
    }
    data class ShowMoreError(val throwable: Throwable) : MessageOutcome
    data class ThreadsError(val throwable: Throwable) : MessageOutcome
}
