package threads

import ui.ThreadUi

/** A row of the conversation list: one thread, or older threads folded into a group. */
sealed class ConversationItem {
    data class ThreadItem(val thread: ThreadUi) : ConversationItem()
    data class ThreadGroup(val threads: List<ThreadItem>) : ConversationItem()
}
