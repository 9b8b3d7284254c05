package app.chat.usecase

import app.chat.ChatState
import logging.Logger
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/**
 * Determines and applies the correct reason for when a user ends a chat.
 *
 * If the user is assigned to an agent, then it's considered an end chat.
 * If not, then it's an end chat unassigned.
 */
internal class UserEndsChatUseCase(val chatState: ChatState, val chatApiClient: ChatApiClient) {

    private val endReason: ChatState.ChatEndReason
        get() = when {
            chatState.isAssignedAgent() -> ChatState.ChatEndReason.USER_END_CHAT
            else -> ChatState.ChatEndReason.USER_END_CHAT_UNASSIGNED
        }

    suspend operator fun invoke() {
        // Set before the API call so the reason is recorded even when that call fails.
        chatState.setEndReason(endReason)

        try {
            chatApiClient.endChat()
        } catch (error: Throwable) {
            // Any Throwable, including cancellation, is logged and not rethrown.
            Logger.error("Ignoring error ending chat via API: ${error.message}")
        }
    }
}
