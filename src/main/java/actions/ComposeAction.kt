/*
 * Defines the requests the reply screen's reducer handles, one class per request: loading the
 * form, keeping a draft, sending with attachments, adding or removing a file, and following the
 * message text.
 */
package actions

import android.net.Uri
import app.model.Attachment
import mvi.Action

/** What the reply screen asks of its reducer. */
sealed class ComposeAction : Action {
    data class InitForm(val conversationId: String) : ComposeAction()
    data class SaveDraft(val conversationId: String, val draft: String) : ComposeAction()
    data class SendReply(val conversationId: String, val message: String, val attachments: List<Attachment>) : ComposeAction()
    data class UploadAttachment(val uri: Uri) : ComposeAction()
    data class RemoveAttachment(val filename: String) : ComposeAction()
    /**
     * An object without data, because refreshing the send state needs no input.
     */
    object RefreshSendState : ComposeAction()
    data class UpdateMessage(val message: String) : ComposeAction()
}
