/*
 * Stores an agent message, announced by its id, once. Ids already saved locally and events not
 * from an agent are ignored. If the typing placeholder exists, the message takes its place.
 * Otherwise the message is added as received.
 */
package app.chat.realtime

import app.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

internal class MessageAddedUseCase(
    private val eventRepository: ChatEventRepository,
    private val chatApiClient: ChatApiClient
) {

  suspend operator fun invoke(eventId: String) {
    if(!isNewMessage(eventId)){
      return
    }
    // The local check runs before this fetch, so a repeated notification makes no network call.
    val chatEventApi = chatApiClient.getChatEvent(eventId)
    if(!chatEventApi.isAgentEvent()){
      return
    }

    if (hasTypingEvent()) {
      eventRepository.updateMessageIsTypingEvent(
          event = chatEventApi,
          status = ChatEventStatus.RECEIVED,
          author = "AGENT_IS_TYPING_EVENT_ID"
      )
    } else {
      eventRepository.addNewEvent(chatEventApi, ChatEventStatus.RECEIVED)
    }
  }

  suspend fun hasTypingEvent(): Boolean {
    return eventRepository.isSavedLocally("AGENT_IS_TYPING_EVENT_ID")
  }
  suspend fun isNewMessage(eventId: String): Boolean {
    return !eventRepository.isSavedLocally(eventId)
  }
}
