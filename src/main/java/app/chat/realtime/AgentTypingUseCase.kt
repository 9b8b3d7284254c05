/*
 * Shows a local-only placeholder event while the assigned agent is typing, and removes it either
 * when typing stops or after a timeout. updateTypingState routes each signal to insert or delete.
 * Each insert restarts the one shared timer Job, so repeated typing signals keep the placeholder
 * alive. The fixed event id lets the insert, the timer and MessageAddedUseCase all find the same
 * row.
 */
package app.chat.realtime

import app.chat.ChatEventMapper
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import logging.Logger
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AgentTypingUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    ioContext: CoroutineContext = Dispatchers.IO,
    private var timer: Job = Job()
) {

  /**
   * Logs uncaught exceptions from coroutines launched in scope, which here are the timeout jobs,
   * instead of letting them propagate.
   */
  class ExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Logger.error(exception, " AgentTypingUseCase CoroutineExceptionHandler Caught " +exception.message)
    }

  }

  private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)
  private val scope = CoroutineScope(ioContext + exceptionHandler)

  private fun createTypingEvent(user: UserApi): ChatEventApi =
      ChatEventApi(
          id = "AGENT_IS_TYPING_EVENT_ID",
          type = ChatEventType.isTypingMessage,
          body = "",
          author = user
      )

  suspend fun updateTypingState(isTyping: Boolean) {
    if (isTyping) {
      whenAgentIsTyping()
    } else {
      removeTypingEvent()
    }
  }

  private suspend fun whenAgentIsTyping() {
    // Shows nothing when no agent is assigned or the mapper returns null.
    val agent: UserDB = chatRepository.getAssignedAgent() ?: return
    val chatEventUserApi = mapper.toUserApi(agent, true) ?: return
    val agentIsTypingEvent: ChatEventApi = createTypingEvent(chatEventUserApi)
    chatEventRepository.addNewEvent(agentIsTypingEvent, ChatEventStatus.LOCAL_ONLY)
    // The timer starts only after the insert, so the delete in the timer always follows it.
    runTypingTimeout()
  }

  private suspend fun removeTypingEvent() {
    // Cancels any pending timeout so it does not issue a second, redundant delete later.
    timer.cancel()
    chatEventRepository.deleteEvent("AGENT_IS_TYPING_EVENT_ID")
  }

  // Removes the typing event after a fixed delay unless a newer typing event restarts the timer
  suspend fun runTypingTimeout() {
    // Cancelling the previous job first means signals at 0 ms and 1500 ms remove the placeholder
    // at 3700 ms rather than at 2200 ms.
    timer.cancel()
    timer = scope.launch {
      delay(2200L)
      chatEventRepository.deleteEvent("AGENT_IS_TYPING_EVENT_ID")
    }
  }
}
