package com.melvinia.beacon.internal.ui.domain.conversations

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import beacon.core.presentation.mvi.feature.model.ConversationsAction
import beacon.core.presentation.mvi.feature.model.ConversationsState
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.list.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConversationsActivity : BeaconBaseActivity() {

  /**
   * The qualifier must match the name the view model is registered under in Koin, or resolution
   * fails.
   */
  private val viewModel by viewModel<ChatViewModel>(qualifier = named("previous_conversations"))

  private val dataView by lazy { findViewById<BeaconDataView>(R.id.conversationDataView) }
  private val emailPromptView by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
  private val refreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout) }
  private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }

  private lateinit var moreItemsScrollListener: EndlessScrollListener

  private val adapter by lazy {
    ConversationsAdapter(::openConversation, config, commonConfig)
  }

  override fun getPresenter(): ChatViewModel = viewModel

  /**
   * Events are ignored on this screen; all updates arrive through render.
   */
  override fun onEvent(event: ChatEvent) {
  }

  override fun render(state: ChatState) {
    when(state) {
      is ConversationsState.Loaded -> showConversations(state)
      is ConversationsState.MoreLoaded -> showMoreItems(state)
      is ConversationsState.Empty -> showEmpty()
      ConversationsState.EmailPrompt -> showEmailPrompt()
      ConversationsState.MissingEmail -> showMissingEmail()
      ConversationsState.InvalidEmail -> showInvalidEmail()
      ChatState.Loading -> showLoading()
      ChatState.Cleared -> clearMessages()
      ChatState.LoadMoreError -> showLoadMoreError()
      is ChatState.BeaconError -> showError(state)
    }
  }

  override fun updateButtonLabels() {
    setTitle(commonConfig.conversationsTitle())
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A successful result for request code 100 reloads the list from the first page; any other
    // code or result only reaches the superclass.
    if (requestCode == 100
      && resultCode == Activity.RESULT_OK) {
      showMessages()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_conversations)

    setUpToolbar()

    setUpList()

    emailPromptView.setListener { getPresenter().dispatch(it) }

    // The first page is requested only on a fresh start. After recreation the Koin-scoped view
    // model survives, so its state is rendered again without a second request.
    if (savedInstanceState == null) {
      showMessages()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    recyclerView.removeOnScrollListener(moreItemsScrollListener)
    super.onDestroy()
  }

  private fun showMissingEmail() {
    emailPromptView.renderMissingEmail()
  }

  private fun showLoadMoreError() {
    // The header is hidden and the page count reset before the snackbar, so a later scroll can
    // request more again.
    adapter.replaceHeader(isVisible = false)
    moreItemsScrollListener.resetPageCount()

    recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
  }

  /**
   * Shared by pull-to-refresh, error retry and the result handler. The adapter and scroll listener
   * are reset before dispatching, so a disabled paging listener is re-armed for the new list.
   */
  private fun showMessages() {
    adapter.clearItems()
    moreItemsScrollListener.reset()
    getPresenter().dispatch(ConversationsAction.LoadFirstPage)
  }

  private fun showLoading() {
    // Pull-to-refresh already shows its own spinner, so the full-screen loading view appears only
    // for loads the user didn't pull.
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
      // Pulling is allowed only when dataView.canScroll() returns true.
      override fun isReadyForPull(): Boolean {
        return dataView.canScroll()
      }
    })
    refreshLayout.setColorSchemeColors(config.primaryColor())

    dataView.bindAdapter(adapter)

    // This cast throws if the recycler view's layout manager is not a LinearLayoutManager. It must
    // run in onCreate, because onDestroy reads this lateinit field.
    moreItemsScrollListener =
      object : EndlessScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
          getPresenter().dispatch(ConversationsAction.LoadMore(page))
        }
      }
    recyclerView.addOnScrollListener(moreItemsScrollListener)
  }

  private fun showEmpty() {
    dataView.showEmpty(commonConfig.emptyConversationsTitle(), commonConfig.emptyConversationsText())
  }

  private fun showInvalidEmail() {
    emailPromptView.renderInvalidEmail()
  }

  private fun clearMessages() {
    adapter.clearMessages()
  }

  private fun showError(state: ChatState.BeaconError) {
    refreshLayout.isRefreshing = false
    emailPromptView.hideKeyboard()

    emailPromptView.hide()

    dataView.showError(state) {
      showMessages()
    }
  }

  private fun showConversations(state: ConversationsState.Loaded) {
    updateButtonLabels()
    refreshLayout.isRefreshing = false
    emailPromptView.hide()
    dataView.recyclerView.show()

    // A Loaded state replaces the whole list; MoreLoaded only appends.
    adapter.clearItems()

    // Paging stays disabled until showMessages resets the listener.
    if (!state.hasMoreToLoad) {
      moreItemsScrollListener.disable()
    }

    adapter.appendItems(state.items)
    dataView.showList()

    recyclerView.scheduleLayoutAnimation()
  }

  private fun showMoreItems(action: ConversationsState.MoreLoaded) {
    adapter.replaceHeader(isVisible = false)
    moreItemsScrollListener.resetPageCount()

    if (!action.hasMoreToLoad) {
      moreItemsScrollListener.disable()
    }

    adapter.appendItems(action.items)
  }

  private fun openConversation(preview: BeaconConversationPreview) {
    BeaconConversationActivity.openConversation(this, preview)
  }

  companion object Launcher {

    fun startForResult(activity: Activity) {
      val intent = Intent(activity, BeaconConversationsActivity::class.java)

      activity.startActivityForResult(intent, 1005)
    }

    fun start(context: Context) {
      val intent = Intent(context, BeaconConversationsActivity::class.java)
      context.startActivity(intent)
    }

    fun createIntent(context: Context): Intent {
      val intent = Intent(context, BeaconConversationsActivity::class.java)
      // CLEAR_TOP reuses an existing instance in the task and finishes any activities above it.
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      return intent
    }
  }
}
