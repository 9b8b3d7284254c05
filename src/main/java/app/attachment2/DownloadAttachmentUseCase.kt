/*
 * Downloads a chat attachment to a local file unless it already has a local URI, and reports the
 * outcome as a sealed success or failure. execute returns early on a cached URI; otherwise
 * downloadAttachment marks the attachment Downloading, fetches the body through the API client and
 * writes it through the helper. On success it stores the file URI with Finished, and on error or a
 * null file it stores Failed. Every stored status also updates the parent event's last-modified
 * value. Cancellation reaches the caller, and other errors become Failure.
 */
package app.attachment2

import android.net.Uri
import app.attachment.AttachmentHelper
import app.chat.ChatEventRepository
import app.chat3.ChatAttachmentUi
import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal class DownloadAttachmentUseCase(
    private val apiClient: BeaconApiClient,
    private val attachmentDao: AttachmentDao,
    private val chatEventRepository: ChatEventRepository,
    private val attachmentHelper: AttachmentHelper
) {

    sealed class DownloadResult {

        data class AttachmentDownloadSuccess(val localUri: Uri) : DownloadResult()

        object Failure : DownloadResult()
    }

    suspend fun execute(attachment: ChatAttachmentUi): DownloadResult {
        val localUri = attachment.localUri
        if (localUri != null) {
            // A cached URI is returned without any network call or status write.
            return DownloadResult.AttachmentDownloadSuccess(localUri)
        }

        // Any throwable from the download other than cancellation, including the
        // FileNotFoundException below, becomes Failure.
        return try {
            this.downloadAttachment(
                attachment.attachmentId,
                attachment.name,
                attachment.url,
                attachment.parentEventId
            ).let(DownloadResult::AttachmentDownloadSuccess)
        } catch (ex: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of being reported as
            // Failure.
            throw ex
        } catch (ex: Throwable) {
            DownloadResult.Failure
        }
    }

    @Throws(IOException::class)
    private suspend fun downloadAttachment(
        attachmentId: String,
        attachmentName: String,
        url: String,
        eventId: String
    ): Uri {
        // Downloading is stored before the network request starts.
        saveStatus(
            attachmentId,
            ChatAttachmentStatus.Downloading,
            eventId
        )

        val cacheFile: File? = try {
            downloadAndWriteToTempFile(url, attachmentName)
        } catch (ex: Throwable) {
            // NonCancellable lets the Failed write finish even when the caught exception is a
            // cancellation; otherwise the cancelled coroutine could not complete these suspend
            // calls.
            withContext(NonCancellable) {
                saveStatus(
                    attachmentId,
                    ChatAttachmentStatus.Failed,
                    eventId
                )
            }
            // The original exception is rethrown after Failed is stored, and execute turns it into
            // Failure.
            throw ex
        }

        return if (cacheFile != null) {
            val localUri = Uri.fromFile(cacheFile)
            // One DAO call stores both the URI and the Finished status.
            saveLocalUri(
                attachmentId, localUri,
                eventId
            )

            localUri
        } else {
            // This branch is reached when the helper returns null instead of throwing.
            saveStatus(
                attachmentId,
                ChatAttachmentStatus.Failed,
                eventId
            )

            // Throws when the file fails to download
            throw FileNotFoundException()
        }
    }

    private suspend fun downloadAndWriteToTempFile(url: String, attachmentName: String): File? {
        val data: ResponseBody = apiClient.downloadFile(url)
        return attachmentHelper.downloadToFile(attachmentName, data)
    }

    private suspend fun saveStatus(
        uuid: String,
        status: ChatAttachmentStatus,
        eventId: String
    ) {
        attachmentDao.updateStatus(uuid, status)
        // Each status change also updates the parent event's last-modified value.
        chatEventRepository.updateLastModified(eventId)
    }

    private suspend fun saveLocalUri(
        uuid: String,
        localUri: Uri,
        eventId: String
    ) {
        attachmentDao.updateLocalUri(uuid, localUri, ChatAttachmentStatus.Finished)
        chatEventRepository.updateLastModified(eventId)
    }
}
