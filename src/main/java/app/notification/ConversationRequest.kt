package app.notification

/** Creates the notification channels NotificationPoster posts to, before each post. */
interface ConversationRequest {
    fun createChannels()
}
