/*
 * Does the same job as the presence listener for a Pusher private channel. Each non-null event's
 * name and data go to the realtime event handler, and authError is set on authentication failure
 * and cleared after any later event.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import logging.Logger

internal class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {
    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Logger.error(e, "private onAuthenticationFailure $message")
        authError = true
    }

    var authError = false
    override fun onEvent(event: PusherEvent?) {
        // Null events are dropped without logging and leave authError unchanged.
        event?.let {
            Logger.debug("private onEvent: ${it.eventName}, ${it.channelName}")
            realtimeEventHandler.handle(
                eventName = it.eventName,
                eventAsJson = it.data
            )
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Logger.debug("private onSubscriptionSucceeded $channelName")
    }
}
