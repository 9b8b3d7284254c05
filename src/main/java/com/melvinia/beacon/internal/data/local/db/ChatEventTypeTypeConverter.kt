/*
 * Maps ChatEventType to and from its constant name for Room columns; renaming a constant breaks
 * reading rows stored under the old name, because valueOf throws.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class ChatEventTypeTypeConverter {

    @TypeConverter
    fun fromChatEventType(value: ChatEventType): String {
        return value.name
    }

    @TypeConverter
    fun toChatEventType(value: String): ChatEventType {
        return ChatEventType.valueOf(value)
    }
}
