package usecase

import app.conversation.usecase.ConversationResult
import beacon.data.BeaconApi
import drafts.DraftsProvider

/** A conversation with its first page of threads, and whether a reply draft waits for it. */
class GetConversationUseCase(private val beaconApi: BeaconApi, private val draftsProvider: DraftsProvider) {

    suspend fun getConversation(id: String): ConversationResult = try {
        val conversation = beaconApi.getConversation(id)
        val threads = beaconApi.getConversationThreads(id, 1)
        val first = threads.items.first()
        ConversationResult.Success(
            conversation.copy(
                threads = threads.items,
                threadCount = threads.paging.count,
                firstThread = com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi(first.id, first.body, first.createdBy, first.createdAt),
            ),
            draftsProvider.draftFor(id).isNotEmpty()
        )
    } catch (e: Exception) {
        ConversationResult.Error(e)
    }
}
