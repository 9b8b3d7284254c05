package app.chat

import com.melvinia.beacon.internal.domain.model.TimelineEvent

/** The visitor's steps in the SDK (searches, chat start), sent along when a chat is created. */
internal class ChatTracker {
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
