/*
 * Shows a chat's events as a RecyclerView list and picks one of seven row kinds for each event.
 * setItems swaps in a whole new list and redraws it. getItemViewType reads the event at a position
 * to choose a kind, onCreateViewHolder builds the matching holder with the adapter's callbacks
 * wired in, and onBindViewHolder hands that same event to the holder. A tap on a row reaches the
 * screen only through the four constructor callbacks.
 */
package com.melvinia.beacon.internal.chat.domain.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.BaseChatViewHolder
import app.chat.adapter.ChatAttachmentViewHolder
import app.chat.adapter.ChatImageItemViewHolder
import app.chat.adapter.ChatMessageViewHolder
import app.chat.adapter.CustomerAttachmentViewHolder2
import app.chat.adapter.CustomerMessageViewHolder
import app.chat.adapter.LineItemViewHolder
import app.attachment.Throttle
import app.chat3.ChatAttachmentUi
import app.chat3.ChatEventUi
import app.chat3.ChatMessageUi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.ui.R

/**
 * The chat's transcript over the app/chat/adapter rows: agent and bot messages (with the typing
 * dots), the customer's messages (a failed one resends on tap), line items, the customer's images
 * (a tap opens the image; a failed one resends on tap), the agent's images (a tap opens the image)
 * and files (a tap opens the file); a customer's other file is a plain row with its name.
 */
internal class ChatAdapter(
    private val onResendMessage: (ChatMessageUi) -> Unit,
    private val onResendAttachment: (ChatAttachmentUi) -> Unit,
    private val onImageTap: (String, View) -> Unit,
    private val onOpenAttachment: (ChatAttachmentUi) -> Unit
) : RecyclerView.Adapter<BaseChatViewHolder<ChatEventUi>>() {

    /**
     * setItems replaces this list as a whole and never changes it in place; each position lookup
     * below reads it.
     */
    private var items: List<ChatEventUi> = emptyList()

    /**
     * Row for a customer's non-image attachment: the platform's one-line list item, whose root
     * view is a TextView, showing the file name.
     */
    private class AttachmentRow(val text: TextView) : BaseChatViewHolder<ChatEventUi>(text) {
        override fun bind(event: ChatEventUi) {
            text.text = (event as ChatAttachmentUi).name
        }
    }

    /**
     * An equal list (List equality, compared element by element) returns early, so an unchanged
     * event list causes no redraw. Otherwise every visible row is rebound, because no item-level
     * change is reported.
     */
    fun setItems(events: List<ChatEventUi>) {
        if (events == items) return
        items = events
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Attachments are sorted by author first and then by image flag: a customer's image gives
     * CUSTOMER_IMAGE, a customer's other file ATTACHMENT, an agent's image AGENT_IMAGE and any
     * other agent file AGENT_FILE.
     */
    override fun getItemViewType(position: Int): Int {
        val attachment = items[position] as? ChatAttachmentUi
        if (attachment != null) {
            return when {
                attachment.attachmentAuthor.isCustomer -> if (attachment.isImage) CUSTOMER_IMAGE else ATTACHMENT
                attachment.isImage -> AGENT_IMAGE
                else -> AGENT_FILE
            }
        }
        val item = items[position] as? ChatMessageUi ?: return ATTACHMENT
        return when {
            // The line-item check comes before the author check, so a line item gets a LINE_ITEM
            // row whoever wrote it.
            item.messageType == ChatEventType.lineItem -> LINE_ITEM
            item.messageAuthor.isCustomer -> CUSTOMER_MESSAGE
            else -> MESSAGE
        }
    }

    /**
     * The cast is unchecked because each holder is typed to its own event kind. It holds because a
     * holder is only bound to events at positions whose type chose that holder.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChatViewHolder<ChatEventUi> {
        val inflater = LayoutInflater.from(parent.context)
        val holder: BaseChatViewHolder<*> = when (viewType) {
            LINE_ITEM -> LineItemViewHolder(inflater.inflate(R.layout.hs_beacon_item_chat_line_item, parent, false))
            CUSTOMER_MESSAGE -> CustomerMessageViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_chat_customer_message, parent, false)
            ) { onResendMessage(it) }
            CUSTOMER_IMAGE -> CustomerAttachmentViewHolder2(
                inflater.inflate(R.layout.hs_beacon_item_chat_customer_image, parent, false),
                { onResendAttachment(it) }, { url, view -> onImageTap(url, view) }
            )
            AGENT_IMAGE -> ChatImageItemViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_chat_agent_image, parent, false)
            ) { url, view -> onImageTap(url, view) }
            AGENT_FILE -> ChatAttachmentViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_chat_agent_file, parent, false), { onOpenAttachment(it) }, Throttle(1000L)
            )
            MESSAGE -> ChatMessageViewHolder(inflater.inflate(R.layout.hs_beacon_item_chat_agent_message, parent, false))
            else -> AttachmentRow(inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)
        }
        return holder as BaseChatViewHolder<ChatEventUi>
    }

    override fun onBindViewHolder(holder: BaseChatViewHolder<ChatEventUi>, position: Int) = holder.bind(items[position])

    /**
     * These are RecyclerView view-type ids and must stay distinct, because holders are recycled
     * only between rows of the same type.
     */
    private companion object {
        const val MESSAGE = 0
        const val CUSTOMER_MESSAGE = 1
        const val LINE_ITEM = 2
        const val ATTACHMENT = 3
        const val CUSTOMER_IMAGE = 4
        const val AGENT_IMAGE = 5
        const val AGENT_FILE = 6
    }
}
