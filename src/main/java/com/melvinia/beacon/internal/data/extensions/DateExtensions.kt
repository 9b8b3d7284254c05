package com.melvinia.beacon.internal.data.extensions

import android.text.format.DateUtils
import org.threeten.bp.OffsetDateTime

/**
 * The API's ISO date as the time since it ("5 minutes ago", "Yesterday", "Mar 3"); under a
 * minute ago is justNow.
 */
fun String.relativeTime(justNow: String): String {
    val time = OffsetDateTime.parse(this).toInstant().toEpochMilli()
    val now = System.currentTimeMillis()
    return if (now - time < DateUtils.MINUTE_IN_MILLIS) justNow
    else DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString()
}
