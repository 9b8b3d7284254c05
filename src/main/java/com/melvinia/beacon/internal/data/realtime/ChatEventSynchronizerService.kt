/*
 * Starts the periodic message-count checks, each followed by a pusher connection refresh, then
 * opens the connection; stop disconnects first and then halts the checker.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class ChatEventSynchronizerService(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherService
) {

    fun start() {
        messageCountChecker.start {
            pusherService.refreshConnectionIfNeeded()
        }
        pusherService.connect()
    }

    fun stop() {
        pusherService.disconnect()
        messageCountChecker.stop()
    }
}
