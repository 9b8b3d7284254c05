/*
 * Turns named realtime events with JSON payloads into chat updates. Each event is parsed on the
 * calling thread, matched by type and passed to one private handler. Each handler runs its work in
 * a coroutine on a shared background scope, so handle returns without waiting for it. Message,
 * agent-left and end-chat events are first checked against the chat datastore and dropped if their
 * chat id is not stored. Events of other types are only logged.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatDatastore
import app.chat.ChatRepository
import app.chat.realtime.AgentTypingUseCase
import app.chat.realtime.ChatEventUseCase
import app.chat.realtime.MessageAddedUseCase
import app.chat.ChatState
import app.chat.HelpBot
import app.chat.usecase.StartChatUseCase
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import logging.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every handler reads or writes the shared chat state, help bot or datastore, so their coroutines
 * all run in one background scope.
 */
internal class RealtimeEventHandler(
    private val chatRepository: ChatRepository,
    private val parser: RealtimeEventParser,
    private val chatState: ChatState,
    private val helpBot: HelpBot,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val messageAddedUseCase: MessageAddedUseCase,
    private val messageUpdatedUseCase: ChatEventUseCase,
    private val chatDatastore: ChatDatastore,
    private val startChatUseCase: StartChatUseCase,
    ioContext: CoroutineContext = Dispatchers.IO
) {

    /**
     * Parent of every coroutine launched here, so the whole scope can be cancelled through this
     * one job.
     */
    private val job = Job()

    /**
     * Logs exceptions that escape launched coroutines instead of passing them to the thread's
     * default uncaught handler.
     */
    private val logExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) =
                Logger.error(exception, " RealtimeEventHandler CoroutineExceptionHandler Caught ${exception.message}")
        }

    /**
     * Runs handler work on the IO dispatcher by default, but callers can pass another context.
     * With a multi-threaded context, two coroutines may run at the same time, so their effects
     * need not land in event order.
     */
    private val backgroundScope = CoroutineScope(ioContext + job + logExceptionHandler)

    fun handle(
        eventName: String,
        eventAsJson: String
    ) {
        // Parsing runs synchronously on the caller's thread. Only the handlers' later work moves
        // to the background scope.
        when (val event = parser.parse(eventName, eventAsJson)) {
            is RealtimeEventData.AddMessage -> handleMessagedAdded(
                event.eventId,
                event.chatId
            )
            is RealtimeEventData.UpdateMessage -> handleMessageUpdated(
                event.eventId,
                event.chatId
            )
            is RealtimeEventData.InactivityCustomer -> handleInactivityCustomer()
            is RealtimeEventData.AgentJoined -> handleAgentAdded(event.agent, event.createdAt)
            is RealtimeEventData.EndChat -> handleChatEnded(event)
            is RealtimeEventData.AgentLeft -> handleAgentLeftChat(event.chatId)
            is RealtimeEventData.AgentTyping -> handleAgentTyping(event.isNote)
            is RealtimeEventData.AgentTypingStopped -> handleAgentTypingStopped(event.isNote)
            else -> Logger.info("Ignoring realtime Event $event")
        }
    }

    private fun handleAgentAdded(agent: UserApi, createdAt: String?) {
        backgroundScope.launch {
            Logger.debug("Agent added $agent")
            // The event's creation time may be null, and it is passed through to the use case as
            // it is.
            startChatUseCase.invoke(user = agent, createdAt = createdAt)
        }
    }

    private fun handleAgentLeftChat(chatId: String) {
        // The stored-chat check runs on the calling thread before launching, so events for other
        // chats never start a coroutine.
        if (chatDatastore.isChatStored(chatId)) {
            backgroundScope.launch {
                val agent = chatRepository.getAssignedAgent()
                Logger.info("Agent left $agent")
                // With no assigned agent, the help bot receives an empty name.
                val name = agent?.displayName.orEmpty()
                helpBot.onAgentLeft(name)
                // The state is reset only after the help bot has been told that the agent left.
                chatState.reset()
            }
        }
    }

    private fun handleAgentTyping(isNote: Boolean) {
        // Typing that is flagged as a note is ignored; only other typing sets the typing state to
        // true.
        if (!isNote) {
            backgroundScope.launch {
                agentTypingUseCase.updateTypingState(true)
            }
        }
    }

    private fun handleAgentTypingStopped(isNote: Boolean) {
        // Note typing is skipped here too, so a stop for a note never clears typing that was set
        // by other typing.
        if (!isNote) {
            backgroundScope.launch {
                agentTypingUseCase.updateTypingState(false)
            }
        }
    }

    private fun handleChatEnded(endChat: RealtimeEventData.EndChat) {
        if (chatDatastore.isChatStored(endChat.chatId)) {
            backgroundScope.launch {
                // A chat that never became active ends as stale and unassigned
                val reason = if (chatState.isChatActive()) {
                    endChat.reason
                } else {
                    ChatState.ChatEndReason.STALE_UNASSIGNED
                }

                chatState.endChat(reason)
            }
        }
    }

    private fun handleInactivityCustomer() {
        backgroundScope.launch {
            helpBot.onCustomerInactive()
        }
    }

    private fun handleMessageUpdated(eventId: String, chatId: String) {
        if (chatDatastore.isChatStored(chatId)) {
            backgroundScope.launch {
                messageUpdatedUseCase.postEvent(eventId)
            }
        }
    }

    private fun handleMessagedAdded(eventId: String, chatId: String) {
        if (chatDatastore.isChatStored(chatId)) {
            backgroundScope.launch {
                // Only the event id is passed on; the chat id is used only for the stored-chat
                // check.
                messageAddedUseCase(eventId)
            }
        }
    }
}
