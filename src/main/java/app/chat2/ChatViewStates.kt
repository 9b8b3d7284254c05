/*
 * A parameter left out keeps the current field's value. The arguments go to the constructor in the
 * order the parameters are declared, so reordering either side would put values into the wrong
 * fields. The other two extensions read the ended flag and pick the attachment items out of the
 * event list.
 */
package app.chat2

import app.chat3.ChatAttachmentUi
import app.chat3.ChatEventUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import app.chat3.AuthorUi

/** ChatReducer's names for ChatViewState's copy and fields. */
internal fun ChatViewState.copy(
    status: ChatViewStateUpdate = chatViewStateUpdate,
    messages: List<ChatEventUi> = events,
    availableAgents: List<BeaconAgent> = agents,
    assignedAgent: AuthorUi? = this.assignedAgent,
    allowAttachments: Boolean = enableAttachments,
    disableInputs: Boolean = isCreatingChat,
    addEmailInputForm: Boolean = emailRequired,
    addRating: Boolean = isRatingChat,
    endedReason: ChatViewState.ChatEndedReason? = chatEndedReason
) = ChatViewState(status, messages, availableAgents, assignedAgent, allowAttachments, disableInputs, addEmailInputForm, addRating, endedReason)

internal val ChatViewState.isEnded: Boolean get() = chatEnded

/** The attachments shown in the chat. */
internal val ChatViewState.attachments: List<ChatAttachmentUi> get() = events.filterIsInstance<ChatAttachmentUi>()
