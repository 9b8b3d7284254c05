package beacon.data

import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import java.io.IOException

/** BeaconApi over the support API client; the served config is kept in the datastore. */
internal class RemoteBeaconApi(
    private val client: BeaconApiClient,
    private val datastore: BeaconDatastore,
) : BeaconApi {

    override suspend fun getArticles() = client.getSuggestions()

    override suspend fun getArticleDetails(articleId: String) = client.getArticleById(articleId)

    override suspend fun searchArticles(query: String, page: Int) = client.searchForArticles(query, page)

    override suspend fun sendArticleVote(articleId: String, vote: String) =
        client.articleFeedback(articleId, ArticleFeedbackBodyApi(helpful = vote == VOTE_HELPFUL))

    override suspend fun submitArticleFeedback(articleId: String, articleFeedbackBodyApi: ArticleFeedbackBodyApi) =
        client.articleFeedback(articleId, articleFeedbackBodyApi)

    override suspend fun getBeaconAgents() = client.getAgents()

    override suspend fun getConversations(page: Int) = client.getConversations(page)

    override suspend fun getConversation(conversationId: String) = client.getConversation(conversationId)

    override suspend fun getCustomFields() = client.getCustomFields()

    override suspend fun getConversationThreads(conversationId: String, page: Int) =
        client.getConversationThreads(conversationId, page)

    override suspend fun getUnreadCount() = client.getConversationsCount()

    /**
     * CACHE answers from a stored valid config when there is one; REMOTE_ONLY always asks the
     * server; DEFAULT asks the server and falls back to a stored valid config when it can't be reached.
     */
    override suspend fun getBeaconConfig(cacheMode: CacheMode): BeaconConfigApi {
        val cached = datastore.getConfig()
        if (cacheMode == CacheMode.CACHE && cached.isValid()) return cached
        return try {
            client.getBeaconConfig().also { datastore.saveConfig(it) }
        } catch (e: IOException) {
            if (cacheMode == CacheMode.DEFAULT && cached.isValid()) cached else throw e
        }
    }

    companion object {
        const val VOTE_HELPFUL = "helpful"
    }
}
