/*
 * Shows articles as cards in a stack, driven by a chat view model that is resolved lazily. Card
 * clicks dispatch article actions to the model. The model is exposed to the base class through
 * getStateHolder, and its states and events come back through the onStateChanged and onEvent
 * overrides. onCreate must build the adapter before any state arrives, because showArticles and
 * showError both read it.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.ViewGroup
import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.articledetail.ArticleDetailView
import app.articledetail.ArticleListAdapter
import app.articledetail.ArticleScreenEvent
import app.articledetail.ArticleState
import app.state.ArticleAction
import app.state.ArticleViewState
import mvi.StateHolder
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

  private val qualifier = named("article")
  /**
   * Created on first access through ArticleViewModelInitializer under the "article" qualifier.
   * Because the activity owns it, a recreated activity gets the same instance back.
   */
  private val viewModel: ChatViewModel by lazy(ArticleViewModelInitializer(this, qualifier))

  /**
   * Assigned in setupAdapter during onCreate; a state handled before that would throw
   * UninitializedPropertyAccessException.
   */
  private lateinit var articleDetailsAdapter: ArticleListAdapter

  /**
   * The stack emptied closes the screen; leaving for a tab closes it with result 2002 and the tab,
   * which the home answers with its snackbar and that tab.
   */
  override fun onEvent(event: ChatEvent) {
    when (event) {
      is ArticleScreenEvent.Dismiss -> closeActivity()
      is ArticleScreenEvent.CloseWithRating -> {
        setResult(2002, Intent().putExtra(SELECTED_TAB_EXTRA_KEY, event.selectedTab))
        finish()
      }
    }
  }

  override fun onStateChanged(state: ChatState) {
    // Any other state type matches no branch and is ignored.
    when (state) {
      is ChatState.Loading -> showLoading()
      is ArticleViewState -> showArticles(state.articles)
      is ChatState.Error -> showError()
    }
  }

  private fun finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
  }

  private fun closeActivity() {
    finish()
    // Passing 0, 0 right after finish removes the exit animation for this close.
    overridePendingTransition(0, 0)
  }

  private fun showError() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView).hide()

    // An error with no card on screen ends the screen with result 2002. With cards already shown,
    // only a snackbar appears and the stack stays.
    if (articleDetailsAdapter.itemCount == 0) {
      finishWithResult(2002)
    } else {
      findViewById<CardStackView>(R.id.articleCardStackView)
        .snack(strings().docsArticleErrorText)
    }
  }

  private fun showErrorAndFinish() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView).hide()

    window.decorView.findViewById<ViewGroup>(android.R.id.content)
      .snack(strings().articleNotFoundError)

    Handler().postDelayed({ finishWithResult(2002) }, 2000)
  }

  private fun showLoading() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView)
      .show()
  }

  private fun setupAdapter() {
    // Each card callback maps to exactly one view model action. A related-article click reuses
    // LoadArticle with the callback's argument, so it follows the same path as the first load.
    articleDetailsAdapter = ArticleListAdapter(
      ArticleDetailView.ArticleDetailItemClicks(
        closeClick = { viewModel.dispatch(ArticleAction.Dismiss) },
        linkClick = { url, links -> viewModel.dispatch(ArticleAction.LinkClicked(url, links)) },
        relatedArticleClick = { viewModel.dispatch(ArticleAction.LoadArticle(it)) },
        reloadArticleClick = { viewModel.dispatch(ArticleAction.Reload) },
        positiveRatingClick = { viewModel.dispatch(ArticleAction.RateHelpful(it)) },
        negativeRatingClick = { viewModel.dispatch(ArticleAction.RateNotHelpful(it)) },
        onKeepSearchingClick = { viewModel.dispatch(ArticleAction.OpenAnswer) },
        onTalkToUsClick = { viewModel.dispatch(ArticleAction.OpenAsk) }
      )
    )

    findViewById<CardStackView>(R.id.articleCardStackView)
      .setAdapter(articleDetailsAdapter)
  }

  private fun showArticles(articleList: List<ArticleState>) {

    // The loading view is hidden before the stack is shown, so the two never appear together.
    findViewById<BeaconLoadingView>(R.id.articleLoadingView)
      .hide()

    findViewById<CardStackView>(R.id.articleCardStackView)
      .show()

    articleDetailsAdapter.submitList(articleList)
  }

  /**
   * Drawing is driven by onStateChanged, so this base hook has nothing to do.
   */
  override fun renderContent() {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_article)

    setupAdapter()

    // Loads only on a fresh start, because after recreation the owned view model is reused. A
    // missing extra becomes an empty id rather than null.
    if (savedInstanceState == null) {
      viewModel.dispatch(ArticleAction.LoadArticle(intent.getStringExtra(ARTICLE_ID_EXTRA_KEY) ?: ""))
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    // The quit menu is added first, so the base call's return value decides whether the menu is
    // shown.
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Hands the lazy view model to the base class; the first call here creates it.
   */
  override fun getStateHolder(): StateHolder = viewModel

  companion object {
    private const val ARTICLE_ID_EXTRA_KEY = "com.melvinia.beacon.ARTICLE_ID"
    /**
     * Public so the screen that launched this one can read the chosen tab from the result intent.
     */
    const val SELECTED_TAB_EXTRA_KEY = "com.melvinia.beacon.SELECTED_TAB"

    /**
     * Stores the id under the private key that onCreate reads back.
     */
    fun newIntent(context: Context, articleId: String): Intent =
      Intent(context, BeaconArticleActivity::class.java).apply {
        putExtra(ARTICLE_ID_EXTRA_KEY, articleId)
      }
  }
}
