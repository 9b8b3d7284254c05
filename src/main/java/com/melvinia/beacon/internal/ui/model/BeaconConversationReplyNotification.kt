package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.domain.model.BeaconNotification

/**
 * A push telling of an agent's reply to one of the customer's conversations. Its keys follow the
 * chat pushes' (twi_title, twi_body, agentDisplayName); conversationId and twi_body are required.
 */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String,
    val agentName: String?
) : BeaconNotification {
    companion object {
        const val ACTION = "BEACON_CONVERSATION_REPLY"

        fun parse(data: Map<String, String>) = BeaconConversationReplyNotification(
            data.getValue("conversationId"), data["twi_title"], data.getValue("twi_body"), data["agentDisplayName"]
        )
    }
}
