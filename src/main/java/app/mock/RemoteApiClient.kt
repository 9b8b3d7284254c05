/*
 * Wraps a remote support service behind the client interface: each method reads the beacon id (and
 * often the device id) from the datastore, calls the matching service method and turns the HTTP
 * outcome into a return value or an HttpException. Failures surface in three ways: Result-based
 * calls branch on Ok, Error and Exception; raw Response calls check isSuccessful themselves; and
 * the rest return the service's parsed body directly, so any failure propagates from the service
 * unchanged. Cookies from the response are persisted only after a successful article fetch or
 * search. A few endpoints are reached through full URLs built from the configured base URL.
 */
package app.mock

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.data.remote.BeaconUiApiService
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomerBody
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.model.BeaconUser

import cookies.CookiePersister

import app.attachment.AttachmentHelper

import app.model.Attachment
import app.model.MessageDraft

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

import java.io.FileNotFoundException

/**
 * Implements BeaconApiClient over BeaconUiApiService. Every request is scoped by the beacon id from
 * the datastore. The auth header is rebuilt on each call, so changes in the datastore apply to the
 * next request.
 */
internal class RemoteApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookie: CookiePersister,
    private val attachmentHelper: AttachmentHelper,
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter,

) : BeaconApiClient {

    /**
     * The paths are getters, so BeaconApiSettings.configUrl is read again on every access. Each
     * holds one %s that callers fill with the beacon id via format; with configUrl "base" and
     * beacon id "b1", suggestionsPath.format gives "baseb1/docs/suggestions".
     */
    companion object {
        private val suggestionsPath get() = buildUrl { "%s/docs/suggestions" }
        private val agentsPath get() = buildUrl { "%s/agents" }
        private val configPath get() = buildUrl { "%s" }

        /**
         * The lambda runs at once, and its text is appended directly to the base URL with no
         * separator added.
         */
        private fun buildUrl(path: () -> String): String {
            return BeaconApiSettings.configUrl + path()
        }
    }

    override suspend fun getSuggestions(): List<ArticleApi> {
        val url = suggestionsPath.format(
            datastore.beaconId(),
        )

        // getOrThrow throws for an HTTP error or a transport failure. Otherwise each raw
        // suggestion item is mapped through the converter, keeping the server's order.
        return uiApiService.suggestions(url).awaitResult().getOrThrow().items.map { suggestion ->
            articlesSuggestionConverter.map(suggestion)
        }
    }

    /**
     * Result.Error is a non-2xx reply and Result.Exception is a network or parsing failure; both
     * are rethrown so callers see one failure path.
     */
    override suspend fun getArticleById(articleId: String): ArticleDetailsApi {
        return when (
            val articleResult =
                uiApiService.article(datastore.beaconId(), articleId, datastore.deviceId()).awaitResult()
        ) {
            is Result.Ok -> {
                // Cookies are taken from the response before the body is returned, so the next
                // request can reuse them; failed calls persist nothing.
                cookie.saveCookies(articleResult.response)
                articleResult.value
            }
            is Result.Error -> throw articleResult.exception
            is Result.Exception -> throw articleResult.exception
        }
    }

    override suspend fun searchForArticles(term: String, maxResults: Int): ArticleSearchResponseApi {
        // Same branching as getArticleById; term and maxResults go to the service unchanged.
        return when (val result = uiApiService.search(datastore.beaconId(), term, maxResults).awaitResult()) {
            is Result.Ok -> {
                cookie.saveCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun markConversationThreadAsRead(externalId: String, threadId: String) {
        val response = uiApiService.markConversationThreadAsRead(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
            threadId,
        )

        // Any non-2xx status becomes an HttpException carrying the response, so callers can read
        // its code.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun articleFeedback(articleId: String, feedbackBodyApi: ArticleFeedbackBodyApi) {
        val response = uiApiService.articleFeedback(
            datastore.beaconId(),
            articleId,
            datastore.deviceId(),
            feedbackBodyApi,
        )

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getBeaconConfig(): BeaconConfigApi {
        val url = configPath.format(
            datastore.beaconId(),
        )

        // The service returns the parsed config directly, so an HTTP failure is thrown from inside
        // this call.
        return uiApiService.beacon(url)
    }

    override suspend fun getConversations(offset: Int): BeaconConversationsApi {
        return uiApiService.conversations(
            buildAuthHeader(),
            datastore.beaconId(),
            offset,
        )
    }

    override suspend fun subscribeToConversation(externalId: String): Boolean {
        val response = uiApiService.subscribeToConversation(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
            SubscribePushRequestBodyApi(datastore.deviceId()),
        )

        // Success gives true, a 404 gives false, and any other failure throws from isNotFound. For
        // example, 404 returns false while 500 throws.
        return if (!response.isSuccessful) response.isNotFound() else true
    }

    override suspend fun getCustomFields(): List<CustomField> {
        return uiApiService.customFields(datastore.beaconId()).items
    }

    override suspend fun getConversationThreads(externalId: String, offset: Int): ConversationThreadsApi {
        return uiApiService.conversationThreads(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
            offset,
        )
    }

    override suspend fun getConversationsCount(): Int {
        val result = uiApiService.conversationsCount(
            buildAuthHeader(),
            datastore.beaconId(),
        )

        // Worked cases: 200 with a null body gives 0, 404 gives 0, and 401 throws HttpException.
        return when {
            result.isSuccessful -> {
                result.body()?.count ?: 0
            }
            result.code() == 404 -> {
                0
            }
            else -> {
                throw HttpException(result)
            }
        }
    }

    override suspend fun identifyCustomer(beaconUser: BeaconUser): CustomerStatus {
        // The user's email is not part of this body; the server gets it from the auth header. The
        // CustomerBody arguments are positional, so their order must match its constructor.
        val customerActionResponseApi = uiApiService.identifyCustomer(
            buildAuthHeader(),
            datastore.beaconId(),
            CustomerBody(
                beaconUser.name,
                beaconUser.company,
                beaconUser.jobTitle,
                beaconUser.avatar,
                beaconUser.attributes,
            ),
        )

        return customerActionResponseApi.status
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val url = agentsPath.format(
            datastore.beaconId(),
        )

        return uiApiService.agents(url).items
    }

    override suspend fun sendReply(externalId: String, body: String, attachmentIds: List<String>) {
        val response = uiApiService.sendReply(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
            ConversationReplyBody(body, attachmentIds),
        )

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getChatToken(userEmail: String): String {
        // Both the device id and the given email are sent, alongside the auth header that may
        // carry a different email from the datastore.
        return uiApiService.chatToken(
            buildAuthHeader(),
            datastore.beaconId(),
            datastore.deviceId(),
            userEmail,
        ).token
    }

    override suspend fun createConversation(
        draft: MessageDraft,
        customFields: List<CustomFieldValue>,
        timeline: List<TimelineEvent>,
        contextInfo: Map<String, String>,
    ): String {
        // Timeline events are converted to their API form here. Attachment ids come from the
        // draft, so attachments must already be uploaded.
        val body = ConversationBody(
            draft.message,
            draft.email,
            draft.name,
            draft.subject,
            customFields,
            draft.attachmentIds(),
            TimelineEvent.convertTimelineEventListForApi(timeline),
            contextInfo,
        )

        val response = uiApiService.createConversation(
            buildAuthHeader(),
            datastore.beaconId(),
            body,
        )

        // The new conversation id is read from the Resource-ID header. A 2xx reply without that
        // header still throws HttpException, so callers never get null.
        return if (response.isSuccessful) {
            response.headers()["Resource-ID"]
        } else {
            null
        } ?: throw HttpException(response)
    }

    override suspend fun getConversation(externalId: String): ConversationApi {
        return uiApiService.conversation(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
        )
    }

    /**
     * Declared so Java callers see the checked exception. The multipart part is built from the
     * attachment's original URI and file name under the form field "file".
     */
    @Throws(FileNotFoundException::class)
    override suspend fun uploadAttachment(attachment: Attachment): String {
        val response = uiApiService.uploadAttachment(
            buildAuthHeader(),
            datastore.beaconId(),
            attachmentHelper.createMultipartPart(attachment.getOriginalUriAsUri(), attachment.getFileName(), "file"),
        )

        return if (response.isSuccessful) {
            // OkHttp header lookup ignores case, so this "Resource-Id" lookup matches the same
            // header as in createConversation.
            response.headers()["Resource-Id"]
        } else {
            null
        } ?: throw HttpException(response)
    }

    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        // No auth header is sent here, unlike downloadThreadAttachment. The caller owns the
        // returned ResponseBody and must close it.
        return uiApiService.downloadAttachment(attachmentId)
    }

    override suspend fun downloadFile(url: String): ResponseBody = uiApiService.downloadFile(url)

    override suspend fun getAnonymousChatToken(): String {
        // Only the beacon and device ids identify the request; no auth header is built.
        return uiApiService.anonymousChatToken(datastore.beaconId(), datastore.deviceId()).token
    }

    override suspend fun downloadThreadAttachment(externalId: String, threadId: String): ResponseBody {
        // This download carries the auth header, so access depends on the current email and
        // signature or device id.
        return uiApiService.downloadThreadAttachment(
            buildAuthHeader(),
            datastore.beaconId(),
            externalId,
            threadId,
        )
    }

    override suspend fun registerPushToken(deviceToken: String): Boolean {
        // Adds the push client id from the datastore to the path values. The result follows the
        // same true, false or throw rule as subscribeToConversation.
        val response = uiApiService.registerPushToken(
            buildAuthHeader(),
            datastore.beaconId(),
            datastore.pushClientId(),
            datastore.deviceId(),
            RegisterPushTokenRequestBodyApi(deviceToken),
        )

        return if (!response.isSuccessful) response.isNotFound() else true
    }

    // Signed users authenticate with their signature, everyone else with the device id.
    fun buildAuthHeader(): String {
        // Both are vals assigned once in each branch, so the compiler checks that every path sets
        // them.
        val key: String
        val value: String

        val email = datastore.email()

        val signature = datastore.signature()

        // The signature is used only when the auth type is not basic and the signature is
        // non-empty. With an empty signature, email "e" and device id "d1", the result is "Beacon
        // Email=e,DeviceId=d1".
        if (datastore.authType() == BeaconAuthType.basic || signature.isEmpty()) {
            key = "DeviceId"
            value = datastore.deviceId()
        } else {
            key = "Signature"
            value = signature
        }

        // The email is always included, whichever credential follows it.
        return "Beacon Email=$email,$key=$value"
    }

    // Returns false for a 404 response and throws for any other failed response.
    fun Response<ResponseBody>.isNotFound(): Boolean {
        // Meant for responses already known to have failed: calling it on a 200 would also throw,
        // because only 404 is let through.
        if (this.code() != 404) {
            throw HttpException(this)
        }
        return false
    }
}
