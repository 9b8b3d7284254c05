package app.conversation.usecase

import app.mock.BeaconApiClient
import app.model.Attachment
import kotlin.coroutines.cancellation.CancellationException

/** Uploads a message's or reply's attachments and gives the ids the support API assigned them. */
class AttachmentUploader(private val apiClient: BeaconApiClient) {

    /** The first file that fails stops the upload; its AttachmentException names it. */
    @Throws(AttachmentException::class)
    suspend fun upload(attachments: List<Attachment>): List<String> = attachments.map {
        try {
            apiClient.uploadAttachment(it)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AttachmentException(it)
        }
    }
}
