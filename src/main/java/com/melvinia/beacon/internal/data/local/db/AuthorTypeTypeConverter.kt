/*
 * Lets Room store an AuthorType as its constant name; reading back uses valueOf, which throws
 * IllegalArgumentException for a name that matches no constant.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

internal class AuthorTypeTypeConverter {

    @TypeConverter
    fun fromAuthorType(value: AuthorType): String {
        return value.name
    }

    @TypeConverter
    fun toAuthorType(value: String): AuthorType {
        return AuthorType.valueOf(value)
    }
}
