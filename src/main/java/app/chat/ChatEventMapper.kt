package app.chat

import app.chat3.AuthorUi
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
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** Maps the chat between its API shape, its database rows and the screen's authors. */
internal class ChatEventMapper {

    fun map(api: ChatEnvelopeApi): ChatEnvelopeDB =
        ChatEnvelopeDB(api.id, api.createdAt, api.closedAt, api.agent?.id, api.customer.id ?: DefaultUsers.PLACEHOLDER_CUSTOMER_ID, api.channels)

    /** asAgent marks the user as the chat's agent whatever type the row holds. */
    fun toUserApi(user: UserDB, asAgent: Boolean): UserApi? =
        UserApi(user.id, if (asAgent) AuthorType.agent else user.type, user.displayName, user.initials, user.photo)

    /** Events are ordered by the time this device stored them. */
    fun toChatEventDB(api: ChatEventApi, status: ChatEventStatus): ChatEventDB =
        ChatEventDB(
            id = api.id,
            type = api.type,
            body = api.body,
            status = status,
            userId = api.author.id ?: DefaultUsers.PLACEHOLDER_CUSTOMER_ID,
            createdAt = System.currentTimeMillis(),
            isNote = api.isNote
        )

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

    fun mapAgent(agent: UserDB): AuthorUi =
        AuthorUi(agent.id, agent.type, agent.displayName, agent.initials, agent.photo)
}
