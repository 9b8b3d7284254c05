package com.melvinia.beacon.internal.ui.domain.home

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import beacon.internal.presentation.mvi.home.contract.HomeViewState
import beacon.internal.presentation.mvi.home.contract.SearchAction
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.StaticViewPager
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * This activity is responsible for displaying the two top level home screen tabs; Ask and Answers
 * and the search box.
 */
internal class HomeActivity : BeaconBaseActivity() {

  /**
   * The ordinals double as page and tab indices, so ANSWER is 0 and ASK is 1. Reordering the
   * constants swaps which page every setCurrentItem, getTabAt and onPageSelected check refers to.
   */
  private enum class HomeTab {
    ANSWER, ASK
  }

  /**
   * Koin resolves the view model bound under the "home" qualifier.
   */
  override val viewModel: ChatViewModel by viewModel<ChatViewModel>(named("home"))

  private val viewCache = HashMap<Int, View?>()

  // region LIFECYCLE ==============================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout must be set before any findCachedView call below, or the lookups return null.
    setContentView(R.layout.hs_beacon_activity_home)
    setupToolbar()
    setupListeners()
    applyBeaconTheme()

    // The initial search is dispatched only on first creation. On recreation the view model keeps
    // its state, so dispatching again would repeat the request.
    if (savedInstanceState == null) {
      dispatchIntentSearch()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  // endregion =====================================================================================

  // region ACTIVITY RESULTS =======================================================================

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    // 1004 is the request code used when opening an article in openSuggestion. Any other code and
    // result pair goes to the base class.
    if (requestCode == 1004 && resultCode == 2002) {
      showSnackbar()
    } else if (requestCode == 1011 && resultCode == 2001) {
      closeBeacon()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun showSnackbar() {
    val rootLayout = findCachedView<LinearLayout>(R.id.beacon_root)

    rootLayout.snack(strings().snackbarMessage())
  }

  // endregion =====================================================================================

  // region VIEW STATES ============================================================================

  override fun handleState(state: ChatState) {
    // The theme is reapplied on every state, so a colour change from the view model shows on the
    // next render.
    applyBeaconTheme()

    when (state) {
      is HomeViewState.Content.Search -> showSearchResults(
        state.content.result,
        state.options.showAsk,
        state.options.showAnswers,
        state.options.agents,
        state.focus
      )
      is HomeViewState.Content.Articles -> {
        showArticlesWithFocus(
          state.content.articles, state.options.showAsk,
          state.options.showAnswers,
          state.options.agents,
          state.focus
        )
      }

      is HomeViewState.Ask -> showAskChooser(state.showAsk, state.showAnswers, state.agents)

      is HomeViewState.Answers.Search -> showSearchResult(state.result)

      is HomeViewState.Answers.Results -> {
        showArticles(state.articles)
      }

      is HomeViewState.Misconfigured -> {
        showMisconfiguredState()
      }

      is ChatState.Loading -> showLoadingState()

      is ChatState.BeaconError -> {
        showErrorState(state)
      }

      is HomeViewState.Close -> {
        // A Close state hands over to chat and ends this screen.
        openChatAndClose()
      }
    }
  }

  /**
   * This screen reacts only to states, so every event is dropped.
   */
  override fun handleEvent(event: ChatEvent) {}

  // Looks up a view by id once and keeps it for later calls.
  @Suppress("UNCHECKED_CAST")
  fun <T : View> findCachedView(@IdRes id: Int): T {
    // A null lookup is stored but never counts as cached, so a missing id is searched again on
    // every call. Found views are returned from the map without a second lookup.
    var view = viewCache[id]
    if (view == null) {
      view = findViewById(id)
      viewCache[id] = view
    }
    return view as T
  }

  private fun showMisconfiguredState() {
    findCachedView<BeaconErrorView>(R.id.homeErrorView).showMisconfiguredError()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
  }

  private fun setupListeners() {
    findCachedView<ImageView>(R.id.homeAppBarExitButton).setOnClickListener {
      closeBeacon()
    }

    findCachedView<AskChooserView>(R.id.homeAskChooserView).setClickListeners(
      onSendMessageClicked = { openSendMessage() },
      onChatClicked = { openChat() },
      onViewConversations = { openConversations() }
    )

    findCachedView<AnswersView>(R.id.homeAnswersView).setListeners(
      onSearch = ::doSearch,
      onSearchCleared = ::clearSearchResults,
      onArticleClicked = ::openSuggestion,
      onAsk = { findCachedView<StaticViewPager>(R.id.homeViewPager).setCurrentItem(HomeTab.ASK.ordinal, true) }
    )
  }

  override fun applyBeaconTheme() {
    super.applyBeaconTheme()

    findCachedView<FrameLayout>(R.id.homeAppBarContainer).applyBeaconColour(colours)

    // If the drawable can't be loaded, the exit button keeps whatever image the layout gave it.
    val exitButtonDrawable = AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)
    exitButtonDrawable?.let {
      it.tint(colours.icon)
      findCachedView<ImageView>(R.id.homeAppBarExitButton).setImageDrawable(it)
    }
    findCachedView<TabLayout>(R.id.homeTabs).applyBeaconColour(colours)
    findCachedView<TextView>(R.id.homeNoTabsTitle).applyBeaconTextColour(colours)
  }

  private fun showLoadingState() {
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).show()
    findCachedView<BeaconErrorView>(R.id.homeErrorView).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
  }

