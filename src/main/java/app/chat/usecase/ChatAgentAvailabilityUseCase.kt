/*
 * Reports whether an agent chat can be offered: chat must be enabled in the datastore and the
 * agent fetch must return a non-empty list.
 */
package app.chat.usecase

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

internal class ChatAgentAvailabilityUseCase(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatApiClient,
) {
    /**
     * The && short-circuits, so the API is skipped when chat is disabled; any thrown failure folds
     * into false.
     */
    suspend fun checkAgentAvailable(): Boolean =
        datastore.isChatEnabled() &&
                runCatching { chatApiClient.getAvailableAgents() }
                    .fold(
                        onSuccess = { agents -> agents.isNotEmpty() },
                        onFailure = { false },
                    )
}
