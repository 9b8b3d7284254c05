/*
 * Handles a notification's direct-reply broadcast by calling BeaconInitializer.initialize,
 * checking the action, reading the typed reply and notification id, then sending the reply and
 * recording it against that notification. The send runs on ioContext and the recording resumes on
 * uiContext, both inside one coroutine launched from a GlobalScope-based scope, so the work
 * continues after onReceive returns. Any failure in that coroutine is only logged by the shared
 * exceptionHandler.
 */
package app.beacon.reply

import android.content.Context
import android.content.Intent
import app.notification.BeaconPushNotifications as ChatDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import app.textinput.IntentKt
import logging.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.koin.mp.KoinPlatformTools as LazyModeProvider
import app.chat.usecase.SendChatMessageUseCase
import com.melvinia.beacon.BeaconInitializer
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import org.koin.core.component.KoinScopeComponent
import kotlin.coroutines.CoroutineContext

@OptIn(org.koin.core.annotation.KoinInternalApi::class) // the root scope
internal class ChatNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : KoinHolder {
    // Resolved from the component's own scope if it has one, otherwise from Koin's root scope
    private val chatService: SendChatMessageUseCase by lazy(LazyModeProvider.defaultLazyMode()) {
        val component: KoinHolder = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(SendChatMessageUseCase::class, null, null)
    }
    private val conversationStore: ChatDatastore by lazy(LazyModeProvider.defaultLazyMode()) {
        val component: KoinHolder = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(ChatDatastore::class, null, null)
    }

    /**
     * Receives failures from coroutines started by launch on scope, so an exception from sending
     * or recording is logged here rather than thrown to onReceive's caller.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Logger.error(
                throwable,
                "ChatNotificationReplyHandler CoroutineExceptionHandler caught: $throwable"
            )
        }

    /**
     * This scope is not bound to any lifecycle, so launched work is not cancelled when onReceive
     * returns.
     */
    private val scope: CoroutineScope =
        GlobalScope + this.exceptionHandler

    fun onReceive(context: Context, intent: Intent) {
        // This runs before the action check, so it happens for every intent received, including
        // ones that are then ignored.
        BeaconInitializer.initialize(context)
        val action = intent.action
        if (isChatReplyAction(action)) {
            handleChatReply(intent)
        }
    }

    private fun handleChatReply(intent: Intent) {
        // Falls back to 0 when the intent carries no notification id.
        val notificationId =
            intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
        val reply = IntentKt
            .getDirectReplyMessage(intent, "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
            .toString()

        // If the send throws, the coroutine fails before addReply runs, so a failed reply is
        // logged and never recorded.
        scope.launch(uiContext) {
            withContext(ioContext) {
                chatService(reply, ChatEventStatus.TO_UPLOAD)
            }
            // Runs back on uiContext and is reached only after the send completed without
            // throwing.
            conversationStore.addReply(notificationId, reply)
        }
    }

    private fun isChatReply(action: String): Boolean {
        return isChatReplyAction(action)
    }

    private fun isChatReplyAction(action: String?): Boolean {
        return "com.melvinia.beacon.ui.ACTION_CHAT_REPLY" == action
    }
}