  private fun showErrorState(error: ChatState.BeaconError) {
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    // Retrying from the error view replays the launch intent's search or signature action.
    findCachedView<BeaconErrorView>(R.id.homeErrorView).showError(error) {
      dispatchIntentSearch()
    }
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
  }
  // endregion =====================================================================================

  private fun clearSearchResults() {
    viewModel.dispatch(SearchAction.Close)
  }

  /**
   * page defaults to 1, the first page of results.
   */
  private fun doSearch(searchTerm: String, page: Int = 1) {
    viewModel.dispatch(SearchAction.Search(searchTerm, page))
  }

  /**
   * Chat is launched before this screen finishes, so it starts from this activity's context.
   */
  private fun openChatAndClose() {
    openChat()
    finishScreen()
  }

  private fun openChat() {
    ChatActivity.launch(this)
  }

  private fun openSuggestion(article: ArticleUI) {
    when (article) {
      is ArticleLinkUI -> viewModel.dispatch(SearchAction.OpenLink(article.url))
      is ArticleDocUI -> {
        // The request code must stay 1004 to match the check in onActivityResult.
        startActivityForResult(
          BeaconArticleActivity.newIntent(this.baseContext, article.id),
          1004
        )
        // Passing 0 for both animations opens the article with no transition.
        overridePendingTransition(0, 0)
      }
    }
  }

  private fun showSearchResults(
    result: SearchResult,
    showAskTab: Boolean,
    showAnswersTab: Boolean,
    agents: List<BeaconAgent>,
    focus: FocusMode
  ) {
    applyFocusModeThemes(focus)
    // showTabs is true here and false in showSearchResult, which renders the same result in
    // single-page mode.
    showSearchResultState(result, showTabs = true)
    showContentArea(showAskTab, showAnswersTab, agents)
  }

  private fun dispatchIntentSearch() {
    // A missing extra becomes an empty string. Without a search term, only the signature is
    // dispatched.
    val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
    val searchTerm = intent.getStringExtraOrEmpty("com.melvinia.beacon.ui.SEARCH_TERM")

    if (searchTerm.isNotEmpty()) {
      viewModel.dispatch(SearchAction.SearchTerm(signature, searchTerm))
    } else {
      viewModel.dispatch(SearchAction.Signature(signature))
    }
  }

  private fun showArticlesWithFocus(
    articles: List<ArticleUI>,
    showAskTab: Boolean,
    showArticlesTab: Boolean,
    agents: List<BeaconAgent>,
    focusMode: FocusMode
  ) {
    applyFocusModeThemesForAnswers(focusMode)
    showAnswers(articles)
    showContentArea(showAskTab, showArticlesTab, agents)
  }

