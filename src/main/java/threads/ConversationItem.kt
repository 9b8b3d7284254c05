package threads

import ui.ThreadUi

/**
 * A row of the conversation list: one thread, or older threads folded into a group that a
 * "show more" row opens. The reducer names them ThreadItem and ThreadGroup, the list's adapter
 * ConversationAdapterItem.Message and ShowMore.
 */
sealed class ConversationItem {
    data class Message(val thread: ThreadUi) : ConversationItem()
    data class ShowMore(val items: List<Message>) : ConversationItem()
}
