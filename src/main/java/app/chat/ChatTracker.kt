package app.chat

import com.melvinia.beacon.internal.domain.model.TimelineEvent

/** Records what the user does before writing in (searches, articles, chats); sent with the next conversation or chat. */
class ChatTracker {
    private val events = mutableListOf<TimelineEvent>()

    @Synchronized
    fun track(event: TimelineEvent) {
        events.add(event)
    }

    @Synchronized
    fun timelineEvents(): List<TimelineEvent> = events.toList()

    @Synchronized
    fun flush() = events.clear()
}
