/*
 * Displays one conversation, identified by the message id carried in the launching intent, as a
 * reversed and paged list of threads, and lets the user reply, open attachments and follow article
 * links. Lifecycle steps and user actions become ConversationLoadAction dispatches to the view
 * model. Its results come back through onStateChanged and onEvent, which fill the adapter, turn
 * paging on or off and switch between the two reply buttons. Paging is shared by the adapter,
 * moreItemsScrollListener and isLoadingMore, so setupViews must run before any load. The first
 * load happens on resume, and only when the list is still empty.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import state.ConversationAction as ConversationLoadAction
import state.ConversationState
import threads.ConversationEvent
import threads.ConversationItem
import beacon.conversation.ConversationAdapter
import mvi.StateHolder
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import app.attachment.BeaconActivity as BeaconBaseActivity
import app.list.EndlessScrollListener
import app.list.UniqueKeyScrollListener
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.ActivityKt
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi as BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import ui.ThreadUi as BeaconThreadUI
import android.net.Uri
import com.melvinia.beacon.ui.R
import java.io.File
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConversationActivity : BeaconBaseActivity() {

    /**
     * Koin resolves the view model under the "conversation" qualifier, and the same instance
     * serves as the base activity's StateHolder.
     */
    private val presenter: ChatViewModel by viewModel(named("conversation"))

    override fun getStateHolder(): StateHolder = presenter
    private val conversationDataView by lazy { findViewById<BeaconDataView>(R.id.conversationDataView) }
    private val conversationRefreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout) }
    private val conversationTitle by lazy { findViewById<TextView>(R.id.conversationTitle) }
    private val conversationCloseImage by lazy { findViewById<ImageView>(R.id.conversationCloseImage) }
    private val conversationOpenReplyButton by lazy { findViewById<Button>(R.id.conversationOpenReplyButton) }
    private val conversationOpenDraftReplyButton by lazy { findViewById<Button>(R.id.conversationOpenDraftReplyButton) }

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    /**
     * The callbacks handle three things: attachment taps dispatch a download, range replacements
     * swap rows in place, and link taps dispatch ArticleLink with the conversation's linked
     * article ids.
     */
    private val adapter: ConversationAdapter by lazy {
        ConversationAdapter(messageId, { attachment, conversationId ->
            presenter.dispatch(ConversationLoadAction.DownloadAttachment(conversationId, attachment))
        }, { position, items ->
            adapter.replaceItemRange(position, items)
            // Paging is switched off while a ShowMore row is present (see showConversation), so
            // replacing that row turns it back on.
            moreItemsScrollListener.enable()
        }, strings(),
            { url, linkedArticleIds -> presenter.dispatch(ConversationLoadAction.ArticleLink(url, linkedArticleIds)) })
    }

    /**
     * This is assigned in setupViews; loadConversation, showConversation and the paging handlers
     * throw if they run before it is set.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * This is true from the start of a full load until a Conversation or ConversationError state
     * arrives; loadIfEmpty reads it so a resume during a load does not start a second one.
     */
    private var isLoadingMore = false

    /**
     * The id is read from the intent on every access, and the !! throws if the extra is absent;
     * both launch and createIntent put it there.
     */
    private val messageId get() = intent.getStringExtra(EXTRA_MESSAGE)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViews, because the lazy view fields call findViewById
        // on first use.
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupViews()
        bindClickListeners()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.let {
            // Restored threads fill the adapter before onResume, so loadIfEmpty finds a non-empty
            // list and skips the network load.
            val threads = it.getParcelableArrayList<BeaconThreadUI>(SAVE_CONVERSATION)
            threads?.let { setThreads(threads) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from the reply or article screens with a filled list does not reload; only an
        // empty list with no load in flight triggers one.
        loadIfEmpty()
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        // Only Message rows are saved; threadOf returns null for other rows, such as ShowMore, and
        // mapNotNull drops them.
        outState?.putParcelableArrayList(SAVE_CONVERSATION, ArrayList<Parcelable>(adapter.currentList.mapNotNull { threadOf(it) }))
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onStateChanged(state: ChatState) {
        when (state) {
            is ConversationState.Conversation -> showConversation(state)
            is ConversationState.MoreThreads -> showMoreLoaded(state)
            is ConversationState.ConversationError -> showError(state)
            is ChatState.Error -> conversationDataView.snack(state.throwable.localizedMessage ?: "")
            is ChatState.Loading -> showRefreshing()
            is ChatState.LoadingMore -> adapter.showLoadingMore()
            is ChatState.ThreadsError -> showMoreItemsError()
        }
    }

    override fun onEvent(event: ChatEvent) {
        when (event) {
            is ConversationEvent.DownloadCompleted -> event.file?.let { showDownloadedFile(it) }
            // A link in a thread to a stored article opens it in the SDK's article screen.
            is ConversationEvent.OpenArticle -> startActivity(BeaconArticleActivity.newIntent(this, event.articleId))
        }
    }

    override fun renderContent() {
        // Both reply buttons share one label; showDraftButton decides which of them is visible.
        conversationOpenReplyButton.text = strings().addReplyLabel
        conversationOpenDraftReplyButton.text = strings().addReplyLabel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A sent reply is checked first, so RESULT_OK never reaches the draft branch. Any other
        // request or result goes to the base class.
        if (isReplySent(requestCode, resultCode)) {
            showSentSnackbar()
        } else if (isDraftReplyResult(requestCode, resultCode)) {
            showDraftButton(resultCode == BeaconComposeReplyActivity.RESULT_WITH_DRAFT)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onBackPressed() {
        // The caller always gets RESULT_OK on back, whether from the back key or the close image.
        setResult(Activity.RESULT_OK); finish()
    }

    private fun setupViews() {
        conversationRefreshLayout.setOnRefreshListener { loadConversation() }
        conversationRefreshLayout.setViewDelegate(object : ViewDelegate {
            override fun isReadyForPull(): Boolean {
                // A pull starts a refresh only when the data view's canScroll reports true.
                return conversationDataView.canScroll()
            }
        })
        // The spinner takes the beacon's primary color.
        conversationRefreshLayout.setColorSchemeColors(getBeaconColors().primaryColor)

        conversationDataView.bindAdapter(adapter)

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        // Each page number comes from EndlessScrollListener and goes straight into a LoadMore
        // dispatch for this conversation.
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                loadMoreFrom(page)
            }
        }

        recyclerView.addItemDecoration(HideLastDividerVerticalItemDecoration(recyclerView.context))
        recyclerView.isClickable = false
        recyclerView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_INSET
        recyclerView.addOnScrollListener(moreItemsScrollListener)
        // Each thread the customer has not seen is marked read once it is shown.
        recyclerView.addOnScrollListener(object : UniqueKeyScrollListener(layoutManager) {
            // Rows that are not threads count as already loaded, so only threads with
            // customerViewed false produce a MarkAsRead; their empty key is never dispatched.
            override fun isKeyLoaded(position: Int) = threadOf(adapter.getItemOrNull(position))?.customerViewed ?: true
            override fun getItemKey(position: Int): String = threadOf(adapter.getItemOrNull(position))?.id ?: ""
            override fun onUniqueKey(position: Int, key: String) = presenter.dispatch(ConversationLoadAction.MarkAsRead(key))
        })
        // Clearing the layout animation stops each refill from replaying an entry animation.
        recyclerView.layoutAnimation = null

        (recyclerView.layoutManager as LinearLayoutManager).run {
            // Together these draw adapter position 0 at the bottom and stack later positions
            // upward. Scrolling up therefore moves toward the end of the list, where the endless
            // listener asks for the next page.
            stackFromEnd = true
            reverseLayout = true
        }

    }

    private fun loadConversation() {
        // The flag is set before dispatching, so a resume during the load sees a load in progress.
        isLoadingMore = true
        // Resetting the listener restarts its page counting, and clearing the adapter makes the
        // next Conversation state append onto an empty list.
        moreItemsScrollListener.reset()
        adapter.clear()
        presenter.dispatch(ConversationLoadAction.ShowConversation(messageId))
    }

    private fun loadMoreFrom(page: Int) {
        // Results arrive as MoreThreads or ThreadsError.
        presenter.dispatch(ConversationLoadAction.LoadMore(messageId, page))
    }

    private fun bindClickListeners() {
        conversationCloseImage.setOnClickListener { onBackPressed() }
        conversationOpenReplyButton.setOnClickListener { openComposeReply() }
        conversationOpenDraftReplyButton.setOnClickListener { openComposeReply() }
    }

    private fun openComposeReply() {
        BeaconComposeReplyActivity.launch(this, messageId)
        overridePendingTransition(R.anim.hs_beacon_slide_in_up, R.anim.hs_beacon_slide_out_up)
    }

    private fun isReplySent(requestCode: Int, resultCode: Int): Boolean {
        // Both checks require the compose-reply request code, so results from other screens fall
        // through to super.
        return requestCode == BeaconComposeReplyActivity.REQUEST_CODE
                && resultCode == Activity.RESULT_OK
    }

    private fun isDraftReplyResult(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == BeaconComposeReplyActivity.REQUEST_CODE
                && (resultCode == BeaconComposeReplyActivity.RESULT_WITH_DRAFT
                || resultCode == BeaconComposeReplyActivity.RESULT_WITHOUT_DRAFT)
    }

    private fun showRefreshing() {
        // During a pull-to-refresh the layout's own spinner is already showing, so the data view's
        // loading state is not shown as well.
        if (!conversationRefreshLayout.isRefreshing) {
            conversationDataView.showLoading()
        }
    }

    private fun showConversation(state: ConversationState.Conversation) {
        renderContent()
        // Clearing the flag here lets a later empty list on resume trigger a fresh load again.
        isLoadingMore = false
        conversationRefreshLayout.isRefreshing = false
        conversationTitle.text = state.conversation.subject
        // A conversation with no further threads never pages. Paging also stays off while a
        // ShowMore row exists, until the adapter's range callback re-enables it.
        if (!state.conversation.hasMoreThreads) {
            moreItemsScrollListener.disable()
        }
        // Older pages wait until "show more" has opened the grouped threads, as it drops the row
        // that stands last (the first thread's).
        if (state.conversation.threads.any { it is ConversationItem.ShowMore }) moreItemsScrollListener.setEnabled(false)

        // Linked article ids are set before appending, so the new rows can use them for link taps.
        adapter.linkedArticleIds = state.conversation.linkedArticleIds
        adapter.appendItems(state.conversation.threads)
        conversationDataView.showList()

        // Position 0 is the bottom row, so this brings the list back to its bottom edge after a
        // load.
        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(0)
        }

        // The initial draft state comes from the loaded conversation, and a compose-reply result
        // can change it later.
        showDraftButton(state.conversation.hasDraft)
    }

    private fun showDraftButton(hasDraft: Boolean) {
        if (hasDraft) {
            // Exactly one of the two reply buttons is visible at a time.
            conversationOpenDraftReplyButton.show()
            conversationOpenReplyButton.hide()
        } else {
            conversationOpenReplyButton.show()
            conversationOpenDraftReplyButton.hide()
        }
    }

    private fun showMoreLoaded(state: ConversationState.MoreThreads) {
        // The loading row is removed before appending, so the new items are not placed after it.
        if (adapter.loadingMore) adapter.hideLoadingMore(false)
        // onLoadingFinished lets the listener ask for another page; disable afterwards stops
        // paging on the last page.
        moreItemsScrollListener.onLoadingFinished()
        if (!state.hasMore) moreItemsScrollListener.disable()
        adapter.appendItems(state.items)
    }

    private fun setThreads(threads: List<BeaconThreadUI>) {
        adapter.clear()
        // Restored threads all become Message rows. The title, draft state and paging state are
        // not restored here.
        adapter.appendItems(threads.map { ConversationItem.Message(it) })
    }

    private fun showMoreItemsError() {
        // The listener is released as on success, so scrolling further can retry the failed page.
        if (adapter.loadingMore) adapter.hideLoadingMore(false)
        moreItemsScrollListener.onLoadingFinished()
        recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
    }

    private fun resetList() {
        adapter.clear()
    }

    private fun showError(state: ConversationState.ConversationError) {
        // Clearing isLoadingMore means an empty list on the next resume triggers another load; the
        // retry action in the error view reloads at once.
        conversationRefreshLayout.isRefreshing = false
        isLoadingMore = false

        conversationDataView.showError(ChatState.Error(state.throwable)) { loadConversation() }

        conversationDataView.hideKeyboard()
        // Both reply buttons stay hidden until a later Conversation state calls showDraftButton.
        conversationOpenReplyButton.hide()
        conversationOpenDraftReplyButton.hide()
    }

    private fun showSentSnackbar() {
        Snackbar.make(conversationDataView, strings().replySentText, Snackbar.LENGTH_LONG).show()
        // The snackbar is shown before the reload clears the list.
        onReplySent()
    }

    private fun onReplySent() {
        // RESULT_OK tells the launching screen a reply was sent, and the reload fetches the
        // conversation again so the list refreshes after the reply.
        setResult(Activity.RESULT_OK)
        loadConversation()
    }

    private fun loadIfEmpty() {
        // Both conditions are needed: an empty list during a load in flight must not start a
        // second load.
        if (adapter.currentList.isEmpty() && !isLoadingMore) {
            loadConversation()
        }
    }

    /**
     * This returns null both for a null item and for any row that is not a Message.
     */
    private fun threadOf(item: ConversationItem?) = (item as? ConversationItem.Message)?.thread

    private fun showDownloadedFile(file: File) {
        // The downloaded file is opened through a file URI.
        ActivityKt.openFileFromUri(this, Uri.fromFile(file))
    }

    companion object Launcher {
        private const val EXTRA_MESSAGE = "com.melvinia.beacon.EXTRA_MESSAGE"
        private const val SAVE_CONVERSATION = "com.melvinia.beacon.SAVE_CONVERSATION"

        fun launch(context: Activity, message: BeaconConversationPreview) {
            val intent = Intent(context, BeaconConversationActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message.id)

            // Request code 100 is what the launching activity receives back in its
            // onActivityResult.
            context.startActivityForResult(intent, 100)
        }

        fun createIntent(context: Context, notification: BeaconConversationReplyNotification): Intent {
            val intent = Intent(context, BeaconConversationActivity::class.java)
            // If an instance is already in the task, the activities above it are finished, so a
            // reply notification does not stack a second copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            intent.putExtra(EXTRA_MESSAGE, notification.conversationId)

            return intent
        }
    }
}
