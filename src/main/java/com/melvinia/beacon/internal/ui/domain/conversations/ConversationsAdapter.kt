/*
 * Feeds LoadingListAdapter one row layout and a footer holder over a bare View. Each row holder
 * fills the subject, preview and update time of one conversation preview, leaving a missing field
 * as empty text, and sends a tap on the row to the given callback.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.attachment.LocalizedStrings
import app.list.LoadingListAdapter
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.ui.R

/** The previous conversations: subject, preview and last update of each; a tap opens the conversation. */
internal class ConversationsAdapter(itemClick: (ConversationPreviewApi) -> Unit, private val strings: LocalizedStrings) :
  LoadingListAdapter<ConversationPreviewApi>(itemClick, false) {

  override fun getDefaultViewType() = R.layout.hs_beacon_item_conversations

  // No footer row: type 0.
  override fun getFooterViewType() = 0

  /**
   * The footer is an empty View with no content of its own.
   */
  override fun createFooterViewHolder(parent: ViewGroup) = FooterViewHolder(View(parent.context))

  /**
   * The just-now text is read from strings for each created holder so that relativeTime can label
   * very recent updates with it.
   */
  override fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<ConversationPreviewApi> =
    ConversationHolder(LayoutInflater.from(parent.context).inflate(defaultViewType, parent, false), strings.justNowText)

  private class ConversationHolder(view: View, private val justNow: String) : ItemViewHolder<ConversationPreviewApi>(view) {
    // The views are looked up on every bind, so a recycled row's three texts and its click
    // listener are all overwritten for the new item.
    override fun bind(item: ConversationPreviewApi, itemClick: (ConversationPreviewApi) -> Unit) {
      itemView.findViewById<TextView>(R.id.conversationSubject).text = item.subject.orEmpty()
      itemView.findViewById<TextView>(R.id.conversationPreview).text = item.preview.orEmpty()
      // A null updatedAt leaves the date empty instead of showing any time.
      itemView.findViewById<TextView>(R.id.conversationDate).text = item.updatedAt?.relativeTime(justNow).orEmpty()
      itemView.setOnClickListener { itemClick(item) }
    }
  }
}
