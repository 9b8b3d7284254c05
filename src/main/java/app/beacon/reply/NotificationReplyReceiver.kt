package app.beacon.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the direct replies typed in the SDK's notifications to the handler of their action. */
class NotificationReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.melvinia.beacon.ui.ACTION_CHAT_REPLY" -> ChatNotificationReplyHandler().onReceive(context, intent)
            "com.melvinia.beacon.ui.ACTION_REPLY" -> ConversationNotificationReplyHandler().onReceive(context, intent)
        }
    }
}
