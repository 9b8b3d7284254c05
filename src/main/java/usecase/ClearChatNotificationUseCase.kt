package usecase

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.chat.ChatDatastore

/** Takes down the chat's notification once the chat itself is on screen. */
internal class ClearChatNotificationUseCase(private val context: Context, private val chatDatastore: ChatDatastore) {
    fun clearNotification() {
        NotificationManagerCompat.from(context).cancel(chatDatastore.chatId().hashCode())
    }
}
