/*
 * Defines the Room DAOs that chat storage runs through: one each for the chat envelope, users,
 * events, attachments and unfurled media. Writes use REPLACE inserts and id-keyed updates. Reads
 * are mostly suspend functions, plus one LiveData stream that joins each event to its author,
 * attachments and unfurled media in createdAt order. No event query filters by chat, so the event
 * table is read, counted and cleared as a whole.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Transaction
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

@Dao
internal interface ChatEnvelopeDAO {
    /**
     * Not a suspend function, so it runs on the calling thread; it returns null when no chat has
     * that id.
     */
    @Query("SELECT * FROM chat WHERE id = :chatId")
    fun loadChatDB(chatId: String): ChatEnvelopeDB?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: ChatEnvelopeDB)

    @Query("UPDATE chat SET agentId = :agentId WHERE id = :chatId")
    suspend fun updateAgent(agentId: Long, chatId: String)
}

@Dao
internal interface UserDao {
    /**
     * REPLACE means an existing row with the same key is deleted and the new one inserted, so
     * columns left unset do not keep their old values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(user: UserDB)

    /**
     * Also blocking; Room inserts the whole list inside one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: List<UserDB>)

    @Query("SELECT * FROM user WHERE id = :id")
    suspend fun getUser(id: Long): UserDB?
}

@Dao
internal interface ChatEventDao {
    /** An event with its author and what hangs off it, as the chat list shows it. */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(parentColumn = "userId", entityColumn = "id") val user: UserDB,
        @Relation(parentColumn = "id", entityColumn = "eventId") val attachments: List<AttachmentDB> = emptyList(),
        @Relation(parentColumn = "id", entityColumn = "eventId") val unfurledMedia: List<UnfurledMediaDB> = emptyList()
    )

    @Transaction
    @Query("SELECT * FROM chat_event ORDER BY createdAt")
    fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>

    @Transaction
    @Query("SELECT * FROM chat_event WHERE id = :eventId")
    suspend fun getEventWithAuthor(eventId: String): EventFull

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: ChatEventDB)

    @Query("DELETE FROM chat_event WHERE id = :eventId")
    suspend fun deleteEvent(eventId: String)

    @Query("DELETE FROM chat_event")
    suspend fun deleteAllRows()

    @Query("UPDATE chat_event SET status = :status WHERE id = :eventId")
    suspend fun updateStatus(eventId: String, status: ChatEventStatus)

    /**
     * now defaults to the current wall-clock time, in milliseconds since the epoch.
     */
    @Query("UPDATE chat_event SET lastModified = :now WHERE id = :eventId")
    suspend fun updateLastModified(eventId: String, now: Long = System.currentTimeMillis())

    /**
     * 0 means no event has the id.
     */
    @Query("SELECT COUNT(*) FROM chat_event WHERE id = :eventId")
    suspend fun countWithId(eventId: String): Int

    /** Messages that went to or came from the server, the help bot's own left out. */
    @Query("SELECT COUNT(*) FROM chat_event WHERE type = 'message' AND status IN ('SENT', 'RECEIVED') AND userId != :systemId")
    suspend fun countSendOrReceivedMessagesNotFromHelpbot(systemId: Long = DefaultUsers.SYSTEM_AUTHOR_ID): Int

    /** The typing placeholder whose id is userId becomes the received message. */
    @Query("UPDATE chat_event SET id = :eventId, body = :body, createdAt = :createdAt, type = :type, status = :status WHERE id = :userId")
    suspend fun updateIsTypingEvent(eventId: String, body: String, createdAt: Long, type: ChatEventType, status: ChatEventStatus, userId: String)

    /**
     * Returns the number of rows changed, so 0 means no event had that id.
     */
    @Query("UPDATE chat_event SET userId = :userId WHERE id = :eventId")
    suspend fun updateAuthor(eventId: String, userId: Long): Int

    /**
     * Oldest first, matching the createdAt order of the live list.
     */
    @Query("SELECT * FROM chat_event WHERE status = :status ORDER BY createdAt")
    suspend fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    /** The time of the chat's newest event, typing indicators left out; null while there is none. */
    @Query("SELECT MAX(createdAt) FROM chat_event WHERE type != 'isTypingMessage'")
    suspend fun lastEventTime(): Long?
}

@Dao
internal interface AttachmentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttachment(attachment: AttachmentDB)

    @Query("DELETE FROM attachment WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE attachment SET localUri = :localUri WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?)

    @Query("UPDATE attachment SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: ChatAttachmentStatus)

    /**
     * Sets the URI and the status in one statement, so no reader sees one changed without the
     * other.
     */
    @Query("UPDATE attachment SET localUri = :localUri, status = :status WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?, status: ChatAttachmentStatus)
}

@Dao
internal interface UnfurledMediaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(media: UnfurledMediaDB)
}
