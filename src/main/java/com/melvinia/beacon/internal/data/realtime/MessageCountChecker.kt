/*
 * Runs a message-count check on a background coroutine every waitPeriodInMilli, which defaults to
 * 30 seconds, and invokes the callback given to start after each check that succeeds. start
 * replaces any running loop, so only one timer job is kept, and stop cancels that job. When the
 * chat error handler reports an error as handled, the loop ends; any other error is logged and
 * retried on the next cycle.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger as AppLogger
import app.chat.realtime.MessageCountCheckerUseCase
import kotlin.coroutines.CoroutineContext

internal class MessageCountChecker(
    private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    ioContext: CoroutineContext = Dispatchers.IO,
    private var timer: Job = Job(),
    private val waitPeriodInMilli: Long = 30000
) {

    private val logExceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppLogger.error(exception, "MessageCountChecker Coroutine ExceptionHandler Caught " + exception)
    }
    private val backgroundScope = CoroutineScope(ioContext + logExceptionHandler)

    private var pusherRefreshCallback: (() -> Unit) = {}

    // Checks the message count, then waits and schedules the next check
    suspend fun recursiveMessageCountCheck() {
        try {
            messageCountCheckerUseCase.invoke()
            pusherRefreshCallback.invoke()
        } catch (e: Throwable) {
            // A true result stops polling. stop cancels this same coroutine, so the loop ends at
            // the delay that follows.
            if (chatErrorHandler.handleChatMissingOrIgnore(e)) {
                stop()
            } else {
                AppLogger.warn("Ignoring Error checking the message count as we'll try again in soon. " + e.message)
            }
        }

        delay(waitPeriodInMilli)
        recursiveMessageCountCheck()
    }

    fun start(pusherRefresh: () -> Unit) {
        pusherRefreshCallback = pusherRefresh
        // Cancels the previous loop so that repeated start calls never run two loops at once.
        timer.cancel()
        timer = backgroundScope.launch { recursiveMessageCountCheck() }
    }

    fun stop() {
        if (timer.isActive) {
            timer.cancel()
        }
    }
}
