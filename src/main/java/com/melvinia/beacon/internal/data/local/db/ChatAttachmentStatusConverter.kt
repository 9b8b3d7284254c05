package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

internal class ChatAttachmentStatusConverter {

    @TypeConverter
    fun fromChatAttachmentStatus(value: ChatAttachmentStatus?): String? {
        return value?.name
    }

    @TypeConverter
    fun toChatAttachmentStatus(value: String?): ChatAttachmentStatus? {
        // Stored by name (null while a remote file is not downloaded); valueOf throws IllegalArgumentException when a stored name matches no
        // constant.
        return value?.let { ChatAttachmentStatus.valueOf(it) }
    }
}
