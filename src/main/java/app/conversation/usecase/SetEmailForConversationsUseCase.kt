/*
 * Checks an email before using it: blank input yields Refreshing, an invalid address yields Empty,
 * and only a valid one is saved to the datastore, after which previous messages are loaded and
 * their state is returned.
 */
package app.conversation.usecase

import com.melvinia.beacon.internal.core.extensions.isValidEmail
import app.state.ConversationsState
import app.beacon.messages.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

class SetEmailForConversationsUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {
    suspend fun setEmailForConversations(email: String): ConversationsState = when {
        // Blank is tested first, so whitespace-only input never reaches the validity check.
        email.isBlank() -> ConversationsState.Refreshing.instance
        !email.isValidEmail() -> ConversationsState.Empty.instance
        else -> saveEmailAndShowPreviousMessages(email)
    }

    suspend fun saveEmailAndShowPreviousMessages(email: String): ConversationsState {
        dataStore.saveEmail(email)
        return showPreviousMessagesUseCase.loadPreviousMessages()
    }
}
