package app.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Takes down a conversation's reply notification once the conversation itself is on screen. */
class ConversationNotificationDisplayer(private val context: Context) {

    fun display(conversationId: String) {
        NotificationManagerCompat.from(context).cancel(conversationId, 0)
    }
}
