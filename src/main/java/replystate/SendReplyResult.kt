package replystate

import app.model.Attachment
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import mvi.MessageOutcome

/** The reply screen's states: its form, sending, and how the send ended. */
sealed class SendReplyResult : MessageOutcome {
    data class Form(
        val config: ContactFormConfigApi,
        val signature: String,
        val attachments: Map<String, Attachment>,
        val canSend: Boolean,
        val draft: String,
    ) : SendReplyResult()

    object Sending : SendReplyResult()
    object SendReplySuccess : SendReplyResult()
    data class SendReplyFailure(val throwable: Throwable) : SendReplyResult()
}
