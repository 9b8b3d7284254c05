/*
 * Shows the help bot as typing by keeping one local-only placeholder event under a fixed id.
 * updateTypingState adds that event when typing starts, unless it is already saved, and deletes it
 * when typing stops, so at most one exists.
 */
package app.chat.usecase

import app.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class HelpBotTypingUseCase(
    private val chatEventRepository: ChatEventRepository,
) {
    companion object {
        /**
         * The fixed id lets the single placeholder be found and deleted without tracking it
         * separately.
         */
        const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }

    fun createTypingEvent(): ChatEventApi =
        ChatEventApi(
            id = HELP_BOT_IS_TYPING_EVENT_ID,
            type = ChatEventType.isTypingMessage,
            body = "",
            author = DefaultUsers.SYSTEM_AUTHOR_API,
        )

    suspend fun saveTypingEvent() {
        chatEventRepository.saveEvent(
            event = createTypingEvent(),
            status = ChatEventStatus.LOCAL_ONLY,
        )
    }

    suspend fun updateTypingState(isTyping: Boolean) {
        if (isTyping) {
            // Skipping when already saved keeps repeated true updates from saving a duplicate.
            if (!chatEventRepository.isSavedLocally(HELP_BOT_IS_TYPING_EVENT_ID)) {
                saveTypingEvent()
            }
        } else {
            // Deletes whether or not the event exists.
            removeTypingEvent()
        }
    }

    suspend fun removeTypingEvent() {
        chatEventRepository.deleteEvent(HELP_BOT_IS_TYPING_EVENT_ID)
    }
}
