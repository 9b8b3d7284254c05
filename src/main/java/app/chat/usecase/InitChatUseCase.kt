/*
 * Delegates chat initialisation to a cache-based or a remote use case, both invoked as functions,
 * and returns their InitChatResult: agents to choose from, a started chat, or a finished chat with
 * its reason.
 */
package app.chat.usecase

import app.chat.ChatState
import app.chat3.AuthorUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent

internal class InitChatUseCase(
    private val initChatFromCache: InitChatFromCacheUseCase,
    private val initChatFromRemote: InitChatFromRemoteUseCase,
) {

    /**
     * Neither call is wrapped in a try, so failures from either path reach the caller.
     */
    suspend fun execute(fromCache: Boolean): InitChatResult {
        return if (fromCache) {
            initChatFromCache()
        } else {
            initChatFromRemote()
        }
    }

    sealed class InitChatResult {
        data class Initial(val agents: List<BeaconAgent>) : InitChatResult()
        data class Started(
            val attachmentsEnabled: Boolean,
            val assignedAgent: AuthorUi,
        ) : InitChatResult()

        data class Finished(val reason: ChatState.ChatEndReason) : InitChatResult()
    }
}
