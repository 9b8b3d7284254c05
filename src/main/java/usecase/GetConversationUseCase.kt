package usecase

import app.conversation.usecase.ConversationResult
import beacon.data.BeaconApi
import drafts.DraftsProvider

/** A conversation with its first page of threads, and whether a reply draft waits for it. */
class GetConversationUseCase(private val beaconApi: BeaconApi, private val draftsProvider: DraftsProvider) {

    suspend fun getConversation(id: String): ConversationResult = try {
        val conversation = beaconApi.getConversation(id)
        val threads = beaconApi.getConversationThreads(id, 1)
        ConversationResult.Success(
            conversation.copy(threads = threads.items, threadCount = threads.paging.count),
            draftsProvider.draftFor(id).isNotEmpty()
        )
    } catch (e: Exception) {
        ConversationResult.Error(e)
    }
}
