package beacon.conversation

import androidx.recyclerview.widget.DiffUtil
import threads.ConversationItem

/** Two rows are the same thread when its id and time match (a chat's events share their thread's id). */
internal object ConversationItemDiff {
    fun create() = object : DiffUtil.ItemCallback<ConversationItem>() {
        override fun areItemsTheSame(oldItem: ConversationItem, newItem: ConversationItem) =
            if (oldItem is ConversationItem.Message && newItem is ConversationItem.Message)
                oldItem.thread.id == newItem.thread.id && oldItem.thread.createdAt == newItem.thread.createdAt
            else oldItem == newItem

        override fun areContentsTheSame(oldItem: ConversationItem, newItem: ConversationItem) = oldItem == newItem
    }
}
