package com.melvinia.beacon.internal.ui.domain.conversation

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.ui.R
import threads.ConversationItem
import ui.ThreadUi

/**
 * The conversation screen's list: one row a thread (body and its attachments), groups of older
 * threads shown as their threads. A tap on an attachment hands it and the conversation id on.
 */
internal class ThreadsAdapter(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit
) : RecyclerView.Adapter<ThreadsAdapter.Holder>() {

    private val threads = ArrayList<ThreadUi>()

    class Holder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_thread, parent, false)
    ) {
        val body: TextView = itemView.findViewById(R.id.threadBody)
        val attachments: LinearLayout = itemView.findViewById(R.id.attachmentsContainer)
    }

    fun entries(): ArrayList<ThreadUi> = ArrayList(threads)

    @JvmName("addThreads")
    fun addAll(items: List<ThreadUi>) {
        threads.addAll(items)
        notifyDataSetChanged()
    }

    fun addAll(items: List<ConversationItem>) = addAll(items.flatMap { item ->
        when (item) {
            is ConversationItem.ThreadItem -> listOf(item.thread)
            is ConversationItem.ThreadGroup -> item.threads.map { it.thread }
        }
    })

    fun clear() {
        threads.clear()
        notifyDataSetChanged()
    }

    fun showLoading(loading: Boolean) = Unit

    fun reset() = clear()

    override fun getItemCount() = threads.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val thread = threads[position]
        holder.body.text = thread.body
        holder.attachments.removeAllViews()
        thread.attachments.forEach { attachment ->
            val name = TextView(holder.itemView.context)
            name.text = attachment.filename
            name.setOnClickListener { attachmentClick(attachment, conversationId) }
            holder.attachments.addView(name)
        }
    }
}
