/*
 * Converts between ISO offset date-time strings and OffsetDateTime for the API, and supplies the
 * current time in UTC.
 */
package com.melvinia.beacon.internal.chat.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

internal fun String.parseToOffsetDateTime(): OffsetDateTime {
    // Blank input maps to OffsetDateTime.MIN instead of throwing; other unparseable text still
    // makes parse throw.
    return if (this.isBlank()) {
        OffsetDateTime.MIN
    } else {
        OffsetDateTime.parse(this)
    }
}

internal fun OffsetDateTime.formatToApi(): String {
    val nowFormatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    return nowFormatter.format(this)
}

internal fun nowUTC(): OffsetDateTime {
    return OffsetDateTime.now(ZoneOffset.UTC)
}

internal fun nowUTCFormattedToApi(): String {
    return nowUTC().formatToApi()
}
