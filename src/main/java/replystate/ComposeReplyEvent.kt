/*
 * One-off signals the reply reducer sends its screen: the attachment limit reached, attachments
 * available, missing content, a failed send with its attachment error, and the send button's
 * enabled flag.
 */
package replystate

import com.melvinia.beacon.internal.ui.model.AttachmentError
import mvi.ViewEvent

/** One-off signals from the reply reducer to its screen. */
sealed class ComposeReplyEvent : ViewEvent {
    object AttachmentLimitReached : ComposeReplyEvent()
    object AttachmentsAvailable : ComposeReplyEvent()
    object MissingContent : ComposeReplyEvent()
    data class SendFailed(val error: AttachmentError) : ComposeReplyEvent()
    data class SendButtonEnabled(val enabled: Boolean) : ComposeReplyEvent()
}
