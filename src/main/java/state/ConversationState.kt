/*
 * States of the conversation screen: a loaded conversation, an error with its throwable, or a
 * further batch of thread rows plus whether more pages remain.
 */
package state

import mvi.MessageOutcome
import threads.ConversationItem
import ui.ConversationUi

/** The conversation screen's states. */
sealed class ConversationState : MessageOutcome {
    data class Conversation(val conversation: ConversationUi) : ConversationState()
    data class ConversationError(val throwable: Throwable) : ConversationState()
    data class MoreThreads(val items: List<ConversationItem>, val hasMore: Boolean) : ConversationState()
}
