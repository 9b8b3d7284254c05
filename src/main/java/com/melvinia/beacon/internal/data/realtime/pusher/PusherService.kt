package com.melvinia.beacon.internal.data.realtime.pusher

import app.chat.ChatDatastore
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.remote.chat.ChatHosts
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PresenceChannel
import com.pusher.client.connection.ConnectionState
import json.JsonMapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import logging.Logger

/**
 * The chat's realtime connection: one Pusher client subscribed to the current chat's private and
 * presence channels (as the chat API named them), whose events go to the channel listeners.
 */
internal class PusherService(
    private val chatRepository: ChatRepository,
    private val chatDatastore: ChatDatastore,
    private val authorizer: PusherAuthorizer,
    private val privateListener: PusherPrivateChannelEventListener,
    private val presenceListener: PusherPresenceChannelEventListener,
    ioContext: CoroutineContext = Dispatchers.IO
) {
    private var pusher: Pusher? = null
    private var presenceChannel: PresenceChannel? = null

    private val scope = CoroutineScope(ioContext + CoroutineExceptionHandler { _, exception ->
        Logger.error(exception, "PusherService could not connect: ${exception.message}")
    })

    /** Connects off the calling thread (the chat is read from the database); nothing while no chat is stored. */
    fun connect() {
        scope.launch { connectToStoredChat() }
    }

    @Synchronized
    private fun connectToStoredChat() {
        val chat = chatRepository.loadChat(chatDatastore.getChatId()) ?: return
        disconnect()
        authorizer.resetAuthErrorFlags()
        val options = PusherOptions().setAuthorizer(authorizer)
        ChatHosts.pusherHost?.let { options.setHost(it).setWsPort(ChatHosts.pusherPort).setUseTLS(false) }
        val client = Pusher(ChatHosts.pusherKey, options)
        client.connect()
        chat.channels.forEach { channel ->
            when {
                channel.startsWith(PRESENCE_PREFIX) ->
                    presenceChannel = client.subscribePresence(channel, presenceListener, *RealtimeEventParser.EVENT_NAMES)
                channel.startsWith(PRIVATE_PREFIX) ->
                    client.subscribePrivate(channel, privateListener, *RealtimeEventParser.EVENT_NAMES)
                else -> Logger.info("Not a private or presence channel: $channel")
            }
        }
        pusher = client
        Logger.debug("Pusher connecting to ${chat.channels}")
    }

    /** Reconnects when the connection dropped or a channel could not be authorized. */
    fun refreshConnectionIfNeeded() {
        val state = pusher?.connection?.state
        if (state == null || state == ConnectionState.DISCONNECTED || authorizer.hasAuthErrorOccurred() ||
            privateListener.authError || presenceListener.authError
        ) {
            connect()
        }
    }

    fun isPresenceChannelsReady(): Boolean = presenceChannel?.isSubscribed == true

    /** Typing that finds the presence channel not subscribed (a reconnect may have just replaced it) is dropped. */
    @Synchronized
    fun sendUserTyping(user: UserApi, isTyping: Boolean) {
        val event = if (isTyping) RealtimeEventParser.CUSTOMER_TYPING else RealtimeEventParser.CUSTOMER_TYPING_STOPPED
        presenceChannel?.takeIf { it.isSubscribed }?.trigger(event, JsonMapper.moshi.adapter(UserApi::class.java).toJson(user))
    }

    @Synchronized
    fun disconnect() {
        pusher?.disconnect()
        pusher = null
        presenceChannel = null
    }

    companion object {
        private const val PRIVATE_PREFIX = "private-"
        private const val PRESENCE_PREFIX = "presence-"
    }
}