  private fun showContentArea(askTab: Boolean, answerTab: Boolean, agents: List<BeaconAgent>) {
    findCachedView<BeaconErrorView>(R.id.homeErrorView).hide()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).show()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).show()
    updateAskChooser(askTab, answerTab, agents)
    updateTabTitles()
  }

  /**
   * Jumps straight to the page without the scroll animation. The Ask shortcut in setupListeners
   * animates instead.
   */
  private fun ViewPager.setPagerTab(tab: HomeTab) = setCurrentItem(tab.ordinal, false)

  override fun updateTabTitles() {
    // getTabAt returns null when the tab strip has fewer tabs, and the title is then skipped.
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ANSWER.ordinal)
      ?.text = strings().answersTabTitle()
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ASK.ordinal)
      ?.text = strings().askTabTitle()
  }

  /**
   * ASK_FIRST opens the Ask page without animation. SELF_SERVICE shows only Answers under a plain
   * title. Any other mode selects the Answers tab.
   */
  private fun applyFocusModeThemesForAnswers(focusMode: FocusMode) {
    when (focusMode) {
      FocusMode.ASK_FIRST -> {
        setupTabs()
        findCachedView<StaticViewPager>(R.id.homeViewPager).setPagerTab(HomeTab.ASK)
      }
      FocusMode.SELF_SERVICE -> {
        showAllTabsAsTitle(HomeTab.ANSWER, strings().noTabsTitle())
      }
      else -> {
        setupTabs()
        selectTab(HomeTab.ANSWER)
      }
    }
  }

  private fun selectTab(tab: HomeTab) {
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(tab.ordinal)?.select()
  }

  /**
   * Search results always show the tab strip. Only SELF_SERVICE also hides the plain title here.
   */
  private fun applyFocusModeThemes(focus: FocusMode) {
    setupTabs()

    if (focus == FocusMode.SELF_SERVICE) {
      findCachedView<TextView>(R.id.homeNoTabsTitle).hide()
    }
  }

  /**
   * Every call adds one more page-change listener and one more tab-selected listener. This runs on
   * each Search and Articles state.
   */
  private fun setupTabs() {
    findCachedView<TabLayout>(R.id.homeTabs).apply {
      setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
      setupWithViewPager(findCachedView(R.id.homeViewPager))
      show()
    }
    findCachedView<StaticViewPager>(R.id.homeViewPager).addOnPageChangeListener(object :
      ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
        // no-op
      }

      override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
      ) {
        // no-op
      }

      override fun onPageSelected(position: Int) {
        // Moving to the Ask page hides the soft keyboard.
        if (position == HomeTab.ASK.ordinal) {
          findCachedView<TabLayout>(R.id.homeTabs).hideKeyboard()
        }
      }
    })
    findCachedView<TabLayout>(R.id.homeTabs).addOnTabSelectedListener(object :
      TabLayout.OnTabSelectedListener {
      // Reselecting a tab sets the pager position again, just as a new selection does.
      override fun onTabReselected(tab: TabLayout.Tab?) {
        onTabSelected(tab)
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
        /* no-op */
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.apply {
          val viewPager = findCachedView<StaticViewPager>(R.id.homeViewPager)
          viewPager.currentItem = position
        }
      }
    })
  }

  private fun showSearchResult(state: SearchResult) {
    showAllTabsAsTitle(HomeTab.ANSWER, strings().noTabsTitle())
    showSearchResultState(state, showTabs = false)
  }

  private fun showArticles(articles: List<ArticleUI>) {
    showAllTabsAsTitle(HomeTab.ANSWER, strings().noTabsTitle())
    showAnswers(articles)
  }

  private fun showAnswers(articles: List<ArticleUI>) {
    findCachedView<AnswersView>(R.id.homeAnswersView).setArticles(articles)
  }

  private fun showAskChooser(showAsk: Boolean, showAnswers: Boolean, agents: List<BeaconAgent>) {
    showAllTabsAsTitle(HomeTab.ASK, strings().askTabTitle())
    updateAskChooser(showAsk, showAnswers, agents)
  }

  private fun updateAskChooser(
    askTab: Boolean,
    answerTab: Boolean,
    agents: List<BeaconAgent>
  ) {
    // renderChooser takes the answers flag first and the ask flag second, the reverse of this
    // method's parameters.
    findCachedView<AskChooserView>(R.id.homeAskChooserView).renderChooser(answerTab, askTab, agents)
  }

  private fun showSearchResultState(state: SearchResult, showTabs: Boolean) {
    when (state) {
      is SearchResult.Empty -> findCachedView<AnswersView>(R.id.homeAnswersView).showEmptyState(
        showTabs = showTabs,
        openAsk = {
          findCachedView<StaticViewPager>(R.id.homeViewPager).setPagerTab(HomeTab.ASK)
        })
      is SearchResult.Initial -> findCachedView<AnswersView>(R.id.homeAnswersView).replaceArticles(
        state.items, state.hasMore, showTabs = showTabs
      )
      is SearchResult.More -> findCachedView<AnswersView>(R.id.homeAnswersView).showArticlePage(
        state.items, state.hasMore, showTabs = showTabs
      )
      is SearchResult.Loading -> findCachedView<AnswersView>(R.id.homeAnswersView).showSearch(state.searchTerm)
      is SearchResult.LoadingMore -> findCachedView<AnswersView>(R.id.homeAnswersView).clearArticles()
      is SearchResult.Error ->
        findCachedView<AnswersView>(R.id.homeAnswersView).showError {
          // The retry restarts the search at page 1, whatever page failed.
          doSearch(state.searchTerm)
        }
      is SearchResult.ErrorLoadingMore ->
        findCachedView<AnswersView>(R.id.homeAnswersView).resetLoadingState()
      is SearchResult.Idle -> Unit
    }
  }

  /**
   * Single-page mode hides the tab strip and shows one title instead. It disables swiping so the
   * other page can't be reached.
   */
  private fun showAllTabsAsTitle(tab: HomeTab, title: String) {
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    findCachedView<BeaconErrorView>(R.id.homeErrorView).hide()
    findCachedView<TabLayout>(R.id.homeTabs).hide()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).show()
    findCachedView<TextView>(R.id.homeNoTabsTitle).apply {
      text = title
      show()
    }
    findCachedView<StaticViewPager>(R.id.homeViewPager).apply {
      setPagerTab(tab)
      setHorizontalScrollEnabled(false)
      show()
    }
  }

  // region LAUNCHERS ==============================================================================

  companion object Launcher {
    /**
     * With no search term extra, the first creation dispatches only the signature action.
     */
    fun launch(context: Context) {
      val intent = Intent(context, HomeActivity::class.java)
      context.startActivity(intent)
    }

    /**
     * The search term key must match the one read in dispatchIntentSearch.
     */
    fun launchWithSearch(context: Context, signature: String, searchTerm: String) {
      val intent = Intent(context, HomeActivity::class.java)
      intent.putExtra("com.melvinia.beacon.ui.SEARCH_TERM", searchTerm)
      intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
      context.startActivity(intent)
    }
  }

  private fun openSendMessage() {
    BeaconSendMessageActivity.launch(this)
  }

  private fun openConversations() {
    BeaconConversationsActivity.launch(this)
  }
  // endregion =====================================================================================

}
