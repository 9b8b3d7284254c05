/*
 * Retrofit declaration of the support API's HTTP calls. The return style decides error handling. A
 * suspend call returning a model throws on a non-2xx status, and a suspend call returning Response
 * hands the status to the caller. A plain Call sends nothing until the caller executes or enqueues
 * it. Conversation calls, attachment upload, customer identify, push registration and the
 * identified chat token carry the AUTH header. Doc lookups, custom fields, downloads and the
 * anonymous token do not. Path values are URL-encoded by Retrofit, so an id containing a slash
 * stays one segment.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomFieldsApi
import com.melvinia.beacon.internal.domain.model.CustomerActionResponseApi
import com.melvinia.beacon.internal.domain.model.CustomerBody
import com.melvinia.beacon.internal.domain.model.TokenApi
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The support API's calls, relative to the SDK's base URL; config, suggestions and agents take a full URL. */
internal interface BeaconUiApiService {

    @GET
    suspend fun beacon(@Url url: String): BeaconConfigApi

    /**
     * Nothing is sent until execute or enqueue is called on the returned Call, which can also be
     * cancelled.
     */
    @GET
    fun suggestions(@Url url: String): Call<BeaconArticlesSuggestionsApi>

    @GET
    suspend fun agents(@Url url: String): BeaconAgentsApi

    @GET("{beaconId}/docs/search")
    fun search(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int,
    ): Call<ArticleSearchResponseApi>

    @GET("{beaconId}/docs/{articleId}")
    fun article(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Query("deviceId") deviceId: String,
    ): Call<ArticleDetailsApi>

    /**
     * Returns Response, so a failed status is read rather than thrown. The ResponseBody, when
     * present, must be closed by the caller to free the connection.
     */
    @POST("{beaconId}/docs/{articleId}/feedback")
    suspend fun articleFeedback(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Query("deviceId") deviceId: String,
        @Body body: ArticleFeedbackBodyApi,
    ): Response<ResponseBody>

    @GET("{beaconId}/custom-fields")
    suspend fun customFields(@Path("beaconId") beaconId: String): CustomFieldsApi

    @GET("{beaconId}/conversations")
    suspend fun conversations(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Query("page") page: Int,
    ): BeaconConversationsApi

    /**
     * Response lets a caller see a non-2xx status, such as a rejected AUTH value, without catching
     * an exception.
     */
    @GET("{beaconId}/conversations/count")
    suspend fun conversationsCount(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
    ): Response<BeaconConversationsCountApi>

    @POST("{beaconId}/conversations")
    suspend fun createConversation(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Body body: ConversationBody,
    ): Response<ResponseBody>

    @GET("{beaconId}/conversations/{id}")
    suspend fun conversation(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
    ): ConversationApi

    @GET("{beaconId}/conversations/{id}/threads")
    suspend fun conversationThreads(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
        @Query("page") page: Int,
    ): ConversationThreadsApi

    @PUT("{beaconId}/conversations/{id}/threads/{threadId}/read")
    suspend fun markConversationThreadAsRead(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
        @Path("threadId") threadId: String,
    ): Response<ResponseBody>

    @POST("{beaconId}/conversations/{id}/reply")
    suspend fun sendReply(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
        @Body body: ConversationReplyBody,
    ): Response<ResponseBody>

    @GET("{beaconId}/conversations/{id}/threads/{threadId}/attachment")
    suspend fun downloadThreadAttachment(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
        @Path("threadId") threadId: String,
    ): ResponseBody

    @POST("{beaconId}/conversations/{id}/subscribe")
    suspend fun subscribeToConversation(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("id") id: String,
        @Body body: SubscribePushRequestBodyApi,
    ): Response<ResponseBody>

    @Multipart
    @POST("{beaconId}/attachments")
    suspend fun uploadAttachment(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Part file: MultipartBody.Part,
    ): Response<ResponseBody>

    /**
     * Resolved against the base URL without a beaconId segment, and sent with no AUTH header.
     */
    @GET("attachments/{id}")
    suspend fun downloadAttachment(@Path("id") id: String): ResponseBody

    /**
     * Fetches whatever absolute URL the caller gives, such as an attachment's url field.
     */
    @GET
    suspend fun downloadFile(@Url url: String): ResponseBody

    /**
     * The response status says whether the customer was created, updated or left unchanged.
     */
    @POST("{beaconId}/customer")
    suspend fun identifyCustomer(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Body body: CustomerBody,
    ): CustomerActionResponseApi

    @POST("{beaconId}/push/{pushClientId}/{deviceId}")
    suspend fun registerPushToken(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Path("pushClientId") pushClientId: String,
        @Path("deviceId") deviceId: String,
        @Body body: RegisterPushTokenRequestBodyApi,
    ): Response<ResponseBody>

    /**
     * email goes in the query string, URL-encoded, alongside the device id.
     */
    @GET("{beaconId}/chat/token")
    suspend fun chatToken(
        @Header(AUTH) auth: String,
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String,
        @Query("email") email: String,
    ): TokenApi

    /**
     * Same token shape as chatToken, but with no AUTH header and no email.
     */
    @GET("{beaconId}/chat/token/anonymous")
    suspend fun anonymousChatToken(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String,
    ): TokenApi

    companion object {
        /**
         * Header name shared by every authenticated call. The value's format is set by the caller.
         */
        const val AUTH = "Authorization"
    }
}
