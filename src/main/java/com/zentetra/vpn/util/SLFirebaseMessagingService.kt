package com.zentetra.vpn.util

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.config.Configurator
import app.koin.KoinHolder
import app.notification.BeaconPushNotifications
import org.json.JSONObject

class SLFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The support SDK's pushes (chat and conversation replies) become its notifications.
        if (remoteMessage.data.containsKey("twi_action")) {
            KoinHolder.get().koin.get<BeaconPushNotifications>().show(remoteMessage.data)
            return
        }
        // Check if the message contains a data payload
        if (remoteMessage.data.isNotEmpty()) {
            // The string-keyed data map becomes a single JSON object. Messages with empty data are
            // ignored.
            val jsonObject = JSONObject(remoteMessage.data)
            Configurator.postMessage(jsonObject.toString())
        }
    }

    override fun onNewToken(token: String) {
        Configurator.sendPushToken(token)
    }
}
