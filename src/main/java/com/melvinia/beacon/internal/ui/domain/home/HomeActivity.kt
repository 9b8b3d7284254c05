/*
 * Runs the home screen, which shows an Answers page with search and an Ask page with contact
 * options, either as two tabs or as one page under a title. User actions from the answers view and
 * the ask chooser become SearchAction dispatches to the Koin view model, which is also this
 * activity's state holder. States arrive in onStateChanged, and each one switches which of the
 * loading view, error view, app bar and pager are visible, then fills the matching page. Every
 * view is looked up through findCachedView, so each id is searched in the layout only once. On a
 * fresh start the intent extras written by the companion launchers decide whether the first
 * dispatch is a search or a plain load.
 */
package com.melvinia.beacon.internal.ui.domain.home

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.state.AskState
import app.state.SearchAction
import app.beacon.home.HomeAction
import mvi.StateHolder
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
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.StaticViewPager
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import ui.SearchState as SearchResult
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
   * Ordinals double as pager page and tab indexes: ANSWER is 0 and ASK is 1. onEvent also maps
   * app.beacon.home.HomeTab onto this enum by ordinal, so the declaration order must stay the
   * same.
   */
  private enum class HomeTab {
    ANSWER, ASK
  }

  /**
   * Resolved with the qualifier "home"; getStateHolder hands this same instance out.
   */
  private val viewModel: ChatViewModel by viewModel<ChatViewModel>(named("home"))

  override fun getStateHolder(): StateHolder = viewModel

  /**
   * Keyed by view id. A null from findViewById is stored, but it still counts as a miss, so that
   * id is looked up again on the next call.
   */
  private val viewCache = HashMap<Int, View?>()

  /**
   * Set by setupTabs, which runs on every tabbed state, so the pager and tab listeners are
   * registered once rather than once per state.
   */
  private var tabListenersAdded = false

  // region LIFECYCLE ==============================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    // The layout has to be set before the toolbar, listeners and colours are set up, because all
    // of them find views in it.
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_home)
    setupToolbar()
    setupListeners()
    applyColors()

    // On recreation the view model already holds its state, so the initial load runs only when
    // there is no saved state.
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

    // 1004 is the request code openSuggestion uses for the article screen. Result 2002 shows the
    // thanks snackbar and reports the tab chosen there, which may be null. Request 1011 with
    // result 2001 closes the whole home screen instead.
    if (requestCode == 1004 && resultCode == 2002) {
      showSnackbar()
      viewModel.dispatch(SearchAction.ArticlesClosed(
        data?.getSerializableExtra(BeaconArticleActivity.SELECTED_TAB_EXTRA_KEY) as app.beacon.home.HomeTab?))
    } else if (requestCode == 1011 && resultCode == 2001) {
      getCloseHandler().close(this)
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun showSnackbar() {
    val rootLayout = findCachedView<LinearLayout>(R.id.beacon_root)

    rootLayout.snack(strings().escalationThanksFeedback)
  }

  // endregion =====================================================================================

  // region VIEW STATES ============================================================================

  override fun onStateChanged(state: ChatState) {
    // Colours are reapplied on every state, before any views are shown or hidden.
    applyColors()

    // The WithSearch and WithSuggestions states show the tabbed pager. The plain Ask,
    // SearchResults and Suggestions states show one page under a title with the tabs hidden.
    when (state) {
      is AskState.AnswerState.WithSearch -> showSearchResults(
        state.answer.searchResult,
        state.ask.hasPreviousMessages,
        state.ask.chatAgentsAvailable,
        state.ask.agents,
        state.focusMode
      )
      is AskState.AnswerState.WithSuggestions -> {
        showArticlesWithFocus(
          state.answer.suggestions, state.ask.hasPreviousMessages,
          state.ask.chatAgentsAvailable,
          state.ask.agents,
          state.focusMode
        )
      }

      is AskState.Ask -> showAskChooser(state.hasPreviousMessages, state.chatAgentsAvailable, state.agents)

      // Ask only, chat off, no previous messages: the Ask tab with its message option alone.
      is AskState.Waiting -> showAskChooser(false, false, emptyList())

      is AskState.Answer.SearchResults -> showSearchResult(state.searchResult)

      is AskState.Answer.Suggestions -> {
        showArticles(state.suggestions)
      }

      is AskState.Done -> {
        // Done is shown as a misconfiguration error, with the pager and app bar hidden.
        showMisconfiguredState()
      }

      is ChatState.Loading -> showLoadingState()

      is ChatState.Error -> {
        showErrorState(state)
      }
    }
  }

  /**
   * OpenAsk (chat is on) hands over to chat and ends this screen; SelectTab (back from an article)
   * shows the tab asked for; other events are dropped.
   */
  override fun onEvent(event: ChatEvent) {
    when (event) {
      is HomeAction.OpenAsk -> openChatAndClose()
      is HomeAction.SelectTab -> event.homeTab?.let {
        // A null tab leaves the pager where it is. Otherwise the ordinal picks the page without
        // animation; for example, ordinal 1 jumps straight to ASK.
        findCachedView<StaticViewPager>(R.id.homeViewPager).setPagerTab(HomeTab.values()[it.ordinal])
      }
    }
  }

  // Looks up a view by id once and keeps it for later calls.
  @Suppress("UNCHECKED_CAST")
  fun <T : View> findCachedView(@IdRes id: Int): T {
    var view = viewCache[id]
    if (view == null) {
      view = findViewById(id)
      viewCache[id] = view
    }
    // The cast is unchecked, so a view of the wrong type fails with a ClassCastException where the
    // caller uses the result, not here.
    return view as T
  }

  /**
   * Only the error view stays visible.
   */
  private fun showMisconfiguredState() {
    findCachedView<BeaconErrorView>(R.id.homeErrorView).showMisconfiguredError()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
  }

  private fun setupListeners() {
    // The exit button uses the same close handler as the 1011/2001 activity result.
    findCachedView<ImageView>(R.id.homeAppBarExitButton).setOnClickListener {
      getCloseHandler().close(this)
    }

    // The chooser offers three routes: send a message, start a chat, or open earlier
    // conversations.
    findCachedView<AskChooserView>(R.id.homeAskChooserView).setClickListeners(
      messageOnClick = { openSendMessage() },
      chatOnClick = { openChat() },
      previousMessageOnClick = { openConversations() }
    )

    // getInTouchClick moves the pager to the Ask page with animation, whereas setPagerTab jumps
    // there without it.
    findCachedView<AnswersView>(R.id.homeAnswersView).setListeners(
      onSearch = ::doSearch,
      onSearchTextCleared = ::clearSearchResults,
      articleClick = ::openSuggestion,
      getInTouchClick = { findCachedView<StaticViewPager>(R.id.homeViewPager).setCurrentItem(HomeTab.ASK.ordinal, true) }
    )
  }

  override fun applyColors() {
    super.applyColors()

    findCachedView<FrameLayout>(R.id.homeAppBarContainer).applyBeaconColour(getBeaconColors())

    // If the drawable can't be loaded it is null, and the exit button keeps its current image.
    val exitButtonDrawable = AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)
    exitButtonDrawable?.let {
      // The close icon is tinted with the beacon text colour so it stays readable on the coloured
      // app bar.
      it.tint(getBeaconColors().textColor)
      findCachedView<ImageView>(R.id.homeAppBarExitButton).setImageDrawable(it)
    }
    findCachedView<TabLayout>(R.id.homeTabs).applyBeaconColour(getBeaconColors())
    findCachedView<TextView>(R.id.homeNoTabsTitle).applyBeaconTextColour(getBeaconColors())
  }

  /**
   * While loading, only the loading view is visible and the app bar is hidden as well.
   */
  private fun showLoadingState() {
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).show()
    findCachedView<BeaconErrorView>(R.id.homeErrorView).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
  }

  private fun showErrorState(error: ChatState.Error) {
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    // Retry repeats the start-up dispatch from the intent extras, not the last action.
    findCachedView<BeaconErrorView>(R.id.homeErrorView).showError(error) {
      dispatchIntentSearch()
    }
    findCachedView<StaticViewPager>(R.id.homeViewPager).hide()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).hide()
  }
  // endregion =====================================================================================

  private fun clearSearchResults() {
    viewModel.dispatch(SearchAction.ResetSearch.instance)
  }

  /**
   * Callers that pass no page, such as the search error retry, ask for page 1.
   */
  private fun doSearch(searchTerm: String, page: Int = 1) {
    viewModel.dispatch(SearchAction.DoSearch(searchTerm, page))
  }

  private fun openChatAndClose() {
    // Chat is started first, and then this screen finishes without a closing animation.
    openChat()
    finishWithoutAnimation()
  }

  private fun openChat() {
    // The chat screen is started by its class name string, not by a class reference.
    startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.chat.domain.chat.ChatActivity"))
  }

  private fun openSuggestion(article: ArticleUI) {
    when (article) {
      is ArticleLinkUI -> viewModel.dispatch(SearchAction.OpenArticleLink(article.url))
      is ArticleDocUI -> {
        startActivityForResult(
          BeaconArticleActivity.newIntent(this.baseContext, article.id),
          1004
        )
        // Passing 0 for both resources removes the transition animation into the article screen.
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
    // Results are passed with showTabs set to true, which allows the empty-state message option
    // and page loading.
    applyFocusModeThemes(focus)
    showSearchResultState(result, showTabs = true)
    showContentArea(showAskTab, showAnswersTab, agents)
  }

  private fun dispatchIntentSearch() {
    // Both extras fall back to an empty string. A non-empty term dispatches OpenToSearch;
    // otherwise GetBeacon is dispatched with false.
    val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE) ?: ""
    val searchTerm = intent.getStringExtra("com.melvinia.beacon.ui.SEARCH_TERM") ?: ""

    if (searchTerm.isNotEmpty()) {
      viewModel.dispatch(SearchAction.OpenToSearch(signature, searchTerm))
    } else {
      viewModel.dispatch(SearchAction.GetBeacon(signature, false))
    }
  }

  private fun showArticlesWithFocus(
    articles: List<ArticleUI>,
    showAskTab: Boolean,
    showArticlesTab: Boolean,
    agents: List<BeaconAgent>,
    focusMode: FocusMode
  ) {
    // The focus mode decides the tab layout before the article list is filled.
    applyFocusModeThemesForAnswers(focusMode)
    showAnswers(articles)
    showContentArea(showAskTab, showArticlesTab, agents)
  }

  /**
   * Hides loading and error, shows the pager and app bar, refreshes the ask chooser, then relabels
   * the tabs.
   */
  private fun showContentArea(askTab: Boolean, answerTab: Boolean, agents: List<BeaconAgent>) {
    findCachedView<BeaconErrorView>(R.id.homeErrorView).hide()
    findCachedView<BeaconLoadingView>(R.id.homeLoading).hide()
    findCachedView<StaticViewPager>(R.id.homeViewPager).show()
    findCachedView<FrameLayout>(R.id.homeAppBarContainer).show()
    updateAskChooser(askTab, answerTab, agents)
    renderContent()
  }

  /**
   * Jumps to the tab's page without animation, because tab ordinals equal page indexes.
   */
  private fun ViewPager.setPagerTab(tab: HomeTab) = setCurrentItem(tab.ordinal, false)

  override fun renderContent() {
    // Tab labels come from strings() each time they are set, rather than from the layout.
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ANSWER.ordinal)
      ?.text = strings().answersLabel
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ASK.ordinal)
      ?.text = strings().askLabel
  }

  /**
   * ASK_FIRST shows the tabs and opens the Ask page. SELF_SERVICE hides the tabs and shows Answers
   * under a title. Any other mode shows the tabs with Answers selected.
   */
  private fun applyFocusModeThemesForAnswers(focusMode: FocusMode) {
    when (focusMode) {
      FocusMode.ASK_FIRST -> {
        setupTabs()
        findCachedView<StaticViewPager>(R.id.homeViewPager).setPagerTab(HomeTab.ASK)
      }
      FocusMode.SELF_SERVICE -> {
        showAllTabsAsTitle(HomeTab.ANSWER, strings().howCanWeHelpText)
      }
      else -> {
        setupTabs()
        // Selecting the tab triggers the tab-selected listener, which moves the pager to the
        // matching page.
        selectTab(HomeTab.ANSWER)
      }
    }
  }

  private fun selectTab(tab: HomeTab) {
    findCachedView<TabLayout>(R.id.homeTabs).getTabAt(tab.ordinal)?.select()
  }

  private fun applyFocusModeThemes(focus: FocusMode) {
    setupTabs()

    // setupTabs has just shown the tab bar, so in SELF_SERVICE the single-page title is hidden to
    // avoid showing both.
    if (focus == FocusMode.SELF_SERVICE) {
      findCachedView<TextView>(R.id.homeNoTabsTitle).hide()
    }
  }

  /**
   * The page-change and tab-selected listeners are added on the first call only. This runs on
   * each Search and Articles state.
   */
  private fun setupTabs() {
    findCachedView<TabLayout>(R.id.homeTabs).apply {
      setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
      // The tab bar is relinked to the pager on every call, so it follows the pager's current
      // pages.
      setupWithViewPager(findCachedView(R.id.homeViewPager))
      show()
    }
    if (tabListenersAdded) return
    tabListenersAdded = true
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
        // Moving to the Ask page hides the keyboard, which the Answers search box may have opened.
        if (position == HomeTab.ASK.ordinal) {
          findCachedView<TabLayout>(R.id.homeTabs).hideKeyboard()
        }
      }
    })
    findCachedView<TabLayout>(R.id.homeTabs).addOnTabSelectedListener(object :
      TabLayout.OnTabSelectedListener {
      // A reselected tab is handled like a new selection, so the pager goes back to that tab's
      // page.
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
    // A single-page search: with showTabs false, the empty state offers no message option and no
    // page loading is shown.
    showAllTabsAsTitle(HomeTab.ANSWER, strings().howCanWeHelpText)
    showSearchResultState(state, showTabs = false)
  }

  private fun showArticles(articles: List<ArticleUI>) {
    showAllTabsAsTitle(HomeTab.ANSWER, strings().howCanWeHelpText)
    showAnswers(articles)
  }

  private fun showAnswers(articles: List<ArticleUI>) {
    // The articles are passed to the answers view unchanged.
    findCachedView<AnswersView>(R.id.homeAnswersView).showArticles(articles)
  }

  private fun showAskChooser(showAsk: Boolean, showAnswers: Boolean, agents: List<BeaconAgent>) {
    // The Ask page is shown alone, titled with the same label as the Ask tab.
    showAllTabsAsTitle(HomeTab.ASK, strings().askLabel)
    updateAskChooser(showAsk, showAnswers, agents)
  }

  private fun updateAskChooser(
    askTab: Boolean,
    answerTab: Boolean,
    agents: List<BeaconAgent>
  ) {
    // The flags go to renderChooser in the order answerTab, then askTab, which is the reverse of
    // this method's parameters.
    findCachedView<AskChooserView>(R.id.homeAskChooserView).renderChooser(answerTab, askTab, agents)
  }

  /**
   * Maps each search state onto one answers-view call. Initial replaces the list, More adds a
   * page, and Idle and Opened change nothing. showTabs controls both the empty-state message
   * option and page loading.
   */
  private fun showSearchResultState(state: SearchResult, showTabs: Boolean) {
    when (state) {
      is SearchResult.NoResults -> findCachedView<AnswersView>(R.id.homeAnswersView).showEmptyState(
        canShowMessage = showTabs,
        gotoAsk = {
          findCachedView<StaticViewPager>(R.id.homeViewPager).setPagerTab(HomeTab.ASK)
        })
      is SearchResult.Initial -> findCachedView<AnswersView>(R.id.homeAnswersView).replaceArticles(
        state.items, state.hasMore, showPageLoading = showTabs
      )
      is SearchResult.More -> findCachedView<AnswersView>(R.id.homeAnswersView).showArticlePage(
        state.items, state.hasMore, showPageLoading = showTabs
      )
      is SearchResult.Loading -> findCachedView<AnswersView>(R.id.homeAnswersView).showSearch(state.searchTerm)
      is SearchResult.Closed -> findCachedView<AnswersView>(R.id.homeAnswersView).clearArticles()
      is SearchResult.Error ->
        findCachedView<AnswersView>(R.id.homeAnswersView).showError {
          // Retry repeats the failed term from page 1.
          doSearch(state.searchTerm)
        }
      is SearchResult.Dismissed ->
        findCachedView<AnswersView>(R.id.homeAnswersView).resetLoadingState()
      is SearchResult.Idle, is SearchResult.Opened -> Unit
    }
  }

  /**
   * Shows one page under a title with the tabs hidden. Horizontal swiping is turned off so the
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
      isHorizontalScrollEnabled = false
      show()
    }
  }

  // region LAUNCHERS ==============================================================================

  companion object Launcher {
    /**
     * A launch with no extras leads to a GetBeacon dispatch on first creation.
     */
    fun launch(context: Context) {
      val intent = Intent(context, HomeActivity::class.java)
      context.startActivity(intent)
    }

    /**
     * Writes the two extras that dispatchIntentSearch reads; the search only runs if the term is
     * non-empty.
     */
    fun launchWithSearch(context: Context, signature: String, searchTerm: String) {
      val intent = Intent(context, HomeActivity::class.java)
      intent.putExtra("com.melvinia.beacon.ui.SEARCH_TERM", searchTerm)
      intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
      context.startActivity(intent)
    }
  }

  private fun openSendMessage() {
    // Started by class name, like the chat screen.
    startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity"))
  }

  private fun openConversations() {
    // Opened from the chooser's previous-messages option.
    startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity"))
  }
  // endregion =====================================================================================

}
