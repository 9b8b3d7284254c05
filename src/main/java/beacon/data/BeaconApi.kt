/*
 * Declares the suspend calls the support screens make to the support API. RemoteBeaconApi
 * implements each one by forwarding it to the API client. Only getBeaconConfig also reads and
 * writes the datastore.
 */
package beacon.data

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField

import java.io.IOException

/**
 * Remote calls for articles, conversations, agents, custom fields, unread count and configuration.
 * Every method declares IOException, so each call site must handle a failed request.
 */
interface BeaconApi {
    @Throws(IOException::class)
    suspend fun getArticles(): List<ArticleApi>

    @Throws(IOException::class)
    suspend fun getArticleDetails(articleId: String): ArticleDetailsApi

    @Throws(IOException::class)
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi

    /**
     * RemoteBeaconApi treats only the exact string "helpful" as helpful: that vote sends
     * helpful=true, and any other vote, such as "unhelpful", sends false.
     */
    @Throws(IOException::class)
    suspend fun sendArticleVote(articleId: String, vote: String)

    /**
     * Uses the same client call as sendArticleVote, but passes the caller's body unchanged.
     */
    @Throws(IOException::class)
    suspend fun submitArticleFeedback(articleId: String, articleFeedbackBodyApi: ArticleFeedbackBodyApi)

    @Throws(IOException::class)
    suspend fun getBeaconAgents(): List<BeaconAgent>

    @Throws(IOException::class)
    suspend fun getConversations(page: Int): BeaconConversationsApi

    @Throws(IOException::class)
    suspend fun getConversation(conversationId: String): ConversationApi

    @Throws(IOException::class)
    suspend fun getCustomFields(): List<CustomField>

    @Throws(IOException::class)
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi

    @Throws(IOException::class)
    suspend fun getUnreadCount(): Int

    /**
     * A config fetched from the server is saved to the datastore before it is returned. A stored
     * config with an empty id counts as none.
     */
    @Throws(IOException::class)
    suspend fun getBeaconConfig(cacheMode: CacheMode): BeaconConfigApi
}
