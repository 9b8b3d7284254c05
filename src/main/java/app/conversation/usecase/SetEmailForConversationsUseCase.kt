package app.conversation.usecase

import validation.mustBeValidEmail
import app.state.ConversationsState
import app.beacon.messages.ShowPreviousMessagesUseCase
import datastore.BeaconDatastore

class SetEmailForConversationsUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {
    /**
     * Blank input is checked first and never reaches mustBeValidEmail; only an email passing it is
     * saved.
     */
    suspend fun setEmailForConversations(email: String): ConversationsState = when {
        email.isBlank() -> ConversationsState.Refreshing
        !email.mustBeValidEmail() -> ConversationsState.Empty
        else -> saveEmailAndShowPreviousMessages(email)
    }

    /**
     * The email is stored before previous messages load; that load's state is returned unchanged.
     */
    suspend fun saveEmailAndShowPreviousMessages(email: String): ConversationsState {
        dataStore.setEmail(email)
        return showPreviousMessagesUseCase.loadPreviousMessages()
    }
}
