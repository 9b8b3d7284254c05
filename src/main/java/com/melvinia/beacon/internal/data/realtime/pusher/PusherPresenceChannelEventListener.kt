/*
 * Receives events from a Pusher presence channel and passes each non-null event's name and JSON
 * data to the realtime event handler. The public authError flag goes true when authentication
 * fails and back to false after the next delivered event. A reader therefore sees whether the
 * latest outcome was a failure. The user-membership callbacks have empty bodies.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import logging.Logger

internal class PusherPresenceChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {
    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Logger.error(e, "Presence onAuthenticationFailure $message")
        authError = true
    }

    var authError = false
    override fun onEvent(event: PusherEvent?) {
        event?.let {
            Logger.debug("Presence onEvent: ${it.eventName}, ${it.channelName}")
            realtimeEventHandler.handle(
                eventName = it.eventName,
                eventAsJson = it.data
            )
            // A delivered event shows the subscription is working, so the failure flag is cleared
            // only after the handler has run.
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Logger.debug("Presence onSubscriptionSucceeded $channelName")
    }

    override fun onUsersInformationReceived(
        channelName: String?,
        users: MutableSet<User>?
    ) {
        // unused
    }

    override fun userSubscribed(
        channelName: String?,
        user: User?
    ) {
        // unused
    }

    override fun userUnsubscribed(
        channelName: String?,
        user: User?
    ) {
        // unused
    }
}
