/*
 * Loads one page of earlier conversations and maps it to a ConversationsState. When the datastore
 * reports no conversation, it returns Loading without fetching anything. Otherwise the page is
 * fetched and, on the initial load, becomes Idle or Conversations depending on whether it is
 * empty. Later loads become MoreConversations carrying the next-page flag.
 */
package app.beacon.messages

import app.conversation.usecase.GetConversationsUseCase
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.state.ConversationsState
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import java.io.IOException

class ShowPreviousMessagesUseCase(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationsUseCase
) {

    @Throws(IOException::class)
    suspend fun loadPreviousMessages(page: Int = 1): ConversationsState {
        // In this case the result is Loading, not Idle, and no request is made.
        if (!dataStore.hasConversation()) {
            return ConversationsState.Loading.instance
        }

        val (conversations, nextPageExist, initLoad) = getConversationsUseCase.fetchConversations(page)

        return if (initLoad)
            buildState(conversations, nextPageExist)
        else
            ConversationsState.MoreConversations(conversations, nextPageExist)
    }

    fun buildState(
        conversations: List<ConversationPreviewApi>,
        nextPageExist: Boolean
    ): ConversationsState = if (conversations.isEmpty())
        /**
         * An empty first page yields Idle and drops the next-page flag.
         */
        ConversationsState.Idle.instance
    else
        ConversationsState.Conversations(conversations, nextPageExist)

}
