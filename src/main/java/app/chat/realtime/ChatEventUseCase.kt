package app.chat.realtime

import app.chat.ChatEventRepository

/** A message the server says has changed is fetched again and stored. */
internal class ChatEventUseCase(val eventRepository: ChatEventRepository) {
    suspend fun postEvent(chatEventId: String) {
        eventRepository.fetchAndSaveEvent(chatEventId)
    }
}
