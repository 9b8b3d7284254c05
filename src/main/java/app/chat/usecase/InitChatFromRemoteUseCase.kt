/*
 * Builds the chat start result from the server. When no chat is in progress, invoke starts over by
 * clearing stored events and resetting state. Otherwise it reads the assigned agent, fetches the
 * chat remotely, and ends the chat as stale if the fetch fails or the chat has ended. If neither
 * happens, it resumes the chat. Resuming starts the event synchronizer and returns Initial when no
 * agent is assigned, or Started with the attachment setting and mapped agent.
 */
package app.chat.usecase

import app.chat.ChatEventMapper
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.chat.ChatState
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import beacon.data.BeaconApi
import beacon.data.CacheMode
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler

internal class InitChatFromRemoteUseCase(
    private val dataStore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val mapper: ChatEventMapper,
    private val startChatUseCase: StartChatUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconRepository: BeaconApi
) {

    /**
     * Starts a fresh chat: clears the stored events, resets the chat state
     * and loads the available agents.
     */
    suspend fun initChat(): InitChatUseCase.InitChatResult {
        eventRepository.clearAll()
        chatState.reset()
        return chatInitiatedResult()
    }

    suspend fun resumeChat(agent: UserDB?): InitChatUseCase.InitChatResult {
        val assignedAgent = chatRepository.getAssignedAgent()
        // The synchronizer starts before the assignment check, so it runs even when the result is
        // Initial.
        chatEventSynchronizerService.start()

        if (assignedAgent == null) {
            // not assigned, agent wasn't assigned yet
            return chatInitiatedResult()
        }

        // The agent argument comes from the read in invoke made before the remote refresh. If it
        // is null while this second read found an agent, the mapped event goes to the start-chat
        // use case once. A null mapping skips that call, but Started is still returned.
        if (agent == null) {
            // assigned, but the agent data wasn't fetched yet
            val event = mapper.toUserApi(assignedAgent, false)
            if (event != null) {
                startChatUseCase(event)
            }
        }
        return InitChatUseCase.InitChatResult.Started(
            dataStore.getConfig().allowAttachments,
            mapper.mapAgent(assignedAgent)
        )
    }

    suspend fun refreshChat(): ChatEnvelopeDB? {
        return try {
            chatRepository.getChat(CacheMode.REMOTE_ONLY)
        } catch (throwable: Throwable) {
            chatErrorHandler.handleError(throwable)
            null
        }
    }

    fun staleUserActivityResult(): InitChatUseCase.InitChatResult.Finished {
        chatState.endChat()
        return InitChatUseCase.InitChatResult.Finished(ChatState.ChatEndReason.STALE_USER_ACTIVITY)
    }

    suspend fun chatInitiatedResult(): InitChatUseCase.InitChatResult {
        val availableAgents = beaconRepository.getBeaconAgents()
        return InitChatUseCase.InitChatResult.Initial(availableAgents)
    }

    suspend operator fun invoke(): InitChatUseCase.InitChatResult {
        if (chatState.isChatInProgress().not()) return initChat()

        // This read happens before refreshChat, so resumeChat can compare it with its own later
        // read.
        val agent = chatRepository.getAssignedAgent()
        val chatEnvelope = refreshChat()

        return if (chatEnvelope == null || chatEnvelope.isEnded) {
            staleUserActivityResult()
        } else {
            resumeChat(agent)
        }
    }
}
