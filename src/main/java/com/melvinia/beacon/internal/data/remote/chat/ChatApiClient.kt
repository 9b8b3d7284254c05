/*
 * Declares the remote chat operations. Every member declares ChatApiThrowable, the type that
 * getOrThrow raises for failed responses, so callers such as ChatErrorHandler can branch on its
 * status flags. pusherAuth is the only member that does not suspend, so it can be called from a
 * synchronous callback.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import java.io.FileNotFoundException
import java.io.IOException

/**
 * A ChatApiClient defines what kind of chat data can be fetched from a remote server or endpoint.
 */
internal interface ChatApiClient {
    @Throws(ChatApiThrowable::class)
    suspend fun getAvailableAgents(): List<BeaconAgent>

    @Throws(ChatApiThrowable::class)
    suspend fun getChat(chatId: String): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun startChat(
        chatId: String,
        firstMessage: String,
        events: List<TimelineEvent>,
        deviceId: String,
        sessionAttributes: Map<String, String>
    ): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun endChat(): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun getChatEvent(eventId: String): ChatEventApi

    /**
     * Attachments default to an empty list, so a plain text message needs only the IDs and the
     * text.
     */
    @Throws(ChatApiThrowable::class)
    suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachmentApi> = emptyList()
    ): ChatEnvelopeApi

    /**
     * Also declares FileNotFoundException, since the attachment's content may be read from a file
     * that no longer exists.
     */
    @Throws(ChatApiThrowable::class, FileNotFoundException::class)
    suspend fun addAttachment(
        chatId: String,
        attachmentApi: ChatAttachmentApi
    ): ChatEventApi

    @Throws(ChatApiThrowable::class)
    suspend fun getAllChatEvents(): List<ChatEventApi>

    @Throws(ChatApiThrowable::class)
    suspend fun getMessageEventCount(): Long

    @Throws(ChatApiThrowable::class)
    suspend fun sendBeaconClosedEvent(): UserApi

    @Throws(ChatApiThrowable::class)
    suspend fun rateChat(rating: Int, comments: String?)

    /**
     * Declares IOException as well, because a blocking caller gets no coroutine-level error
     * wrapping. The result maps keys to channel data.
     */
    @Throws(ChatApiThrowable::class, IOException::class)
    fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi>
}
