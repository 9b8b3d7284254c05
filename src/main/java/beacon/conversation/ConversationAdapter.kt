/*
 * Shows a paged conversation as a list of message rows and show-more rows, choosing a view type,
 * layout and holder for each item. The constructor's callbacks for attachment, show-more and link
 * taps are handed to each holder, which calls them with the conversation id or the linked-article
 * map. A message holder sets the text and visibility of every view on each bind, because the list
 * reuses holders for other items. A show-more tap reports the row's position and the items it
 * stands for, and replaceItemRange can swap one row for a list of items.
 */
package beacon.conversation

import android.annotation.SuppressLint
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.attachment.LocalizedStrings
import app.list.PagedLoadingListAdapter
import app.textinput.TextInputStylesKt
import app.textinput.hide
import app.textinput.makeInvisible
import app.textinput.setDebouncedClickListener
import app.textinput.setVisibleIf
import app.textinput.show
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_conversation.view.*
import kotlinx.android.synthetic.main.hs_beacon_item_conversation_show_more.view.showMore
import threads.ConversationItem as ConversationAdapterItem

internal class ConversationAdapter(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    private val showMoreClicked: (Int, List<ConversationAdapterItem>) -> Unit,
    private val stringResolver: LocalizedStrings,
    private val hyperlinkClicked: (String, Map<String, String>) -> Unit
) : PagedLoadingListAdapter<ConversationAdapterItem>(ConversationItemDiff.create()) {

    /**
     * Each message holder keeps the map instance it was given when it was created, so a new map
     * assigned here reaches only holders created afterwards.
     */
    var linkedArticleIds: Map<String, String> = mapOf()

    /**
     * Each view type gets its layout from getLayoutResId, so the layout and the holder always
     * match; any other view type throws IllegalStateException through error().
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<ConversationAdapterItem> {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_SHOW_MORE -> {
                val view = inflater.inflate(getLayoutResId(viewType), parent, false)
                ConversationViewHolder.ShowMoreViewHolder(
                    view, showMoreClicked, stringResolver
                )
            }
            VIEW_TYPE_MESSAGE -> {
                val view = inflater.inflate(getLayoutResId(viewType), parent, false)
                ConversationViewHolder.MessageViewHolder(
                    view,
                    attachmentClick,
                    conversationId,
                    stringResolver,
                    hyperlinkClicked,
                    linkedArticleIds
                )
            }
            else -> error("Unknown ViewType \"$viewType\" received")
        }
    }

    /**
     * After the base class hides the loading row, the article map is reset to empty, so holders
     * created from then on get no linked articles.
     */
    override fun hideLoadingMore(showFooter: Boolean) {
        super.hideLoadingMore(showFooter)
        linkedArticleIds = mapOf()
    }

    /**
     * The when has no else branch, so the compiler requires these two cases to cover every item
     * type.
     */
    override fun getDefaultViewType(position: Int): Int {
        return when (getItem(position)) {
            is ConversationAdapterItem.Message -> VIEW_TYPE_MESSAGE
            is ConversationAdapterItem.ShowMore -> VIEW_TYPE_SHOW_MORE
        }
    }

    /**
     * Any view type other than show-more falls back to the message layout.
     */
    fun getLayoutResId(viewType: Int) = when (viewType) {
        VIEW_TYPE_SHOW_MORE -> R.layout.hs_beacon_item_conversation_show_more
        else -> R.layout.hs_beacon_item_conversation
    }

    sealed class ConversationViewHolder(
        override val containerView: View
    ) : ItemViewHolder<ConversationAdapterItem>(containerView),
        LayoutContainer {

        class ShowMoreViewHolder(
            containerView: View,
            private val showMoreClicked: (Int, List<ConversationAdapterItem>) -> Unit,
            private val stringResolver: LocalizedStrings
        ) : ConversationViewHolder(containerView) {
            override fun bind(item: ConversationAdapterItem, itemClick: (ConversationAdapterItem) -> Unit) {
                containerView.showMore.text = stringResolver.getShowMoreConversationText()
                containerView.showMore.setDebouncedClickListener {
                    // adapterPosition is read when the tap happens, not at bind time, so it
                    // reflects moves made since binding. The cast holds because only ShowMore
                    // items get this view type.
                    showMoreClicked(adapterPosition, (item as ConversationAdapterItem.ShowMore).items)
                }
            }
        }

        class MessageViewHolder(
            containerView: View,
            private val attachmentClick: (BeaconAttachment, String) -> Unit,
            private val conversationId: String,
            private val stringResolver: LocalizedStrings,
            private val hyperlinkClicked: (String, Map<String, String>) -> Unit,
            private val linkedArticleIds: Map<String, String>
        ) : ConversationViewHolder(containerView) {

            @SuppressLint("SetTextI18n")
            private fun bindSenderName() {
                // The text is set here on every bind, and the author branch in bind then decides
                // whether the line is visible.
                containerView.messagedReceived.text =
                    stringResolver.getReceivedText() + ". " + stringResolver.getWaitingForAnswerText()
            }

            private fun bindThreadDate(createdAt: String) {
                containerView.threadDate.text = createdAt.relativeTime(stringResolver.getJustNowText())
            }

            private fun bindThreadBody(
                body: String,
                linkedArticleIds: Map<String, String>,
                hyperlinkClicked: (String, Map<String, String>) -> Unit
            ) {
                // The empty case hides the view and the other case shows it again, because a
                // reused holder may still have it hidden from an earlier item.
                if (body.isEmpty()) {
                    containerView.threadBody.hide()
                } else {
                    // The text and LinkMovementMethod are set before the formatting helpers run on
                    // the view, so link spans respond to taps; each tapped url is passed on
                    // together with the article map.
                    return containerView.threadBody.run {
                        text = body
                        movementMethod = LinkMovementMethod.getInstance()
                        TextInputStylesKt.formatAsHtmlWithImages(this)
                        TextInputStylesKt.setUrlClickHandler(this) { url -> hyperlinkClicked.invoke(url, linkedArticleIds) }
                        show()
                    }
                }
            }

            private fun bindAttachments(
                attachments: List<BeaconAttachment>,
                attachmentClicked: (BeaconAttachment, String) -> Unit,
                conversationId: String
            ) {
                if (attachments.isEmpty()) {
                    containerView.attachmentsContainer.hide()
                } else {
                    // Old rows are removed first so that a reused holder does not keep the
                    // previous message's attachments. For example, a holder that showed 3 files
                    // and is bound to a message with 1 file ends with 1 row.
                    containerView.attachmentsContainer.removeAllViews()
                    attachments.forEach { attachment ->
                        val layoutInflater = LayoutInflater.from(this.itemView.context)
                        val textView = layoutInflater.inflate(
                            R.layout.hs_beacon_view_conversation_attachment,
                            containerView.attachmentsContainer,
                            false
                        ) as TextView
                        textView.text = attachment.filename
                        textView.setOnClickListener {
                            attachmentClicked.invoke(attachment, conversationId)
                        }
                        containerView.attachmentsContainer.addView(textView)
                    }

                    containerView.attachmentsContainer.show()
                }
            }

            override fun bind(
                item: ConversationAdapterItem,
                itemClick: (ConversationAdapterItem) -> Unit
            ) {
                // The cast holds because only Message items get the message view type.
                val conversation = item as ConversationAdapterItem.Message

                val thread = conversation.thread

                bindSenderName()

                // Agent threads show the label and, only for the last message, the received line.
                // Customer threads show an avatar or initials and the name. Bot threads hide all
                // three views.
                when (val author = thread.author) {
                    is ui.Author.Agent ->
                        showAgentOwner(thread.lastMessage)
                    is ui.Author.Customer ->
                        bindOwner(author)
                    is ui.Author.Bot ->
                        hideOwner()
                }

                bindThreadDate(thread.createdAt)
                bindUnreadIndicator(!thread.customerViewed)
                bindThreadBody(thread.body, linkedArticleIds, hyperlinkClicked)
                bindAttachments(thread.attachments, attachmentClick, conversationId)
            }

            /**
             * If the name is null, the label is hidden rather than left with another item's name.
             */
            private fun bindOwner(author: ui.Author.Customer) {
                containerView.messagedReceived.hide()
                containerView.ownerImage.run {
                    renderAvatarOrInitials(author.initials, author.image)
                    show()
                }
                if (author.name != null) {
                    containerView.ownerLabel.text = author.name
                    containerView.ownerLabel.show()
                } else {
                    containerView.ownerLabel.hide()
                }
            }

            private fun showAgentOwner(isLastMessage: Boolean) {
                containerView.ownerImage.hide()
                containerView.ownerLabel.text = stringResolver.getYou()
                containerView.ownerLabel.show()
                // The received line set in bindSenderName is visible only when this thread is the
                // last message.
                containerView.messagedReceived.setVisibleIf(isLastMessage)
            }

            private fun hideOwner() {
                containerView.messagedReceived.hide()
                containerView.ownerImage.hide()
                containerView.ownerLabel.hide()
            }

            /**
             * A thread counts as unread when customerViewed is false.
             */
            private fun bindUnreadIndicator(unread: Boolean) {
                if (unread) containerView.unreadIndicator.show() else containerView.unreadIndicator.makeInvisible()
            }
        }
    }

    /**
     * Message items use -1 and show-more items use -2, and getLayoutResId and createItemViewHolder
     * branch on these values.
     */
    private companion object {
        const val VIEW_TYPE_MESSAGE = -1
        const val VIEW_TYPE_SHOW_MORE = -2
    }

    /**
     * Replace an item with multiple items
     *
     * @param atIndex - position of the item being replaced
     * @param items - the new list of items to replace it with
     */
    fun replaceItemRange(
        atIndex: Int,
        items: List<ConversationAdapterItem>
    ) {
        // A copy is edited and submitted, leaving currentList itself unchanged. Example: 5 items
        // (indices 0 to 4), atIndex 2 and 3 new items; index 4 is removed, then index 2, then the
        // 3 items are inserted at 2, giving 6 items.
        val newList = currentList.toMutableList()
        with(newList) {
            val lastIndex = this.lastIndex
            // The last item is removed first, so for any atIndex below the last index the next
            // removal still hits the same item.
            removeAt(lastIndex) // remove the last item

            removeAt(atIndex) // remove item

            addAll(atIndex, items)
        }

        submitList(newList)
    }
}
