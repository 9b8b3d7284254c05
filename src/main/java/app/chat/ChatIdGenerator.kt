package app.chat

import java.util.UUID

/** Ids the client gives its chats, messages and attachments before the server knows them. */
internal class ChatIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
