/*
 * Room entities for a stored chat, its users, events, attachments and link previews, with the
 * converters for their Uri, channel-list and status columns. Rows link only through id columns
 * (userId, eventId). No foreign key is declared, so the database does not keep them in step.
 * DefaultUsers supplies ids 0 and 1 in both database and API form.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** The live chat's tables: the chat, its users, its events and what hangs off each event. */
@Entity(tableName = "chat")
internal data class ChatEnvelopeDB(
    @PrimaryKey val id: String,
    val createdAt: String?,
    val closedAt: String?,
    val agentId: Long?,
    val customerId: Long,
    val channels: List<String> = emptyList()
) {
    /**
     * An empty closedAt counts as open, the same as null: closedAt = "" gives false.
     */
    val isEnded: Boolean get() = !closedAt.isNullOrEmpty()
}

@Entity(tableName = "user")
internal data class UserDB(
    @PrimaryKey val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)

/**
 * lastModified takes createdAt's value only when the row is first built. copy() keeps the old
 * lastModified unless a new one is passed, even if createdAt changes.
 */
@Entity(tableName = "chat_event")
internal data class ChatEventDB(
    @PrimaryKey val id: String,
    val type: ChatEventType,
    val body: String,
    val status: ChatEventStatus,
    val userId: Long,
    val createdAt: Long,
    val isNote: Boolean = false,
    val lastModified: Long = createdAt
)

@Entity(tableName = "attachment")
internal data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val name: String,
    val url: String?,
    val size: Long,
    val mimeType: String?,
    val localUri: Uri?,
    val status: ChatAttachmentStatus?
)

/**
 * Keyed on eventId and url together. One event stores a given URL once, while the same URL under
 * two events makes two rows.
 */
@Entity(tableName = "unfurled_media", primaryKeys = ["eventId", "url"])
internal data class UnfurledMediaDB(
    val eventId: String,
    val url: String,
    val title: String?,
    val description: String?,
    val image: String?
)

internal class UriConverter {
    @TypeConverter
    fun fromUri(value: Uri?): String? = value?.toString()

    @TypeConverter
    fun toUri(value: String?): Uri? = value?.let { Uri.parse(it) }
}

/** The chat's realtime channel names, one text column. */
internal class ChannelListConverter {
    @TypeConverter
    fun fromChannels(value: List<String>): String = value.joinToString(",")

    /**
     * Reverses the comma join. An empty list is stored as "" and reads back as empty, because
     * split gives one empty string that the filter drops. This is also why channel names must not
     * contain a comma.
     */
    @TypeConverter
    fun toChannels(value: String): List<String> = value.split(",").filter { it.isNotEmpty() }
}

internal class ChatEventStatusConverter {
    @TypeConverter
    fun fromStatus(value: ChatEventStatus): String = value.name

    /**
     * valueOf throws IllegalArgumentException on a name that no constant has. Renaming a
     * ChatEventStatus constant therefore breaks reading rows saved under the old name.
     */
    @TypeConverter
    fun toStatus(value: String): ChatEventStatus = ChatEventStatus.valueOf(value)
}

/** The users every chat starts with: the help bot (system) and the customer until the server names them. */
internal object DefaultUsers {
    const val SYSTEM_AUTHOR_ID = 0L
    const val PLACEHOLDER_CUSTOMER_ID = 1L

    val SYSTEM_AUTHOR_DB = UserDB(SYSTEM_AUTHOR_ID, AuthorType.system, null, null, null)
    val PLACEHOLDER_CUSTOMER_DB = UserDB(PLACEHOLDER_CUSTOMER_ID, AuthorType.customer, null, null, null)
    val SYSTEM_AUTHOR_API = UserApi(SYSTEM_AUTHOR_ID, AuthorType.system, null, null, null)
    val PLACEHOLDER_CUSTOMER_API = UserApi(PLACEHOLDER_CUSTOMER_ID, AuthorType.customer, null, null, null)
}
