package app.ui

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Renews the push token when the config asks for it: the old token is deleted and a new one
 * requested; Firebase hands the new token to the messaging service's onNewToken, which registers it.
 */
object PushTokenManager {
    @JvmStatic
    fun refreshToken(context: Context) {
        val messaging = FirebaseMessaging.getInstance()
        messaging.deleteToken().addOnCompleteListener { messaging.token }
    }
}
