/*
 * Drives an article search screen: a search box above a paged list of articles, plus a message
 * view for errors and empty results. onFinishInflate adds the layout and applies the hint and
 * colours. setListeners then wires the search box and creates the layout manager, the scroll
 * listener, the adapter and the skeleton helper, so it must run before any method that reads those
 * lateinit fields. Keyboard searches call onSearch with page 1, and the scroll listener calls it
 * with later page numbers. The caller then hands results back through showArticles,
 * replaceArticles or showArticlePage, or reports failure through showError or showEmptyState.
 */
package com.melvinia.beacon.internal.ui.domain.home

import com.melvinia.beacon.internal.core.di.KoinAware
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.Theme as BeaconColours
import app.attachment.LocalizedStrings as StringResolver
import app.list.EndlessScrollListener
import app.beacon.home.ArticleAdapter
import com.melvinia.beacon.internal.ui.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.ui.common.widget.ClearableEditText
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.show
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_answers.view.*
import org.koin.core.component.inject

class AnswersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    /**
     * Both values come lazily from Koin through inject(), so they are first resolved when the hint
     * or colours are first applied.
     */
    private val stringResolver: StringResolver by inject()
    private val colours: BeaconColours by inject()

    /**
     * These three fields are assigned only in setListeners, and reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflating with this view as root attaches the layout's children here, so the synthetic
        // view references below resolve to them; the hint and colours come after because they need
        // those views.
        inflate(context, R.layout.hs_beacon_view_answers, this)
        applySearchHint()
        applyColours()
    }

    private fun applyColours() {
        answersAppbarSearchContainer.applyBeaconColour(colours)
    }

    private fun applySearchHint() {
        answersSearchView.hint = stringResolver.searchLabel
    }

    /**
     * Called from showArticles, showError, showEmptyState and replaceArticles, so each of them
     * also needs setListeners to have run first.
     */
    private fun hideLoading() {
        skeletonLoadingHelper.hide()
        moreItemsScrollListener.reset()
    }

    fun clearArticles() {
        articleAdapter.clear()
    }

    fun showSearch(searchTerm: String) {
        applyColours()
        answersSearchView.setText(searchTerm)
        // Puts the cursor after the restored term, so "wifi" leaves it at index 4.
        answersSearchView.setSelection(answersSearchView.length())
        skeletonLoadingHelper.show()
        answersArticleRecycler.show()
        answersMessageView.hide()
    }

    /**
     * Clears and then appends, so the list holds exactly the given articles; it leaves the footer
     * and the scroll listener's enabled state as they were.
     */
    fun showArticles(articles: List<ArticleUI>) {
        applyColours()
        applySearchHint()
        val viewsToHide = listOf(
            answersMessageView
        )
        viewsToHide.forEach { it.hide() }
        answersArticleRecycler.show()
        hideLoading()
        articleAdapter.clear()
        articleAdapter.appendItems(articles)
    }

    /**
     * Appends without clearing. A page that is not full disables further load-more, and a full
     * page turns it back on; the footer is updated before the items are added.
     */
    fun showArticlePage(articles: List<ArticleUI>, isPageFull: Boolean, showPageLoading: Boolean) {
        articleAdapter.updateFooter(showPageLoading)
        if (!isPageFull) {
            moreItemsScrollListener.disable()
        } else {
            moreItemsScrollListener.enable()
        }

        articleAdapter.appendItems(articles)
    }


    /**
     * The retrySearch callback goes to the message view unchanged, and the list is hidden while
     * the error shows.
     */
    fun showError(retrySearch: () -> Unit) {
        answersArticleRecycler.hide()
        hideLoading()
        answersMessageView.showError(
            stringResolver.nothingFoundText,
            stringResolver.docsSearchErrorText,
            retrySearch
        )
    }

    fun showEmptyState(canShowMessage: Boolean, gotoAsk: () -> Unit) {
        applyColours()
        answersArticleRecycler.hide()
        hideLoading()
        // With canShowMessage set, the body joins three strings with single spaces, and an action
        // labelled with getInTouchLabel calls gotoAsk; otherwise only a title and body are shown.
        if (canShowMessage) {
            answersMessageView.showEmpty(
                stringResolver.nothingFoundText,
                "${stringResolver.docsSearchEmptyText} ${stringResolver.tryBroaderTermText} ${stringResolver.getInTouchLabel}",
                stringResolver.getInTouchLabel,
                { gotoAsk() }
            )
        } else {
            answersMessageView.showEmpty(
                stringResolver.nothingFoundText,
                stringResolver.docsSearchEmptyText
            )
        }
    }

    fun resetLoadingState() {
        articleAdapter.updateFooter(false)
    }

    /**
     * Unlike showArticlePage, a full page does not enable the listener here; the footer appears
     * only when the page is not full and showPageLoading is true.
     */
    fun replaceArticles(articles: List<ArticleUI>, isPageFull: Boolean, showPageLoading: Boolean) {
        applyColours()

        answersMessageView.hide()
        answersArticleRecycler.show()
        hideLoading()
        articleAdapter.clear()

        if (!isPageFull) {
            moreItemsScrollListener.disable()

            if (showPageLoading) {
                articleAdapter.showFooter()
            }
        }

        articleAdapter.appendItems(articles)
    }

    fun setListeners(
        onSearch: (String, Int) -> Unit,
        onSearchTextCleared: () -> Unit,
        articleClick: (ArticleUI) -> Unit,
        getInTouchClick: () -> Unit
    ) {
        // The cursor stays hidden until the box gains focus, and the focus listener below switches
        // it on and off.
        answersSearchView.isCursorVisible = false

        // Searches on the IME search action or on the Enter key
        answersSearchView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        // Page 1 starts a fresh search, and later pages come from the scroll
                        // listener. An Enter key's up event does not search again.
                        if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                            onSearch(answersSearchView.text.toString(), 1)
                            answersSearchView.hideKeyboard()
                        }
                        true
                    }
                    // Enter from a hardware keyboard can arrive without a specific action ID; only
                    // a key-down of ENTER searches, and other keys return false so default
                    // handling continues.
                    EditorInfo.IME_ACTION_UNSPECIFIED -> {
                        // This return leaves onEditorAction directly from inside the outer when.
                        return when (event?.keyCode) {
                            KeyEvent.KEYCODE_ENTER -> {
                                if (event?.action == KeyEvent.ACTION_DOWN) {
                                    onSearch(answersSearchView.text.toString(), 1)
                                    answersSearchView.hideKeyboard()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
        })

        answersSearchView.setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                answersSearchView.isCursorVisible = hasFocus
            }
        })

        // The scroll listener and the recycler share one layout manager, so the listener reads
        // positions from the list it is attached to.
        val linearLayoutManager = LinearLayoutManager(context)
        moreItemsScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val searchTerm = answersSearchView.text.toString()
                // A blank term skips loading more, for example after the box has been cleared.
                if (searchTerm.isNotBlank()) {
                    onSearch(searchTerm, page)
                }
            }
        }

        articleAdapter = ArticleAdapter(articleClick, getInTouchClick)

        answersArticleRecycler.apply {
            adapter = articleAdapter
            layoutManager = linearLayoutManager
            addItemDecoration(
                ListPaddingDecoration(
                    context,
                    R.dimen.hs_beacon_card_list_item_gap,
                    R.dimen.hs_beacon_card_list_first_item_top_margin,
                    R.dimen.hs_beacon_card_list_last_item_bottom_margin
                )
            )
            applyBeaconColour(colours)

            addOnScrollListener(moreItemsScrollListener)
        }

        // Built after the recycler has its adapter, and it takes both the recycler and that
        // adapter.
        skeletonLoadingHelper =
            SkeletonLoadingHelper(
                answersArticleRecycler,
                articleAdapter
            )

        // The clear action only forwards to onSearchTextCleared; the list is not changed here.
        answersSearchView.onClearListener = ClearableEditText.OnClearListener {
            onSearchTextCleared()
        }
    }

}
