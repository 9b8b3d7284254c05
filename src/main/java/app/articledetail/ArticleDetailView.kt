/*
 * Renders one help article inside a card. bind stores the article state, position, docs-only flag
 * and click callbacks, then picks a loading, error or content layout from the state. A successful
 * state loads into the web view, and the web view's completion callback decides whether the rating
 * bar is shown. Clicks go back to the owner through the ArticleDetailItemClicks callbacks, so bind
 * must run before any other method reads the stored fields.
 */
package app.articledetail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.ui.R
import app.attachment.LocalizedStrings
import app.textinput.fadeIn
import app.textinput.hide
import app.textinput.setMargins
import app.textinput.setVisible
import app.textinput.show
import kotlinx.android.synthetic.main.hs_beacon_article_details.view.*
import org.koin.core.component.inject
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import kotlin.properties.Delegates

class ArticleDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), KoinHolder {

    /**
     * Set only by bind; because it is lateinit, reading it or articleId before bind throws.
     */
    private lateinit var article: ArticleState
    /**
     * Delegates.notNull makes any read before bind throw IllegalStateException, and the same holds
     * for docsOnly.
     */
    private var articlePos: Int by Delegates.notNull()
    private var docsOnly: Boolean by Delegates.notNull()
    private lateinit var clickHandlers: ArticleDetailItemClicks

    private val stringResolver: LocalizedStrings
            by inject()

    private val articleId: String
        get() = article.articleId

    init {
        // Inflates the layout into this FrameLayout so the synthetic view references used below
        // resolve to its children.
        View.inflate(context, R.layout.hs_beacon_article_details, this)
    }

    fun bind(
        article: ArticleState,
        articlePos: Int,
        docsOnly: Boolean,
        clickHandlers: ArticleDetailItemClicks
    ) {
        this.article = article
        this.articlePos = articlePos
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers

        ratingView.forwardTouchesTo(articleContainer)
        articleClose.setOnClickListener {
            // Reports the position passed to the most recent bind, which was captured in this
            // listener.
            clickHandlers.closeClick(articlePos)
        }

        // The card is hidden only while loading; both error states and the success state show it.
        articleCardView.setVisible(article !is ArticleState.Loading)

        when (article) {
            is ArticleState.Loading -> showContent()
            is ArticleState.LoadingError -> showErrorWithRetry()
            is ArticleState.NotFound -> showErrorWithClose()
            is ArticleState.Success -> showArticleDetails(article.detailsApi)
        }
    }

    fun showArticleDetails(details: ArticleDetailsApi) {
        articleTitle.text = details.name

        // Tapped links go to the handler along with the article's map of linked article URLs.
        articleWebView.loadArticle(
            details,
            { url ->
                clickHandlers.linkClick(
                    url,
                    details.allLinkedArticleUrls
                )
            },
            { feedbackSubmitted ->
                if (feedbackSubmitted) {
                    showContent()
                } else {
                    // A false result scrolls the page back to the top before the rating bar is set
                    // up or hidden.
                    articleWebView.scrollTo(0, 0)
                    // Comparing with false sends a null value to the else branch, so null hides
                    // the rating bar just as true does.
                    if (details.deviceHasLeftFeedback == false) {
                        // Shifts the container up by 74; onRatingSubmitted later sets this margin
                        // back to zero.
                        articleContainer.setMargins(topMargin = -74)
                        bindRatingClicks()
                    } else {
                        ratingView.hide()
                    }
                    // Both branches of a false result end by showing the web view and hiding the
                    // loading view.
                    resetLoadingState()
                }
            }
        )
    }

    fun showContent() {
        articleWebView.fadeIn()
        articleErrorView.hide()
        articleLoadingView.show()
    }

    fun showErrorWithClose() {
        articleErrorView.setErrorType(
            ErrorView.ErrorType.ArticleDetailError(
                stringResolver.articleNotFoundError,
                ErrorView.ErrorAction(stringResolver.articleNotFoundGoBackText) { articleClose.performClick() }
            )
        ).show()
        resetLoadingState()
    }

    fun showErrorWithRetry() {
        articleErrorView.setErrorType(
            ErrorView.ErrorType.ArticleDetailError(
                stringResolver.docsArticleErrorText,
                ErrorView.ErrorAction { clickHandlers.reloadArticleClick(articleId) }
            )
        ).show()
        resetLoadingState()
    }

    fun resetRating() {
        ratingView.resetViews()
    }

    fun onRatingSubmitted() {
        // The top margin returns to zero only after the thanks animation completes, undoing the
        // -74 shift from showArticleDetails.
        ratingView
            .showThanksFeedback()
            .dismissAfterAnimation { articleContainer.setMargins(topMargin = 0) }
    }

    fun resetLoadingState() {
        articleWebView.show()
        articleLoadingView.hide()
    }

    fun bindRatingClicks() {
        // Each rating action passes the bound article's id to its handler, and docsOnly is handed
        // to the rating view unchanged.
        ratingView.bindRating(
            docsOnly,
            ArticleRatingView.RatingViewClicks(
                { clickHandlers.positiveRatingClick(articleId) },
                { clickHandlers.negativeRatingClick(articleId) },
                { clickHandlers.onKeepSearchingClick(articleId) },
                { clickHandlers.onTalkToUsClick(articleId) }
            )
        )
    }

    /**
     * Callbacks supplied by whoever binds this view; closeClick receives the item position, and
     * the others receive an article id or a URL.
     */
    data class ArticleDetailItemClicks(
        val closeClick: (Int) -> Unit,
        val linkClick: (url: String, links: Map<String, String>) -> Unit,
        val relatedArticleClick: (articleId: String) -> Unit,
        val reloadArticleClick: (articleId: String) -> Unit,
        val positiveRatingClick: (articleId: String) -> Unit,
        val negativeRatingClick: (articleId: String) -> Unit,
        val onKeepSearchingClick: (articleId: String) -> Unit,
        val onTalkToUsClick: (articleId: String) -> Unit
    )
}
