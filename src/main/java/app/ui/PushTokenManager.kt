package app.ui

import android.content.Context

/**
 * Stand-in for the push-token refresh: the token comes from Firebase Cloud Messaging, which is not
 * in this build, so there is no token to renew and this does nothing. The token that arrives
 * through the messaging service still reaches Configurator.sendPushToken.
 */
object PushTokenManager {
    @JvmStatic
    fun refreshToken(context: Context) {
    }
}
