/*
 * Fetches one page of conversations, keeps only previews whose threadCount is above zero, and
 * returns them with the paging hasMore flag and whether this was page 1.
 */
package app.conversation.usecase

import beacon.data.BeaconApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

class GetConversationsUseCase(private val repository: BeaconApi) {

    suspend fun fetchConversations(page: Int): ConversationsResult {
        with(repository.getConversations(page)) {
            return ConversationsResult(
                keepConversationsWithThreads(items),
                paging.hasMore,
                page == 1
            )
        }
    }

    fun keepConversationsWithThreads(items: List<ConversationPreviewApi>): MutableList<ConversationPreviewApi> {
        return mutableListOf<ConversationPreviewApi>().also { list ->
            items.forEach {
                // Previews with zero threads are dropped, so a page can come back empty while
                // hasMore is still true.
                if (it.threadCount > 0) {
                    list.add(it)
                }
            }
        }
    }
}
