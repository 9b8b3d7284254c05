/*
 * Moshi bodies of the chat API, with the enums that they and the local tables use. Moshi matches
 * enum constants to JSON by name, so AuthorType and ChatEventType keep their wire spelling.
 * Renaming one changes what is read and written.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.squareup.moshi.Json

/** The chat API's JSON bodies, as ChatApiService sends and receives them. */
internal enum class AuthorType { customer, agent, system }

internal enum class ChatEventType { message, attachment, isTypingMessage, lineItem }

/** Local delivery state of an event; never sent to the server. */
internal enum class ChatEventStatus { TO_UPLOAD, SENT, FAILED, RECEIVED, LOCAL_ONLY, WAITING_CHAT_CREATION, SUBJECT }

internal enum class ChatAttachmentStatus { Downloading, Failed, Finished }

/**
 * Every field has a default, so an author object with only some keys still reads. id is null when
 * absent.
 */
internal data class UserApi(
    val id: Long? = null,
    val type: AuthorType = AuthorType.customer,
    val displayName: String? = null,
    val initials: String? = null,
    val photo: String? = null
)

/**
 * A chat without a channels key reads as an empty list.
 */
internal data class ChatEnvelopeApi(
    val id: String,
    val createdAt: String?,
    val updatedAt: String?,
    val closedAt: String?,
    val agent: UserApi?,
    val customer: UserApi,
    val channels: List<String> = emptyList()
)

internal data class ThumbnailUrl(val small: String? = null, val large: String? = null)

internal data class ChatAttachmentApi(
    val id: String,
    val name: String,
    val url: String? = null,
    val size: Long = 0,
    val type: String? = null,
    val thumbnailUrls: ThumbnailUrl? = null,
    @Transient val localUri: Uri? = null
)

internal data class UnfurledMediaApi(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null
)

internal data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String = "",
    val author: UserApi,
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null,
    val isNote: Boolean = false,
    val createdAt: String? = null
) {
    val isTypingEvent: Boolean get() = type == ChatEventType.isTypingMessage

    /**
     * Only the author's type decides, so a system or customer author gives false.
     */
    fun isAgentEvent(): Boolean = author.type == AuthorType.agent
}

/**
 * The JSON key channel_data maps to channelData. auth has no rename, so it must match its key
 * exactly.
 */
internal data class RealtimeChannelDataApi(val auth: String, @Json(name = "channel_data") val channelData: String? = null)

internal data class RealtimeChannelApi(val status: Int, val data: RealtimeChannelDataApi)

internal data class ErrorApi(val status: Int, val message: String?) {
    /**
     * Both parts must be present: status 0 with a message, and status 404 with a null message, are
     * both invalid.
     */
    fun isValid(): Boolean = status != 0 && message != null
}

internal data class StartChatRequestBodyApi(
    val message: String,
    val visited: List<Any>,
    val pendingAttachments: List<ChatAttachmentApi>,
    val deviceId: String,
    val sessionAttributes: Map<String, String>
)

internal data class AddMessageRequestBodyApi(
    val id: String,
    val body: String,
    val attachments: List<ChatAttachmentApi>
)

internal data class PaginationApi(val page: Int, val hasMore: Boolean)

internal data class ChatEventsResponseApi(val results: List<ChatEventApi>, val pagination: PaginationApi)

internal data class ChatCountResponseApi(val results: Map<String, Long>)

internal data class AgentsApi(val agents: List<BeaconAgent>)
