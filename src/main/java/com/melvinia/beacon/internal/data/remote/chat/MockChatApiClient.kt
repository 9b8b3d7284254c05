/*
 * Stands in for the chat backend by returning canned responses instead of making network calls.
 * Some methods build envelopes in memory, stamped with the current UTC time. Others decode bundled
 * JSON assets through readFileAs with the injected Moshi instance. The upload-style calls suspend
 * for 1.5 seconds through waitABit before answering. No state is kept between calls, so every
 * envelope is rebuilt on each request.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.res.AssetManager
import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.delay
import logging.Logger
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.IOException

internal class MockChatApiClient(
    private val assetManager: AssetManager,
    private val parser: Moshi
) : ChatApiClient {

    override suspend fun addAttachment(
        chatId: String,
        attachmentApi: ChatAttachmentApi
    ): ChatEventApi {
        TODO("AddAttachment not mocked!")
    }

    override fun pusherAuth(
        socketId: String,
        channelName: String
    ):  Map<String, RealtimeChannelApi> {
        Types.newParameterizedType(Map::class.java, String::class.java, RealtimeChannelApi::class.java)
        // An empty map is returned, so no realtime channel is authorised.
        return mapOf()
    }

    override suspend fun getAvailableAgents(): List<BeaconAgent> {
        val sampleAgentAuthorApi = sampleAgentAuthor()
        return listOf(sampleAgentAuthorApi.let {
            // The fallback "MK" applies only to null initials, which sampleAgentAuthor never
            // produces ("SA").
            BeaconAgent(1, it.displayName, it.initials ?: "MK", it.photo)
        })
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        waitABit()
        return mockChatEnvelope(chatId)
    }

    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        // The id from the asset is replaced by the requested one; the !! throws if readFileAs
        // returned null after an IOException.
        return readFileAs(file = "event", type = ChatEventApi::class.java)!!.copy(id = eventId)
    }

    override suspend fun startChat(
        chatId: String,
        firstMessage: String,
        events: List<TimelineEvent>,
        deviceId: String,
        sessionAttributes: Map<String, String>
    ): ChatEnvelopeApi {
        Logger.d("Uploading chat with subject: \"$firstMessage\"")
        waitABit()
        // chatId, events, deviceId and sessionAttributes are ignored; the response comes entirely
        // from json/chat_envelope.json.
        return readFileAs(file = "chat_envelope", type = ChatEnvelopeApi::class.java)!!
    }

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        Logger.d("Uploading message: \"$message\"")
        waitABit()
        return mockChatEnvelope(chatId)
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        Logger.d("Ending chat on server")
        waitABit()
        // Only closedAt differs from a regular mock envelope, set to the moment of the call.
        return mockChatEnvelope("FOOBAR").copy(
            closedAt = nowUTCFormattedToApi()
        )
    }

    override suspend fun sendBeaconClosedEvent(): UserApi {
        // The customer has id 1, and its three remaining fields are null.
        return UserApi(1L, AuthorType.customer, null, null, null)
    }

    override suspend fun rateChat(rating: Int, comments: String?) {
    }

    override suspend fun getMessageEventCount(): Long {
        return 10L
    }

    override suspend fun getAllChatEvents(): List<ChatEventApi> {
        return listOf()
    }

    private fun mockCustomer(): UserApi {
        return UserApi(213, AuthorType.customer, "Boom broom", "PH", "")
    }

    private fun mockChatEnvelope(id: String): ChatEnvelopeApi {
        // The second and third arguments both get the same call-time timestamp, and the string
        // list is fixed.
        return ChatEnvelopeApi(
            id,
            nowUTCFormattedToApi(),
            nowUTCFormattedToApi(),
            "",
            null,
            mockCustomer(),
            listOf("pusher-private-55494", "pusher-presence-55494")
        )
    }

    private fun <T> readFileAs(file: String, type: Class<T>): T? {
        var buffer: BufferedSource? = null
        return try {
            buffer = assetManager.open("json/$file.json").source().buffer()
            val adapter: JsonAdapter<T> = parser.adapter(type)
            adapter.fromJson(buffer)
        } catch (ioe: IOException) {
            null
        } finally {
            try {
                buffer?.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }

    private fun sampleAgentAuthor(): UserApi {
        return UserApi(
            2,
            AuthorType.agent,
            "foo",
            "SA",
            "https://cdn.example/users/agent.jpg"
        )
    }

    /**
     * Suspends the coroutine without blocking its thread.
     */
    suspend fun waitABit() {
        delay(1500)
    }

}
