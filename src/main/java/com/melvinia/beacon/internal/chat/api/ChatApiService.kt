package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.AgentsApi
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventsResponseApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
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

/**
 * Retrofit interface for the chat endpoints. Every call except availableAgents sends an
 * Authorization header supplied by the caller.
 */
internal interface ChatApiService {

    /**
     * The caller supplies chatId, so repeating this PUT targets the same chat resource instead of
     * creating a new one.
     */
    @PUT("v1/chats/{chatId}")
    suspend fun startChat(
        @Header("Authorization") authorization: String,
        @Path("chatId") chatId: String,
        @Body body: StartChatBody
    ): ChatEnvelopeApi

    /**
     * The caller supplies messageId as well, so a resent message lands on the same path.
     */
    @PUT("v1/chats/{chatId}/messages/{messageId}")
    suspend fun addMessage(
        @Header("Authorization") authorization: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: AddMessageBody
    ): ChatEnvelopeApi

    @GET("v1/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String
    ): ChatEnvelopeApi

    @POST("v1/chats/{chatId}/attachments")
    @Multipart
    suspend fun addAttachments(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String,
        @Part attachment: MultipartBody.Part
    ): ChatEventApi

    /**
     * Events come back one page at a time; the caller picks the page number.
     */
    @GET("v1/chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String,
        @Query("page")
        page: Int
    ): ChatEventsResponseApi

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String,
        @Path("eventId")
        eventId: String
    ): ChatEventApi

    @PUT("v1/chats/{chatId}/beacon-closed")
    suspend fun sendBeaconClosedEvent(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String
    ): UserApi

    @GET("v1/chats/{chatId}/events/count")
    suspend fun getCount(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String
    ): ChatCountResponse

    @PUT("v1/chats/{chatId}/leave")
    suspend fun endChat(
        @Header("Authorization")
        authorization: String,
        @Path("chatId")
        chatId: String
    ): ChatEnvelopeApi

    /**
     * The response maps each key to its realtime channel data.
     */
    @POST("v1/pusher/auth")
    suspend fun pusherAuth(
        @Header("Authorization")
        authorization: String,
        @Body body: RequestBody
    ): Map<String, RealtimeChannelApi>

    /**
     * This call sends no Authorization header. When deviceId is null, Retrofit leaves the query
     * parameter out.
     */
    @GET("v2/beacon/{beaconId}/agents")
    suspend fun availableAgents(
        @Path("beaconId")
        beaconId: String,
        @Query("deviceId")
        deviceId: String?
    ): AgentsApi

    companion object ChatApiFactory {

        fun createService(okHttpClient: OkHttpClient): ChatApiService {
            // The base URL ends with "/" so the relative "v1/..." and "v2/..." paths resolve under
            // it.
            val retrofit =
                Retrofit.Builder()
                    .baseUrl("https://chatapi.example/")
                    .client(okHttpClient)
                    .addConverterFactory(m.a0.b.a_2.a())
                    .build()

            return retrofit.create(ChatApiService::class.java)
        }
    }
}
