package com.melvinia.beacon.internal.chat.domain.chat.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat3.ChatAttachmentUi
import app.chat3.ChatEventUi
import app.chat3.ChatMessageUi

/** The chat's message list: one text row per app.chat3 event (a message's body, an attachment's name). */
internal class ChatAdapter : RecyclerView.Adapter<ChatAdapter.Row>() {

    private var items: List<ChatEventUi> = emptyList()

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setItems(events: List<ChatEventUi>) {
        if (events == items) return
        items = events
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.text.text = when (val item = items[position]) {
            is ChatMessageUi -> item.body
            is ChatAttachmentUi -> item.name
            else -> ""
        }
    }
}
