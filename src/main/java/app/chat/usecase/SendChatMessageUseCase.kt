/*
 * Turns typed text into a stored chat message event. Blank input is logged and dropped. Otherwise
 * the text is trimmed, given a fresh id and the customer as author, and saved through
 * chatEventRepository. The status defaults to TO_UPLOAD but becomes WAITING_CHAT_CREATION while
 * the datastore holds no chat id, so messages typed before a chat exists are stored under that
 * separate status.
 */
package app.chat.usecase

import app.chat.ChatDatastore
import app.chat.ChatEventRepository
import app.chat.ChatIdGenerator
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import logging.Logger as Logger2

internal class SendChatMessageUseCase(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatDatastore: ChatDatastore,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(body: String, status: ChatEventStatus = ChatEventStatus.TO_UPLOAD) {
        // isBlank also catches whitespace-only text such as "  \n", so no id is generated and no
        // event is stored for it.
        if (body.isBlank()) {
            Logger2.warn("Message is empty. Chat event not sent!")
            return
        }

        val eventId = chatIdGenerator.generate()
        // Only the default TO_UPLOAD is redirected; any other status passed in is kept exactly as
        // given.
        val eventStatus =
            if (shouldWaitForChatCreation(status)) ChatEventStatus.WAITING_CHAT_CREATION else status
        val user = chatRepository.getCustomerAsUserApi()
        val message = ChatEventApi(
            id = eventId,
            type = ChatEventType.message,
            body = body.trim(),
            author = user
        )

        try {
            chatEventRepository.addNewEvent(message, eventStatus)
        } catch (t: Throwable) {
            chatErrorHandler.handleChatMissingOrIgnore(t)
        }
    }

    fun shouldWaitForChatCreation(status: ChatEventStatus): Boolean {
        return status == ChatEventStatus.TO_UPLOAD && chatDatastore.chatId.isEmpty()
    }
}
