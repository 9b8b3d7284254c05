/*
 * Shows a paged list of earlier conversations, backed by a view model that Koin supplies under the
 * "previous_conversations" qualifier. Incoming states switch the screen between the list, loading,
 * empty, error and email-prompt views. Every full load goes through showMessages, which clears the
 * adapter, resets the endless scroll listener and dispatches a refresh. Later pages are requested
 * by the scroll listener and appended to the list. The scroll listener is created in setUpList
 * during onCreate, so every handler that touches it needs onCreate to have run first.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.state.PageAction
import app.state.ConversationsState
import mvi.StateHolder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.BeaconActivity as BeaconBaseActivity
import app.list.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConversationsActivity : BeaconBaseActivity() {

  /**
   * getPresenter and getStateHolder both return this one instance, so actions and state updates
   * share a single view model.
   */
  private val viewModel by viewModel<ChatViewModel>(qualifier = named("previous_conversations"))

  private val dataView by lazy { findViewById<BeaconDataView>(R.id.conversationDataView) }
  private val emailPromptView by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
  private val refreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout) }
  private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }

  /**
   * Assigned in setUpList; showMessages, the paging handlers and onDestroy read it and would throw
   * if used before onCreate reached setUpList.
   */
  private lateinit var moreItemsScrollListener: EndlessScrollListener

  private val adapter by lazy {
    // Tapping a row passes its preview to openConversation.
    ConversationsAdapter(::openConversation, strings())
  }

  private fun getPresenter(): ChatViewModel = viewModel

  override fun getStateHolder(): StateHolder = viewModel

  override fun onEvent(event: ChatEvent) {
  }

  /**
   * The use cases' states: Loading asks for an email (none stored yet), Refreshing is a blank
   * email, Empty an invalid one, and Idle an empty list.
   */
  override fun onStateChanged(state: ChatState) {
    // The three email-prompt cases all show the prompt and hide the data view; the missing and
    // invalid variants also render their own message on the prompt.
    when(state) {
      is ConversationsState.Conversations -> showConversations(state)
      is ConversationsState.MoreConversations -> showMoreItems(state)
      is ConversationsState.Idle -> showEmpty()
      is ConversationsState.Loading -> showEmailPrompt()
      is ConversationsState.Refreshing -> showMissingEmail()
      is ConversationsState.Empty -> showInvalidEmail()
      is ChatState.Loading -> showLoading()
      is ChatState.LoadingMore -> adapter.showLoadingMore()
      is ChatState.ShowMoreError -> showLoadMoreError()
      is ChatState.Error -> showError(state)
    }
  }

  override fun renderContent() {
    setTitle(strings().previousMessagesLabel)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Request code 100 matches openConversation, so only a conversation screen that finished with
    // RESULT_OK triggers a reload.
    if (requestCode == 100
      && resultCode == Activity.RESULT_OK) {
      showMessages()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_conversations)

    setupToolbar()

    setUpList()

    emailPromptView.setListener { getPresenter().dispatch(it) }

    // Only a fresh start dispatches a refresh here; a recreated activity does not request one.
    if (savedInstanceState == null) {
      showMessages()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    // Undoes the addOnScrollListener call made in setUpList.
    recyclerView.removeOnScrollListener(moreItemsScrollListener)
    super.onDestroy()
  }

  private fun showMissingEmail() {
    showEmailPrompt()
    emailPromptView.renderMissingEmail()
  }

  private fun showLoadMoreError() {
    // Drops the footer that was added for LoadingMore, then ends the listener's loading phase so a
    // later scroll can ask again.
    if (adapter.isLoadingMore) adapter.updateFooter(false)
    moreItemsScrollListener.onLoadingFinished()

    recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
  }

  private fun showMessages() {
    adapter.clear()
    // Reset together with the cleared adapter, so paging starts over on the fresh list.
    moreItemsScrollListener.reset()
    getPresenter().dispatch(PageAction.Refresh.instance)
  }

  private fun showLoading() {
    // During a pull-to-refresh the swipe spinner already shows progress, so the full loading view
    // is skipped.
    if (!refreshLayout.isRefreshing) {
      dataView.showLoading()
    }
    emailPromptView.hide()
  }

  private fun showEmailPrompt() {
    emailPromptView.show()
    dataView.hide()
  }

  private fun setUpList() {
    refreshLayout.setOnRefreshListener(::showMessages)
    refreshLayout.setViewDelegate(object : ViewDelegate {
      // A pull starts a refresh only when dataView.canScroll() returns true.
      override fun isReadyForPull(): Boolean {
        return dataView.canScroll()
      }
    })
    refreshLayout.setColorSchemeColors(getBeaconColors().primaryColor)

    dataView.bindAdapter(adapter)

    moreItemsScrollListener =
      object : EndlessScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
          // The page number comes from the listener and is forwarded unchanged to the view model.
          getPresenter().dispatch(PageAction.PageChanged(page))
        }
      }
    recyclerView.addOnScrollListener(moreItemsScrollListener)
  }

  private fun showEmpty() {
    refreshLayout.isRefreshing = false
    dataView.showEmpty(strings().previousMessagesLabel, strings().noPreviousMessagesError)
  }

  private fun showInvalidEmail() {
    showEmailPrompt()
    emailPromptView.renderInvalidEmail()
  }

  private fun showError(state: ChatState.Error) {
    refreshLayout.isRefreshing = false
    emailPromptView.hideKeyboard()

    emailPromptView.hide()

    // The retry action reloads from scratch through showMessages.
    dataView.showError(state) {
      showMessages()
    }
  }

  private fun showConversations(state: ConversationsState.Conversations) {
    renderContent()
    refreshLayout.isRefreshing = false
    emailPromptView.hide()
    dataView.recyclerView.show()

    // Clearing before appending makes a refresh replace the list instead of extending it.
    adapter.clear()

    // If the first page is also the last, paging is disabled, so reaching the bottom dispatches no
    // PageChanged.
    if (!state.hasMorePages) {
      moreItemsScrollListener.disable()
    }

    adapter.appendItems(state.convos)
    dataView.showList()

    recyclerView.scheduleLayoutAnimation()
  }

  private fun showMoreItems(action: ConversationsState.MoreConversations) {
    if (adapter.isLoadingMore) adapter.updateFooter(false)
    moreItemsScrollListener.onLoadingFinished()

    if (!action.hasMorePages) {
      moreItemsScrollListener.disable()
    }

    // Appended after the existing rows, unlike showConversations, which clears first.
    adapter.appendItems(action.convos)
  }

  private fun openConversation(preview: ConversationPreviewApi) {
    // The target activity is named by a class-name string and receives the preview id as an extra;
    // code 100 routes its result to onActivityResult.
    startActivityForResult(Intent().setClassName(this, "com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity")
      .putExtra("com.melvinia.beacon.EXTRA_MESSAGE", preview.id), 100)
  }

  companion object Launcher {

    fun startForResult(activity: Activity) {
      val intent = Intent(activity, BeaconConversationsActivity::class.java)

      // The caller receives the result under request code 1005.
      activity.startActivityForResult(intent, 1005)
    }

    fun start(context: Context) {
      val intent = Intent(context, BeaconConversationsActivity::class.java)
      context.startActivity(intent)
    }

    fun createIntent(context: Context): Intent {
      val intent = Intent(context, BeaconConversationsActivity::class.java)
      // CLEAR_TOP brings an existing instance of this screen to the front and finishes the
      // activities above it, instead of stacking another copy.
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      return intent
    }
  }
}
