/*
 * Picks the opening chat result from cached data only. It returns a Started result, carrying the
 * attachment setting and the mapped agent, only when all of these hold: a cached chat exists, the
 * chat state marks it in progress, the chat has not ended and a valid agent is assigned. Every
 * other path falls back to an Initial result listing the agents fetched from the beacon API.
 */
package app.chat.usecase

import app.chat.ChatEventMapper
import app.chat.ChatRepository
import app.chat.ChatState
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import beacon.data.BeaconApi
import beacon.data.CacheMode

internal class InitChatFromCacheUseCase(
    private val dataStore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    private val beaconRepository: BeaconApi
) {
    suspend operator fun invoke(): InitChatUseCase.InitChatResult {
        // A missing cached chat skips every state check.
        val chatEnvelope = chatRepository.getChat(CacheMode.CACHE) ?: return getInitial()

        return if (chatState.isChatInProgress() && chatEnvelope.isEnded.not()) {
            loadChatFieldFromCache(chatEnvelope.agentId)
        } else {
            getInitial()
        }
    }

    suspend fun loadChatFieldFromCache(agentId: Long?): InitChatUseCase.InitChatResult {
        val agent = chatRepository.getAssignedAgent()
        return if (chatState.hasAssignedAgent() && agent != null && agentId.isAgentIdValid()) {
            InitChatUseCase.InitChatResult.Started(
                dataStore.getConfig().allowAttachments,
                mapper.mapAgent(agent)
            )
        } else {
            getInitial()
        }
    }

    fun Long?.isAgentIdValid(): Boolean {
        // Rejects null, zero, negatives and 1, so an id of 1 falls back to Initial while 2 passes.
        return this != null && this > 1
    }

    suspend fun getInitial(): InitChatUseCase.InitChatResult.Initial {
        val availableAgents = beaconRepository.getBeaconAgents()
        return InitChatUseCase.InitChatResult.Initial(availableAgents)
    }
}
