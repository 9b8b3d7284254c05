/*
 * Maps chat failures to recovery actions on ChatState and HelpBot. A 404 ChatApiThrowable ends the
 * chat as agent-ended, a 401 during creation clears the chat state, and other API errors and
 * IOExceptions go to the help bot's general-error path. Any other throwable is passed to the
 * caller's unrecoverable action during creation and is ignored elsewhere.
 */
package com.melvinia.beacon.internal.data.remote.chat

import app.chat.ChatState
import app.chat.HelpBot
import logging.Logger
import java.io.IOException

internal class ChatErrorHandler(
    private val chatState: ChatState,
    private val helpBot: HelpBot
) {

    suspend fun handleChatCreationError(
        exception: Throwable,
        unrecoverableErrorAction: (Throwable) -> Unit
    ) {
        if (exception is ChatApiThrowable) {
            if (exception.isUnauthorized) {
                chatState.clear()
            } else {
                handleGeneralErrorWithHelpBot()
            }
        } else if (exception is IOException) {
            handleGeneralErrorWithHelpBot()
        } else {
            unrecoverableErrorAction.invoke(exception)
        }
    }

    /**
     * Returns true only when a 404 has ended the chat. Every other throwable is logged as a
     * warning and reported with false.
     */
    fun handleChatMissingOrIgnore(exception: Throwable): Boolean {
        return if (exception is ChatApiThrowable && exception.isMissing) {
            chatState.endChat(ChatState.ChatEndReason.AGENT_END_CHAT)
            true
        } else {
            Logger.warn(exception, "Ignored Error ${exception.message}")
            false
        }
    }

    suspend fun handleError(
        exception: Throwable
    ) {
        if (exception is ChatApiThrowable) {
            if (exception.isMissing) {
                chatState.endChat(ChatState.ChatEndReason.AGENT_END_CHAT)
            } else {
                handleGeneralErrorWithHelpBot()
            }
        } else if (exception is IOException) {
            handleGeneralErrorWithHelpBot()
        }
    }

    suspend fun handleGeneralErrorWithHelpBot() {
        helpBot.handleGeneralError()
    }
}
