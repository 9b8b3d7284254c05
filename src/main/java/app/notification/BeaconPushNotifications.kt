/*
 * show routes each push by its twi_action. A conversation reply is parsed and built here, and
 * every other push goes through BeaconNotificationParser. Every kind then goes through the private
 * post, which builds a NotificationCompat notification and hands it to NotificationPoster. The
 * notification id is a hashCode of the conversation or chat id. That same number is the
 * PendingIntent request code, goes into the reply broadcast as an extra, and is what addReply and
 * ConversationNotificationDisplayer use to find the notification again.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.attachment.LocalizedStrings
import app.beacon.reply.NotificationReplyReceiver
import app.notification.BeaconChatNotification.ChatEndedNotification
import app.notification.BeaconChatNotification.ChatInactivityNotification
import app.notification.BeaconChatNotification.ChatReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.ui.R

/**
 * Turns the SDK's pushes (data messages with a twi_action) into notifications: an agent's chat
 * reply, the chat ended, chat inactivity, and an agent's reply to a conversation. The two replies
 * carry a direct-reply action for NotificationReplyReceiver; once a direct reply is sent, addReply
 * adds it to its notification. Opening a chat notification opens the chat, a conversation's the
 * conversation. A push with another action posts nothing.
 */
internal class BeaconPushNotifications(
    private val context: Context,
    private val poster: NotificationPoster,
    private val strings: LocalizedStrings
) {

    fun show(data: Map<String, String>) {
        // Conversation replies are recognised by their action before the parser sees the data; the
        // method returns once the reply is posted.
        if (data["twi_action"] == BeaconConversationReplyNotification.ACTION) {
            val reply = BeaconConversationReplyNotification.parse(data)
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an already running conversation
            // screen instead of stacking a second copy on top.
            val open = Intent().setClassName(context, CONVERSATION_SCREEN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.melvinia.beacon.EXTRA_MESSAGE", reply.conversationId)
            val answer = Intent("com.melvinia.beacon.ui.ACTION_REPLY")
                .putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", reply.conversationId)
            // The id comes from conversationNotificationId, so a new reply in the same
            // conversation reposts under the same id and replaces the earlier notification.
            post(
                conversationNotificationId(reply.conversationId), strings.notificationChannelId,
                reply.title ?: strings.defaultConversationNotificationTitle, reply.body, open,
                reply.agentName ?: strings.conversationDefaultAgentName, answer
            )
            return
        }
        // A single open intent serves all three chat kinds; each chat kind carries no extras of
        // its own.
        val chat = Intent().setClassName(context, CHAT_SCREEN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // All three chat kinds use chatId.hashCode(), so a chat-ended or inactivity notice
        // replaces that chat's last reply notification. An unknown kind falls through to Unit and
        // nothing is posted.
        when (val notification = BeaconNotificationParser().parse(data)) {
            is ChatReplyNotification -> post(
                notification.chatId.hashCode(), strings.chatNotificationChannelId,
                notification.title ?: strings.agentRepliedDefaultTitle, notification.body, chat,
                notification.agentName ?: strings.defaultAgentName, Intent("com.melvinia.beacon.ui.ACTION_CHAT_REPLY")
            )
            is ChatEndedNotification -> post(
                notification.chatId.hashCode(), strings.chatNotificationChannelId,
                strings.chatEndedTitle, notification.body, chat
            )
            is ChatInactivityNotification -> post(
                notification.chatId.hashCode(), strings.chatNotificationChannelId,
                strings.inactivityNotificationTitle, notification.body, chat
            )
            else -> Unit
        }
    }

    /** Shows the customer's direct reply under the agent's message in the notification it answers. */
    fun addReply(notificationId: Int, reply: String) {
        // The method returns quietly if the notification is gone or has no MessagingStyle. The
        // ended and inactivity notices are posted without that style.
        val notification = poster.getActiveNotification(notificationId) ?: return
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification) ?: return
        // In MessagingStyle a null person marks the message as the user's own, so the reply shows
        // as sent by the user.
        style.addMessage(reply, System.currentTimeMillis(), null as Person?)
        // The new builder starts from the posted notification, so the other settings stay the same
        // and only the style with the added message changes.
        poster.postNotification(notificationId, NotificationCompat.Builder(context, notification).setStyle(style).build())
    }

    fun addReply(notificationId: Int, conversationId: String, reply: String) = addReply(notificationId, reply)

    private fun post(
        id: Int,
        channelId: String,
        title: String,
        body: String,
        open: Intent,
        agentName: String? = null,
        answer: Intent? = null
    ) {
        // The id is also the request code, so each chat or conversation keeps a PendingIntent of
        // its own. FLAG_UPDATE_CURRENT refreshes that intent's extras when the same id is posted
        // again.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.hs_beacon_ic_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // Only the two reply kinds pass an answer intent. They get the messaging style with the
        // agent's message and a direct-reply action.
        if (answer != null) {
            val user = Person.Builder().setName(strings.notificationDefaultUsersName).build()
            builder.setStyle(
                NotificationCompat.MessagingStyle(user).setConversationTitle(title)
                    .addMessage(body, System.currentTimeMillis(), Person.Builder().setName(agentName).build())
            )
            // The broadcast goes to NotificationReplyReceiver and carries the notification id,
            // which is the number addReply needs to find the notification.
            answer.setClass(context, NotificationReplyReceiver::class.java).putExtra("android.intent.extra.NOTIFICATION_ID", id)
            // Mutable, so the system can fill in the reply the user types.
            val sendReply = PendingIntent.getBroadcast(context, id, answer, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // The RemoteInput key is the name under which the system puts the typed text into the
            // broadcast's results.
            val input = RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY").setLabel(strings.replyActionLabel).build()
            builder.addAction(NotificationCompat.Action.Builder(0, strings.replyActionLabel, sendReply).addRemoteInput(input).build())
        }
        poster.postNotification(id, builder.build())
    }

    companion object {
        private const val CHAT_SCREEN = "com.melvinia.beacon.internal.chat.domain.chat.ChatActivity"
        private const val CONVERSATION_SCREEN = "com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity"

        /**
         * This is public so that ConversationNotificationDisplayer cancels with the same id that
         * show posts under. Two conversation ids with equal hash codes would share one
         * notification.
         */
        fun conversationNotificationId(conversationId: String) = conversationId.hashCode()
    }
}
