/*
 * Creates a chat session with the server and records it locally, or first asks for an email when
 * settings require one. startChat chooses between those paths. createChat runs a fixed sequence:
 * identify the customer, refresh push registration, track the start, get and store a chat token,
 * send timeline events with the email, persist the result, and then clear the session and update
 * chat state.
 */
package app.chat.usecase

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.chat.ChatDatastore
import app.chat.ChatRepository
import app.chat.ChatState
import app.chat.ChatTracker
import app.notification.PushTokenManager
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import customer.IdentifyCustomerUseCase

internal class CreateChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatDatastore: ChatDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val uploadEventsPostChatCreationUseCase: UploadEventsPostChatCreationUseCase,
    private val tracker: ChatTracker,
    private val pushSubscriptionDelegate: PushTokenManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val getChatTokenUseCase: GetChatTokenUseCase,
    private val sendChatToServerUseCase: SendChatToServerUseCase,
) {

    suspend fun createChat() {
        identifyCustomerUseCase.identify()

        registerPushTokenIfNeeded()

        tracker.track(TimelineEvent.ChatStarted())

        // Read before the server call; an empty stored email becomes null here and then an empty
        // string at the send.
        val email = getStoredEmail()

        val chatToken = getChatTokenUseCase.getChatToken()

        // The token is stored in the chat datastore before the send call below.
        chatDatastore.setChatToken(chatToken)

        val timelineEvents = tracker.timelineEvents()

        val chatEnvelope = sendChatToServerUseCase(timelineEvents, email.orEmpty())

        // The persisted record supplies the customerId used for the post-creation upload.
        val db = chatRepository.persistChat(chatEnvelope)

        // Stores the current identification flag again
        datastore.setCustomerIdentified(datastore.isCustomerIdentified())

        tracker.flush()
        // Runs after the tracker flush, once the chat is persisted.
        datastore.clearChatSession()

        // State is marked created before the upload, and finish comes only after the upload
        // returns.
        chatState.markCreated()

        uploadEventsPostChatCreationUseCase(db.customerId)

        chatState.finish()
    }


    suspend fun startChat(emailProvided: Boolean) {
        when {
            // When an email is required but not provided, the user is asked for one and no chat is
            // created.
            shouldRequireEmail(emailProvided) -> chatState.askForEmail()

            else -> createChat()
        }
    }

    fun getStoredEmail(): String? = datastore.email().ifEmpty { null }

    fun shouldRequireEmail(emailProvided: Boolean): Boolean =
        datastore.isChatEnabled() && datastore.getChatSettings().requireEmail && !emailProvided

    suspend fun registerPushTokenIfNeeded() {
        // Only refreshes an existing registration; an unregistered token is left alone.
        if (pushSubscriptionDelegate.isRegistered()) {
            pushSubscriptionDelegate.refreshRegistration()
        }
    }
}
