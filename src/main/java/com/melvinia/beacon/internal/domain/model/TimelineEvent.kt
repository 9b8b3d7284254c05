package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.ui.model.ApiTimelineEvent
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/** What the visitor did in the SDK before asking for help, sent with a new chat or message. */
sealed class TimelineEvent(val type: String, val title: String) {
    val timestamp: String = OffsetDateTime.now(ZoneOffset.UTC).toString()

    class ChatStarted : TimelineEvent("chat-started", "Chat started")

    data class Search(val query: String) : TimelineEvent("search", "Searched")

    companion object {
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<ApiTimelineEvent> =
            events.map { ApiTimelineEvent(it.type, it.timestamp, it.title, query = (it as? Search)?.query ?: "") }
    }
}
