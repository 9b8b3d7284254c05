/*
 * Adapts the chat realtime authenticator to the Pusher client's Authorizer callback. A Success
 * result returns its token to Pusher, and an Error result becomes an AuthorizationFailureException
 * carrying the error message. Each failure on a named channel is recorded, so callers can poll
 * hasAuthErrorOccurred and must call resetAuthErrorFlags to clear the record.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import app.chat.realtime.RealtimeAuthenticator
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import logging.Logger

class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthenticator
) : Authorizer {
    @Throws(AuthorizationFailureException::class)
    override fun authorize(
        channelName: String?,
        socketId: String?
    ): String {
        val authResult = realtimeAuthBlockingUseCase.authenticate(channelName, socketId)
        // Any result that is not Success is handled as an Error.
        return when (authResult) {
            is RealtimeAuthenticator.AuthResult.Success -> authResult.token
            else -> {
                authResult as RealtimeAuthenticator.AuthResult.Error
                addAuthErrorFlagIfNeeded(channelName)
                throw AuthorizationFailureException(authResult.message)
            }
        }
    }

    /**
     * Holds one entry per failure with a non-empty channel name, so repeated failures on one
     * channel add repeated entries.
     */
    private val authErrors = mutableListOf<String>()

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        if (channelName.isNullOrEmpty().not()) {
            Logger.info("failed to get authToken for $channelName")
            authErrors.add(channelName!!)
        }
    }

    fun hasAuthErrorOccurred(): Boolean = authErrors.isNotEmpty()

    fun resetAuthErrorFlags() {
        authErrors.clear()
    }
}
