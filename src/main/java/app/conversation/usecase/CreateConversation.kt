/*
 * Sends the contact form's draft as a new conversation. It reports success together with whether
 * the datastore now holds a conversation.
 */
package app.conversation.usecase

import app.mock.BeaconApiClient
import beacon.ui.state.FormState
import beacon.ui.state.MessageAction
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import mvi.MessageOutcome

/** Starts a conversation from the contact form's draft, with its filled custom fields. */
class CreateConversation(private val apiClient: BeaconApiClient, private val datastore: BeaconDatastore) {

    suspend fun create(action: MessageAction.SendMessage): MessageOutcome {
        val draft = action.formFieldValues
        // Blank custom field answers, empty or whitespace only, are dropped before sending. No
        // attachments or extra data are passed.
        val customFields = draft.customFieldValues.values.filter { it.value.isNotBlank() }
        apiClient.createConversation(draft, customFields, emptyList(), emptyMap())
        return FormState.MessageSent(datastore.hasConversation())
    }
}
