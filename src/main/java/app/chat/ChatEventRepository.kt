/*
 * Stores chat events in the local database and sends outgoing ones to the chat API, with the
 * mapper converting between API objects and database rows. A save writes the author first, then
 * the event row. Unless the event is a typing event, it then writes attachments and unfurled
 * media, and each of those steps updates the event's last-modified value. An upload sends either a
 * text message or the event's first attachment. On success the event is marked SENT or replaced by
 * the server's copy; on failure it is marked FAILED and the error is rethrown.
 */
package app.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import logging.Logger

/**
 * All work goes through the injected DAOs, API client, datastore and mapper; the class keeps no
 * mutable state of its own.
 */
internal class ChatEventRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper,
) {

    fun observeEventsWithAuthor(): LiveData<List<ChatEventDao.EventFull>> {
        // distinctUntilChanged drops emissions equal to the previous list, so observers are not
        // notified when a table write leaves the joined rows unchanged.
        return eventDao.observeChatEventsWithAuthor().distinctUntilChanged()
    }

    suspend fun deleteEvent(eventId: String) {
        eventDao.deleteEvent(eventId)
    }

    suspend fun addNewEvent(event: ChatEventApi, status: ChatEventStatus) {
        // The event is stored before uploading so that uploadEvent's status updates have a row to
        // change; only FAILED and TO_UPLOAD trigger an upload here.
        saveEvent(event, status)
        if (isUploadable(status)) {
            uploadEvent(event)
        }
    }

    suspend fun lastEventTime(): Long? = eventDao.lastEventTime()

    suspend fun countSendOrReceivedMessagesNotFromHelpbot(): Int {
        return eventDao.countSendOrReceivedMessagesNotFromHelpbot()
    }

    fun isUploadable(status: ChatEventStatus): Boolean {
        return when (status) {
            ChatEventStatus.FAILED,
            ChatEventStatus.TO_UPLOAD,
            -> true
            else -> false
        }
    }

    suspend fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        // A null author skips the user save, but the event row is still written.
        event.author?.let { userApi ->
            userRepository.saveUser(userApi)
        }
        val eventDB = mapper.toChatEventDB(event, status)
        eventDao.upsert(eventDB)

        // Typing events stop here, so their attachments and unfurled media are not stored by this
        // path.
        if (event.isTypingEvent) return

        saveAttachmentsIfAnyExist(event)

        saveUnfurledMediaIfAnyExist(event)
    }

    suspend fun saveUnfurledMediaIfAnyExist(event: ChatEventApi) {
        event.unfurledMedia?.let {
            if (it.isNotEmpty()) {
                Logger.log("saving unfurledMedia contains ${it.size}")
                saveUnfurledMedia(it, event.id)
            }
        }
    }

    suspend fun fetchAndSaveEvent(eventId: String) {
        val event = chatApiClient.getChatEvent(eventId)
        saveEvent(event, ChatEventStatus.RECEIVED)
    }

    suspend fun saveAttachmentsIfAnyExist(event: ChatEventApi) {
        event.attachments?.let {
            if (it.isNotEmpty()) {
                saveAttachments(it, event.id)
            }
        }
    }

    suspend fun saveAttachments(
        attachments: List<ChatAttachmentApi>,
        eventId: String,
    ) {
        // Attachments are inserted one at a time, while unfurled media below are upserted; the
        // event's last-modified value is updated once, after all rows are written.
        attachments.map { attachment -> mapper.toAttachmentDB(eventId, attachment) }
            .forEach { attachmentDB ->
                attachmentDao.insertAttachment(attachmentDB)
            }
        updateLastModified(eventId)
    }

    suspend fun saveUnfurledMedia(
        unfurledMedia: List<UnfurledMediaApi>,
        eventId: String,
    ) {
        unfurledMedia.map { media -> mapper.toUnfurledMediaDB(eventId, media) }
            .forEach { unfurledMediaDB ->
                unfurledMediaDao.upsert(unfurledMediaDB)
            }
        updateLastModified(eventId)
    }

    suspend fun clearAll() {
        eventDao.deleteAllRows()
    }

    suspend fun uploadEventById(
        eventId: String,
    ) {
        // The stored row is mapped back to the API shape, so a retry sends the content that was
        // saved locally.
        val event = eventDao.getEventWithAuthor(eventId)
        val eventApi = mapper.toChatEventApi(event)
        uploadEvent(eventApi)
    }

    suspend fun uploadEvent(event: ChatEventApi) {
        val eventId = event.id

        try {
            val attachments = event.attachments
            // Only the first attachment is sent, and an event with attachments sends no body text
            // through addMessage.
            if (!attachments.isNullOrEmpty()) {
                uploadAttachment(eventId, attachments.first())
            } else {
                val userId = chatDatastore.chatId()
                chatApiClient.addMessage(userId, event.id, event.body)
                eventDao.updateStatus(event.id, ChatEventStatus.SENT)
            }
        } catch (throwable: Throwable) {
            eventDao.updateStatus(eventId, ChatEventStatus.FAILED)
            throw throwable
        }
    }

    suspend fun uploadAttachment(
        eventId: String,
        attachment: ChatAttachmentApi,
    ) {
        val userId = chatDatastore.chatId()
        val eventApi = chatApiClient.addAttachment(userId, attachment)

        // These deletions run only after addAttachment returns, so a failed upload leaves the
        // local rows in place; the server's event is then saved as SENT in their place.
        attachmentDao.delete(attachment.id)
        eventDao.deleteEvent(eventId)

        // The server's first attachment keeps the local file (stored as Finished), so the file stays
        // reachable without downloading it again.
        val attachments = eventApi.attachments?.mapIndexed { i, it -> if (i == 0) it.copy(localUri = attachment.localUri) else it }
        saveEvent(eventApi.copy(attachments = attachments), ChatEventStatus.SENT)
    }

    suspend fun updateLastModified(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    suspend fun isSavedLocally(eventId: String): Boolean {
        // True when at least one stored row has this id.
        return eventDao.countWithId(eventId) > 0
    }

    suspend fun updateMessageIsTypingEvent(
        event: ChatEventApi,
        status: ChatEventStatus,
        author: String,
    ) {
        // The event is mapped only to reuse its converted fields; the existing row is updated in
        // place rather than upserted, with the author id passed separately.
        val chatEventDB = mapper.toChatEventDB(event, status)
        val eventId = chatEventDB.id
        eventDao.updateIsTypingEvent(
            eventId = eventId,
            body = chatEventDB.body,
            createdAt = chatEventDB.createdAt,
            type = chatEventDB.type,
            status = chatEventDB.status,
            userId = author,
        )
        // Unfurled media are not saved on this path, only attachments.
        saveAttachmentsIfAnyExist(event)
    }

    suspend fun updateAuthor(authorId: String, timestamp: Long): Int {
        // Returns the number of rows the DAO reports as updated.
        return eventDao.updateAuthor(authorId, timestamp)
    }

    @Throws(ChatApiThrowable::class)
    suspend fun fetchAllChatEvents(): List<ChatEventApi> {
        return chatApiClient.getAllChatEvents()
    }

    suspend fun loadWaitingChatCreationEvents(): List<ChatEventDB> {
        return eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
    }

    suspend fun getSubjectEvent(): ChatEventDB? {
        // Several SUBJECT rows may match; only the first is returned, and null when there are
        // none.
        return eventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT).firstOrNull()
    }

    @Throws(ChatApiThrowable::class)
    suspend fun sendBeaconClosed() {
        chatApiClient.sendBeaconClosedEvent()
    }
}
