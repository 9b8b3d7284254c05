/*
 * Converts chat data between three shapes: server API objects, database rows and transcript UI
 * items. An incoming API event is split into an event row plus attachment and link-preview rows
 * keyed by the event id. toChatEventApi joins a stored EventFull back into one API event. The list
 * mapper turns one stored event into several UI items and uses the neighbouring events to group
 * runs by the same author.
 */
package app.chat

import app.chat3.AuthorUi
import app.chat3.ChatAttachmentUi
import app.chat3.ChatEventUi
import app.chat3.ChatMessageUi
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.chat.extensions.parseToOffsetDateTime
import org.threeten.bp.Instant

/** Maps the chat between its API shape, its database rows and the screen's authors. */
internal class ChatEventMapper {

    /**
     * A customer without an id is stored under the placeholder customer id. A chat with no agent
     * yet keeps a null agent id.
     */
    fun map(api: ChatEnvelopeApi): ChatEnvelopeDB =
        ChatEnvelopeDB(api.id, api.createdAt, api.closedAt, api.agent?.id, api.customer.id ?: DefaultUsers.PLACEHOLDER_CUSTOMER_ID, api.channels)

    /** asAgent marks the user as the chat's agent whatever type the row holds. */
    fun toUserApi(user: UserDB, asAgent: Boolean): UserApi? =
        UserApi(user.id, if (asAgent) AuthorType.agent else user.type, user.displayName, user.initials, user.photo)

    /** Events are ordered by the time they carry (the server's, or the help bot's place); one without, by the time it was stored. */
    fun toChatEventDB(api: ChatEventApi, status: ChatEventStatus): ChatEventDB =
        ChatEventDB(
            id = api.id,
            type = api.type,
            body = api.body,
            status = status,
            userId = api.author.id ?: DefaultUsers.PLACEHOLDER_CUSTOMER_ID,
            createdAt = api.createdAt?.parseToOffsetDateTime()?.toInstant()?.toEpochMilli() ?: System.currentTimeMillis(),
            isNote = api.isNote
        )

    /**
     * An attachment with a local URI is stored as Finished. One known only by URL gets no status,
     * and the list mapper later treats that as Finished as well.
     */
    fun toAttachmentDB(eventId: String, api: ChatAttachmentApi): AttachmentDB =
        AttachmentDB(
            id = api.id,
            eventId = eventId,
            name = api.name,
            url = api.url,
            size = api.size,
            mimeType = api.type,
            localUri = api.localUri,
            status = if (api.localUri != null) ChatAttachmentStatus.Finished else null
        )

    fun toUnfurledMediaDB(eventId: String, api: UnfurledMediaApi): UnfurledMediaDB =
        UnfurledMediaDB(eventId, api.url, api.title, api.description, api.image)

    /**
     * Rebuilds the API event from the stored event with its joined user, attachments and previews.
     * The user keeps its own type rather than being forced to agent. Neither the stored time nor
     * the stored status is passed on.
     */
    fun toChatEventApi(full: ChatEventDao.EventFull): ChatEventApi =
        ChatEventApi(
            id = full.event.id,
            type = full.event.type,
            body = full.event.body,
            author = toUserApi(full.user, false)!!,
            attachments = full.attachments.map {
                ChatAttachmentApi(it.id, it.name, it.url, it.size, it.mimeType, localUri = it.localUri)
            },
            unfurledMedia = full.unfurledMedia.map { UnfurledMediaApi(it.url, it.title, it.description, it.image) },
            isNote = full.event.isNote
        )

    fun toApi(full: ChatEventDao.EventFull): ChatEventApi = toChatEventApi(full)

    fun toAuthorUi(user: UserApi): AuthorUi =
        AuthorUi(user.id, user.type, user.displayName, user.initials, user.photo)

    /**
     * The list mapper calls this for every author, including customers and the help bot. It copies
     * the row's own type, so authors stay distinguishable.
     */
    fun mapAgent(agent: UserDB): AuthorUi =
        AuthorUi(agent.id, agent.type, agent.displayName, agent.initials, agent.photo)
    /**
     * The list items of one stored event: its text (or line item) and each attachment and link
     * preview, marked by whether the neighbouring events come from the same author.
     */
    fun map(prev: ChatEventDao.EventFull?, next: ChatEventDao.EventFull?, item: ChatEventDao.EventFull): List<ChatEventUi> {
        val event = item.event
        val author = mapAgent(item.user)
        // A line item never counts as the same author, so a notice breaks a run. For example, in
        // message, line item, message from one user, the second message has prevSame false.
        val prevSame = prev != null && prev.user.id == item.user.id && prev.event.type != ChatEventType.lineItem
        val nextSame = next != null && next.user.id == item.user.id && next.event.type != ChatEventType.lineItem
        val items = mutableListOf<ChatEventUi>()
        // The text bubble is left out only when the event has attachments and an empty body. A
        // file sent alone shows just the file, and an event with neither still gets an empty
        // bubble.
        if (item.attachments.isEmpty() || event.body.isNotEmpty()) {
            // The time is the stored epoch milliseconds in ISO-8601 form. The item also records
            // whether it directly follows a line item and whether the event is a typing indicator.
            items += ChatMessageUi(
                event.id, event.type, event.status, event.body, Instant.ofEpochMilli(event.createdAt).toString(),
                prevSame, nextSame, prev?.event?.type == ChatEventType.lineItem, author,
                event.type == ChatEventType.isTypingMessage
            )
        }
        item.attachments.forEach {
            // Each attachment becomes its own item with the event's id and status. A missing URL
            // or MIME type becomes an empty string, a missing upload status counts as Finished,
            // and the last flag is false.
            items += ChatAttachmentUi(
                it.id, event.id, event.status, author, it.name, it.url.orEmpty(), it.size, it.mimeType.orEmpty(),
                it.url.orEmpty(), prevSame, nextSame, it.localUri, it.status ?: ChatAttachmentStatus.Finished, false
            )
        }
        item.unfurledMedia.filter { it.image != null }.forEach {
            items += ChatAttachmentUi(
                it.url, event.id, event.status, author, it.title.orEmpty(), it.image!!, 0L, "image/*",
                it.image, prevSame, nextSame, null, ChatAttachmentStatus.Finished, true
            )
        }
        return items
    }
}
