/*
 * Declares the suspending calls to the support API: help articles and article feedback, the
 * config, custom fields and agents, conversations with their threads, replies and attachments, the
 * customer's identity, chat tokens, and push registration. Every call is a suspend function, so it
 * must be called from a coroutine. Results come back as the SDK's API models or plain values, and
 * the downloads come back as an OkHttp ResponseBody.
 */
package app.mock

import app.model.Attachment
import app.model.MessageDraft
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.model.BeaconUser
import okhttp3.ResponseBody

/** The support API as the SDK's use cases call it; RemoteApiClient is the implementation. */
interface BeaconApiClient {
    suspend fun getSuggestions(): List<ArticleApi>
    suspend fun getArticleById(articleId: String): ArticleDetailsApi
    suspend fun searchForArticles(term: String, maxResults: Int): ArticleSearchResponseApi
    suspend fun markConversationThreadAsRead(externalId: String, threadId: String)
    suspend fun articleFeedback(articleId: String, feedbackBodyApi: ArticleFeedbackBodyApi)
    suspend fun getBeaconConfig(): BeaconConfigApi
    suspend fun getConversations(offset: Int): BeaconConversationsApi
    /**
     * PushTokenRegistry remembers a conversation only when this returns true, and its
     * refreshRegistration calls this again with that same id.
     */
    suspend fun subscribeToConversation(externalId: String): Boolean
    suspend fun getCustomFields(): List<CustomField>
    suspend fun getConversationThreads(externalId: String, offset: Int): ConversationThreadsApi
    suspend fun getConversationsCount(): Int
    suspend fun identifyCustomer(beaconUser: BeaconUser): CustomerStatus
    suspend fun getAgents(): List<BeaconAgent>
    suspend fun sendReply(externalId: String, body: String, attachmentIds: List<String>)
    suspend fun getChatToken(userEmail: String): String
    /**
     * The draft passes along the attachment ids stored through setAttachmentIds, so any files have
     * to be uploaded before this call is made.
     */
    suspend fun createConversation(
        draft: MessageDraft,
        customFields: List<CustomFieldValue>,
        timeline: List<TimelineEvent>,
        contextInfo: Map<String, String>,
    ): String
    suspend fun getConversation(externalId: String): ConversationApi
    suspend fun uploadAttachment(attachment: Attachment): String
    /**
     * Each of the three downloads returns an open ResponseBody; the caller reads its stream and
     * has to close it.
     */
    suspend fun downloadAttachment(attachmentId: String): ResponseBody

    suspend fun downloadFile(url: String): ResponseBody
    suspend fun getAnonymousChatToken(): String
    suspend fun downloadThreadAttachment(externalId: String, threadId: String): ResponseBody
    /**
     * Returns a Boolean success flag, like subscribeToConversation.
     */
    suspend fun registerPushToken(deviceToken: String): Boolean
}
