/*
 * Fetches one page of a conversation's threads and wraps it in Success with that page's hasMore
 * flag. Any Exception from the call becomes Error instead of propagating.
 */
package usecase

import app.conversation.usecase.ThreadsResult
import beacon.data.BeaconApi

/** A further page of a conversation's threads. */
class GetConversationThreadsUseCase(private val beaconApi: BeaconApi) {

    suspend fun getConversationThreads(id: String, page: Int): ThreadsResult = try {
        val threads = beaconApi.getConversationThreads(id, page)
        ThreadsResult.Success(threads, threads.paging.hasMore)
    } catch (e: Exception) {
        ThreadsResult.Error(e)
    }
}
