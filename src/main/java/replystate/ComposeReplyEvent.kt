package replystate

import mvi.ViewEvent

/** One-off signals from the reply reducer to its screen. */
sealed class ComposeReplyEvent : ViewEvent {
    object AttachmentLimitReached : ComposeReplyEvent()
    object AttachmentsAvailable : ComposeReplyEvent()
    object MissingContent : ComposeReplyEvent()
    data class SendFailed(val exception: Throwable) : ComposeReplyEvent()
    data class SendButtonEnabled(val enabled: Boolean) : ComposeReplyEvent()
}
