/*
 * Sends a reply by first uploading the attachments, then posting the text with the upload results,
 * then deleting temp files and the conversation's draft, and, if the customer is identified,
 * setting the push token for that conversation. A throw at any step becomes SendReplyFailure.
 */
package app.conversation.usecase

import app.mock.BeaconApiClient
import app.attachment.AttachmentHelper
import drafts.DraftsProvider
import app.model.Attachment
import mvi.MessageOutcome
import customer.IdentifyCustomerUseCase
import app.notification.PushTokenManager
import replystate.SendReplyResult
import kotlin.coroutines.cancellation.CancellationException

internal class SendReplyUseCase(
    private val apiClient: BeaconApiClient,
    private val attachmentUploaderUseCase: AttachmentUploader,
    private val draftsProvider: DraftsProvider,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: PushTokenManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {
    suspend fun sendReply(
        conversationId: String,
        text: String,
        attachments: List<Attachment>
    ): MessageOutcome {
        return try {
            val uploadAttachments = attachmentUploaderUseCase.upload(attachments)
            apiClient.sendReply(conversationId, text, uploadAttachments)
            // Cleanup runs only after the send call returns, so a failed upload or send leaves the
            // draft and temp files in place.
            cleanUp(conversationId)
            if (identifyCustomerUseCase.identify() == IdentifyCustomerUseCase.IdentifyCustomerResult.Identified) {
                pushSubscriptionDelegate.setToken(conversationId)
            }
            SendReplyResult.SendReplySuccess
        } catch (t: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // reported as a failed send.
            if (t is CancellationException) throw t
            SendReplyResult.SendReplyFailure(t)
        }
    }

    suspend fun cleanUp(conversationId: String) {
        attachmentHelper.deleteTempFiles()
        clearDraft(conversationId)
    }

    fun clearDraft(conversationId: String) {
        draftsProvider.deleteDraft(conversationId)
    }
}
