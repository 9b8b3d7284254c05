/*
 * Turns a realtime event's name and JSON text into a RealtimeEventData value. Names outside
 * EVENT_NAMES are turned away before any JSON is read. The rest share one payload class, read with
 * a single Moshi adapter, and each branch takes only the fields its event needs while class
 * defaults fill the gaps. EVENT_NAMES is also the array PusherService subscribes its channels
 * with, so what is received and what is parsed come from one list.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatState
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.squareup.moshi.Moshi
import json.JsonMapper

/** What a realtime channel event tells the chat. */
internal sealed class RealtimeEventData {
    /**
     * chatId and eventId are empty strings when the payload lacks them.
     */
    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    /** createdAt: when the server assigned the agent. */
    data class AgentJoined(val agent: UserApi, val createdAt: String? = null) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatState.ChatEndReason) : RealtimeEventData()
    data class AgentLeft(val chatId: String) : RealtimeEventData()
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    data class Unknown(val eventName: String) : RealtimeEventData()
}

/** The JSON every realtime event carries; each event reads the fields it needs. */
internal data class RealtimeEventPayload(
    val chatId: String = "",
    val eventId: String = "",
    val agent: UserApi? = null,
    val reason: ChatState.ChatEndReason? = null,
    val isNote: Boolean = false,
    val createdAt: String? = null
)

/** Reads the chat's realtime events by name; names it does not know come back Unknown. */
internal class RealtimeEventParser(moshi: Moshi = JsonMapper.moshi) {
    private val adapter = moshi.adapter(RealtimeEventPayload::class.java)

    fun parse(eventName: String, data: String?): RealtimeEventData {
        if (eventName !in EVENT_NAMES) return RealtimeEventData.Unknown(eventName)
        // No data, or JSON that reads as null, gives an all-default payload. Malformed JSON makes
        // Moshi throw out of parse.
        val payload = data?.let { adapter.fromJson(it) } ?: RealtimeEventPayload()
        return when (eventName) {
            MESSAGE_ADDED -> RealtimeEventData.AddMessage(payload.chatId, payload.eventId)
            MESSAGE_UPDATED -> RealtimeEventData.UpdateMessage(payload.chatId, payload.eventId)
            CUSTOMER_INACTIVE -> RealtimeEventData.InactivityCustomer
            // An agent-joined event without an agent object comes back as Unknown rather than
            // AgentJoined.
            AGENT_JOINED -> payload.agent?.let { RealtimeEventData.AgentJoined(it, payload.createdAt) } ?: RealtimeEventData.Unknown(eventName)
            // A missing reason is read as AGENT_END_CHAT, so an end with no stated cause looks as
            // if the agent ended it.
            CHAT_ENDED -> RealtimeEventData.EndChat(payload.chatId, payload.reason ?: ChatState.ChatEndReason.AGENT_END_CHAT)
            AGENT_LEFT -> RealtimeEventData.AgentLeft(payload.chatId)
            // After the gate above, the else branch only ever sees AGENT_TYPING_STOPPED. A name
            // added to EVENT_NAMES without its own branch would land there and be read as typing
            // stopped.
            AGENT_TYPING -> RealtimeEventData.AgentTyping(payload.isNote)
            else -> RealtimeEventData.AgentTypingStopped(payload.isNote)
        }
    }

    companion object {
        const val MESSAGE_ADDED = "chat.message.added"
        const val MESSAGE_UPDATED = "chat.message.updated"
        const val CUSTOMER_INACTIVE = "chat.customer.inactive"
        const val AGENT_JOINED = "chat.agent.joined"
        const val CHAT_ENDED = "chat.ended"
        const val AGENT_LEFT = "chat.agent.left"
        const val AGENT_TYPING = "client-agent-typing"
        const val AGENT_TYPING_STOPPED = "client-agent-typing-stopped"

        /** Sent by the customer's side on the presence channel. */
        const val CUSTOMER_TYPING = "client-customer-typing"
        /**
         * The two customer typing names are left out of EVENT_NAMES. PusherService.sendUserTyping
         * triggers them; they are never parsed here.
         */
        const val CUSTOMER_TYPING_STOPPED = "client-customer-typing-stopped"

        val EVENT_NAMES = arrayOf(
            MESSAGE_ADDED, MESSAGE_UPDATED, CUSTOMER_INACTIVE, AGENT_JOINED,
            CHAT_ENDED, AGENT_LEFT, AGENT_TYPING, AGENT_TYPING_STOPPED
        )
    }
}
