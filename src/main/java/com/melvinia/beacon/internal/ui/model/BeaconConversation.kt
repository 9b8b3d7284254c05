/*
 * Conversation with a required first thread preview, an optional last one, its agents and all
 * threads.
 */
package com.melvinia.beacon.internal.ui.model

data class BeaconConversation(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview,
    val lastThread: BeaconConversationThreadPreview?,
    val agents: List<BeaconConversationParticipant>,
    val threads: List<BeaconConversationThread>
)
