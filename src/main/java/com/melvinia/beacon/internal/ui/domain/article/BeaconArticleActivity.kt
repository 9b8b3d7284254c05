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
import beacon.internal.presentation.mvi.feature.article.ArticleAction
import beacon.internal.presentation.mvi.feature.article.ArticleViewState
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isMoreThanOne
import com.melvinia.beacon.internal.ui.extensions.isZero
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

  private val qualifier = named("article")
  /**
   * lazy delays the Koin lookup until first use, after the activity is constructed.
   */
  private val viewModel: ChatViewModel by lazy(ArticleViewModelInitializer(this, qualifier))

  private lateinit var articleDetailsAdapter: ArticleDetailsAdapter

  override fun onEvent(event: ChatEvent) {}

  override fun onState(state: ChatState) {
    when (state) {
      is ChatState.Loading -> showLoading()
      is ArticleViewState.ArticlesLoaded -> showArticles(state.articleList)
      is ArticleViewState.Error -> showError()
      is ArticleViewState.ClosingError -> showErrorAndFinish()
    }
  }

  private fun closeActivity() {
    finish()
    // Passing 0 for both animations makes the activity close without a transition.
    overridePendingTransition(0, 0)
  }

  private fun showError() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView).hide()

    // With no card on screen there is nothing to show the error over, so the activity closes with
    // result 2002.
    if (articleDetailsAdapter.isEmpty()) {
      finishWithResult(2002)
    } else {
      findViewById<CardStackView>(R.id.articleCardStackView)
        .snack(stringResolver().errorMessage())
    }
  }

  private fun showErrorAndFinish() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView).hide()

    window.decorView.findViewById<ViewGroup>(android.R.id.content)
      .snack(stringResolver().closingErrorMessage())

    // Finishing waits 2000 ms so the closing error snackbar stays visible first.
    Handler().postDelayed({ finishWithResult(2002) }, 2000)
  }

  private fun showLoading() {
    findViewById<BeaconLoadingView>(R.id.articleLoadingView)
      .show()
  }

  private fun setupAdapter() {
    articleDetailsAdapter = ArticleDetailsAdapter(
      this,
      onDismiss = { position ->
        viewModel.interpret(ArticleAction.CardDismissed)

        articleDetailsAdapter.removeArticle(position)

        if (articleDetailsAdapter.isEmpty()) closeActivity()
      },
      onLinkClick = { viewModel.interpret(ArticleAction.LinkClicked(it, articleDetailsAdapter.currentArticle().linkedArticleIds)) },
      onArticleClick = { viewModel.interpret(ArticleAction.LoadArticle(it)) },
      stringResolver = stringResolver(),
      colors = colors()
    )

    findViewById<CardStackView>(R.id.articleCardStackView)
      .setAdapter(articleDetailsAdapter)
  }

  /**
   * Adds every article except the last, newest first: for [A, B, C] this adds [B, A]. showArticles
   * appends C afterwards.
   */
  private fun addArticlesToAdapter(articleList: List<ArticleDetailsApi>) {
    articleDetailsAdapter.addAll(
      articleList.subList(
        fromIndex = 0, toIndex = articleList.lastIndex
      ).reversed()
    )
  }

  private fun showArticles(articleList: List<ArticleDetailsApi>) {
    // Earlier articles are seeded only into an empty adapter and only when more than one arrived.
    // Otherwise just the last article is appended.
    if (articleDetailsAdapter.count.isZero() && articleList.size.isMoreThanOne()) {
      addArticlesToAdapter(articleList)
    }

    findViewById<BeaconLoadingView>(R.id.articleLoadingView)
      .hide()

    findViewById<CardStackView>(R.id.articleCardStackView)
      .show()

    articleDetailsAdapter.addArticle(articleList.last())
  }

  override fun setupListeners() {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_article)

    setupAdapter()

    // Only a fresh start requests the article, so recreation does not trigger a second load.
    if (savedInstanceState == null) {
      viewModel.interpret(ArticleAction.LoadArticle(intent.getStringExtra(ARTICLE_ID_EXTRA_KEY)))
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun provideViewModel(): ChatViewModel = viewModel

  companion object {
    private const val ARTICLE_ID_EXTRA_KEY = "com.melvinia.beacon.ARTICLE_ID"

    fun newIntent(context: Context, articleId: String): Intent =
      Intent(context, BeaconArticleActivity::class.java).apply {
        putExtra(ARTICLE_ID_EXTRA_KEY, articleId)
      }
  }
}
