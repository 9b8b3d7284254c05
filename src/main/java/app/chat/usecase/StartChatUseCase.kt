/*
 * Marks a chat as started with the given agent. It records the agent in chatRepository, saves a
 * localized "connected" line naming them, then sets the user on chatState.
 */
package app.chat.usecase

import app.attachment.LocalizedStrings
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import app.chat.ChatState

internal class StartChatUseCase(
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val stringResolver: LocalizedStrings,
    private val saveLineItemUseCase: SaveLineItemUseCase
) {

    suspend operator fun invoke(user: UserApi, createdAt: String? = null) {
        chatRepository.updateAssignedAgent(user)

        val connectedMessage = stringResolver.getChatConnectedText(
            user.displayName ?: stringResolver.getChatAgentNameIfMissing()
        )

        // createdAt is passed through unchanged and stays null when the caller gives none.
        saveLineItemUseCase(connectedMessage, createdAt)
        chatState.setUser(user)
    }
}
