package app.conversation.usecase

import beacon.data.BeaconApi

class MarkConversationThreadAsReadUseCase(private val repository: BeaconApi) {

    /**
     * Any Exception from the repository call is returned as an Error state rather than thrown.
     */
    suspend fun markThreadAsRead(conversationId: String, threadId: String): ConversationListState {
        return try {
            repository.sendArticleVote(conversationId, threadId)
            ConversationListState.Loading
        } catch (e: Exception) {
            ConversationListState.Error(e)
        }
    }
}
