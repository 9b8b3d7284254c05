/*
 * Handles a conversation direct-reply broadcast by calling BeaconInitializer.initialize, matching
 * the action and requiring a conversation id before reading the typed reply. It then sends the
 * reply on ioContext and records it on uiContext under the notification and conversation ids, in a
 * coroutine launched from a GlobalScope-based scope that outlives onReceive. Failures are only
 * logged through exceptionHandler.
 */
package app.beacon.reply

import android.content.Context
import android.content.Intent
import app.notification.BeaconPushNotifications as ConversationDatastore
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
import app.conversation.usecase.SendReplyUseCase
import com.melvinia.beacon.BeaconInitializer
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import org.koin.core.component.KoinScopeComponent
import kotlin.coroutines.CoroutineContext

@OptIn(org.koin.core.annotation.KoinInternalApi::class) // the root scope
internal class ConversationNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : KoinHolder {
    // Resolved from the component's own scope if it has one, otherwise from Koin's root scope
    private val conversationService: SendReplyUseCase by lazy(LazyModeProvider.defaultLazyMode()) {
        val component: KoinHolder = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(SendReplyUseCase::class, null, null)
    }
    private val conversationStore: ConversationDatastore by lazy(LazyModeProvider.defaultLazyMode()) {
        val component: KoinHolder = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(ConversationDatastore::class, null, null)
    }

    /**
     * Catches exceptions from coroutines launched on scope, so a failed send or store update is
     * logged instead of reaching the broadcast caller.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Logger.error(
                throwable,
                "ConversationNotificationReplyHandler CoroutineExceptionHandler caught $throwable"
            )
        }

    /**
     * Launched work is not cancelled when onReceive returns, because this scope has no owning
     * lifecycle.
     */
    private val scope: CoroutineScope =
        GlobalScope + this.exceptionHandler

    fun onReceive(context: Context, intent: Intent) {
        // Called for every received intent, before the action is checked.
        BeaconInitializer.initialize(context)
        val action = intent.action
        if (isConversationReplyAction(action)) {
            handleConversationReply(intent)
        }
    }

    private fun handleConversationReply(intent: Intent) {
        // A missing notification id becomes 0.
        val notificationId =
            intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
        val conversationId = intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID")
        // Without a conversation id the intent is dropped silently: nothing is sent, recorded or
        // logged, and no coroutine starts.
        if (conversationId != null) {
            val reply = IntentKt
                .getDirectReplyMessage(intent, "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
                .toString()

            // An exception from sendReply ends the coroutine before the store is updated, so only
            // successfully sent replies are recorded.
            scope.launch(uiContext) {
                withContext(ioContext) {
                    conversationService.sendReply(conversationId, reply, emptyList())
                }
                // Runs on uiContext after sendReply returned normally, storing the reply under
                // both the notification id and the conversation id.
                conversationStore.addReply(notificationId, conversationId, reply)
            }
        }
    }

    private fun isConversationReply(action: String): Boolean {
        return isConversationReplyAction(action)
    }

    private fun isConversationReplyAction(action: String?): Boolean {
        return "com.melvinia.beacon.ui.ACTION_REPLY" == action
    }
}
