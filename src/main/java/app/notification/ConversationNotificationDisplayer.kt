package app.notification

/** Takes down a conversation's reply notification once the conversation itself is on screen. */
class ConversationNotificationDisplayer(private val poster: NotificationPoster) {

    fun display(conversationId: String) {
        poster.cancelNotification(BeaconPushNotifications.conversationNotificationId(conversationId))
    }
}
