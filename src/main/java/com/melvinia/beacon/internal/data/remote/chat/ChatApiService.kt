/*
 * Declares the chat backend's HTTP endpoints as a Retrofit interface, and the factory that builds
 * it on a given OkHttpClient with JSON mapped by the shared Moshi instance. Each chat call takes
 * the Authorization header value as a plain string and the chat id as a path segment. All of them
 * are suspend functions that return a Response, except pusherAuth. Callers must check the Response
 * for success themselves, because Retrofit does not throw on HTTP error codes for Response return
 * types.
 */
package com.melvinia.beacon.internal.data.remote.chat

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import json.JsonMapper
import retrofit2.Call
import retrofit2.Response
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ChatApiService {

    /**
     * A PUT on a caller-chosen id; the path's chatId is filled from the beaconId parameter.
     */
    @PUT("v1/chats/{chatId}")
    suspend fun startChat(
        @Header("Authorization") contentDomain: String,
        @Path("chatId") beaconId: String,
        @Body startChatBody: StartChatRequestBodyApi
    ): Response<ChatEnvelopeApi>

    /**
     * The message id is chosen by the caller and passed as eventId.
     */
    @PUT("v1/chats/{chatId}/messages/{messageId}")
    suspend fun addMessage(
        @Header("Authorization") contentDomain: String,
        @Path("chatId") chatId: String,
        @Path("messageId") eventId: String,
        @Body addMessageBody: AddMessageRequestBodyApi
    ): Response<ChatEnvelopeApi>

    @GET("v1/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String
    ): Response<ChatEnvelopeApi>

    @POST("v1/chats/{chatId}/attachments")
    @Multipart
    suspend fun addAttachments(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String,
        @Part newAttachment: MultipartBody.Part
    ): Response<ChatEventApi>

    /**
     * page is sent as the "page" query parameter; the chat events are fetched one page per call.
     */
    @GET("v1/chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String,
        @Query("page")
        page: Int
    ): Response<ChatEventsResponseApi>

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String,
        @Path("eventId")
        eventId: String
    ): Response<ChatEventApi>

    @PUT("v1/chats/{chatId}/beacon-closed")
    suspend fun sendBeaconClosedEvent(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String
    ): Response<UserApi>

    @GET("v1/chats/{chatId}/events/count")
    suspend fun getCount(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String
    ): Response<ChatCountResponseApi>

    @POST("v1/chats/{chatId}/rating")
    suspend fun rateChat(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String,
        @Body rating: ChatRatingRequestBodyApi
    ): Response<Unit>

    @PUT("v1/chats/{chatId}/leave")
    suspend fun endChat(
        @Header("Authorization")
        contentDomain: String,
        @Path("chatId")
        chatId: String
    ): Response<ChatEnvelopeApi>

    /**
     * This is the only blocking-style method: it returns a Call, which the caller must execute or
     * enqueue. The body is sent as a raw RequestBody, not through Moshi.
     */
    @POST("v1/pusher/auth")
    fun pusherAuth(
        @Header("Authorization")
        authToken: String,
        @Body body: RequestBody
    ): Call<Map<String, RealtimeChannelApi>>

    /**
     * No Authorization header is sent here; contentDomain fills the beaconId path segment, and a
     * null visitorId leaves the deviceId query parameter out.
     */
    @GET("v2/beacon/{beaconId}/agents")
    suspend fun availableAgents(
        @Path("beaconId")
        contentDomain: String,
        @Query("deviceId")
        visitorId: String?
    ): Response<AgentsApi>

    companion object ChatApiFactory {

        // The relative "v1/…" and "v2/…" paths resolve against ChatHosts.chatApiBaseUrl, which
        // Retrofit requires to end in a slash.
        fun createService(okHttpClient: OkHttpClient): ChatApiService {
            val retrofit =
                Retrofit.Builder()
                    .baseUrl(ChatHosts.chatApiBaseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(MoshiConverterFactory.create(JsonMapper.moshi))
                    .build()

            return retrofit.create(ChatApiService::class.java)
        }
    }
}
