package app.chat.usecase

import app.chat.ChatEventRepository
import app.chat.ChatIdGenerator
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Writes a notice line into the chat (an agent connected, the chat ended); it stays on this device.
 * It stands at createdAt, the server's time of the event that caused it, when there is one.
 */
internal class SaveLineItemUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatIdGenerator: ChatIdGenerator
) {
    suspend operator fun invoke(text: String, createdAt: String? = null) = saveLineItem(text, createdAt)

    suspend fun saveLineItem(text: String, createdAt: String? = null) {
        val event = ChatEventApi(
            id = chatIdGenerator.generate(),
            type = ChatEventType.lineItem,
            body = text,
            author = DefaultUsers.SYSTEM_AUTHOR_API,
            createdAt = createdAt
        )
        chatEventRepository.saveEvent(event, ChatEventStatus.LOCAL_ONLY)
    }
}
