/*
 * Marks one thread of a conversation as read and maps the outcome to a list state: Loading when
 * the call returns, Error carrying the exception when it throws.
 */
package app.conversation.usecase

import app.mock.BeaconApiClient

class MarkConversationThreadAsReadUseCase(private val repository: BeaconApiClient) {

    suspend fun markThreadAsRead(conversationId: String, threadId: String): ConversationListState {
        return try {
            repository.markConversationThreadAsRead(conversationId, threadId)
            ConversationListState.Loading.INSTANCE
        } catch (e: Exception) {
            ConversationListState.Error(e)
        }
    }
}
