/*
 * Downloads a thread article's attachment and has the helper write it to a file named after the
 * attachment. No status is stored, and errors go to the caller.
 */
package app.attachment2

import app.attachment.AttachmentHelper
import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File

internal class DownloadThreadAttachmentUseCase(
    private val apiClient: BeaconApiClient,
    private val attachmentHelper: AttachmentHelper
) {

    suspend fun downloadThreadAttachment(
        articleId: String,
        attachment: BeaconAttachment
    ): File? {
        val data = apiClient.downloadThreadAttachment(articleId, attachment.id)
        return attachmentHelper.downloadToFile(attachment.filename, data)
    }
}
