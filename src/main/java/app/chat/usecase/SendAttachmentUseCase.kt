/*
 * Queues a picked file as an outgoing chat message. invoke builds an attachment record from the
 * Uri and the file's name, size and type, then wraps it in a message event authored by the current
 * customer, then stores that event with TO_UPLOAD status. The steps must run in this order because
 * each one consumes the previous result. No remote url is filled in here; the attachment keeps
 * only its local Uri.
 */
package app.chat.usecase

import document.AttachmentSource
import android.net.Uri
import app.chat.ChatEventRepository
import app.chat.ChatIdGenerator
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl

internal class SendAttachmentUseCase(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(attachmentUri: Uri, fileData: AttachmentSource) {
        val attachment = createAttachmentApi(attachmentUri, fileData)
        val chatEvent = createEventWith(attachment)
        addNewAttachmentEvent(chatEvent)
    }

    /**
     * The attachment takes its own id from chatIdGenerator, and createEventWith takes another, so
     * each send uses two generated ids.
     */
    fun createAttachmentApi(
        attachmentUri: Uri,
        fileData: AttachmentSource
    ): ChatAttachmentApi {
        return ChatAttachmentApi(
            id = chatIdGenerator.generate(),
            name = fileData.name,
            url = "",
            size = fileData.size,
            type = fileData.type,
            thumbnailUrls = ThumbnailUrl(),
            localUri = attachmentUri
        )
    }

    /**
     * Suspends because the author is read from chatRepository; the event has an empty body and
     * carries exactly one attachment.
     */
    suspend fun createEventWith(attachment: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            id = chatIdGenerator.generate(),
            type = ChatEventType.message,
            body = "",
            attachments = listOf(attachment),
            author = chatRepository.getCustomerAsUserApi()
        )
    }

    suspend fun addNewAttachmentEvent(attachment: ChatEventApi) {
        try {
            // Any Throwable from storing the event is handed to chatErrorHandler rather than
            // propagating directly from this call.
            chatEventRepository.addNewEvent(attachment, ChatEventStatus.TO_UPLOAD)
        } catch (t: Throwable) {
            chatErrorHandler.handleChatMissingOrIgnore(t)
        }
    }
}
