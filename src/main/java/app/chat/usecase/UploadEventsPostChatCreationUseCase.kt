/*
 * Once a chat exists, loads the events that were waiting for its creation, makes the given user
 * their author and uploads each one.
 */
package app.chat.usecase

import app.chat.ChatEventRepository
import app.chat.UserRepository as ChatUserRepository
import app.chat.ChatEventMapper
import logging.Logger
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UserDB

internal class UploadEventsPostChatCreationUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatUserRepository: ChatUserRepository,
    private val mapper: ChatEventMapper
) {
    suspend operator fun invoke(userId: Long) {
        val user = chatUserRepository.getUser(userId)
        updateAndUploadWaitingChatCreationEvents(user)
    }

    private suspend fun updateAndUploadWaitingChatCreationEvents(user: UserDB) {
        val events = chatEventRepository.loadWaitingChatCreationEvents()
        events.forEach { event ->
            chatEventRepository.updateAuthor(event.id, user.id)
            val eventApi = mapper.toApi(ChatEventDao.EventFull(event, user))
            chatEventRepository.uploadEvent(eventApi)
        }
        // Logs the batch size, which is zero when nothing was waiting.
        Logger.debug("Uploaded ${events.size} events now that chat has been created")
    }
}
