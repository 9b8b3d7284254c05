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
    data class Error(val throwable: Throwable) : MessageOutcome
    data class ShowMoreError(val throwable: Throwable) : MessageOutcome
    data class ThreadsError(val throwable: Throwable) : MessageOutcome
}
