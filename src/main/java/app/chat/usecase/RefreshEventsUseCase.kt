/*
 * Fetches all chat events, keeps the messages whose author is not the current customer, and stores
 * each of them as RECEIVED. ChatApiThrowable reaches the caller, while other failures go to the
 * error handler.
 */
package app.chat.usecase

import app.chat.ChatEventRepository
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class RefreshEventsUseCase(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler,
) {

    @Throws(ChatApiThrowable::class)
    suspend fun execute() {
        try {
            val events = eventRepository.fetchAllChatEvents()
            val user = chatRepository.getCustomer()

            events
                .filter { isMessageFromOtherUser(it, user.id) }
                .forEach {
                    eventRepository.addNewEvent(it, ChatEventStatus.RECEIVED)
                }
        } catch (error: ChatApiThrowable) {
            throw error
        } catch (error: Throwable) {
            chatErrorHandler.handleError(error)
        }
    }

    /**
     * An event with no author counts as from another user, because a null id never equals userId.
     */
    private fun isMessageFromOtherUser(
        it: ChatEventApi,
        userId: Long,
    ) = it.type == ChatEventType.message && it.author?.id != userId
}
