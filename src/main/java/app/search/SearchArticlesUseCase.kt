/*
 * Runs a paged article search by fetching one page from the repository and wrapping its items in a
 * SearchState. A timeline search event is logged only for the first page. The first page yields
 * NoResults or Initial, and later pages yield More.
 */
package app.search

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import beacon.data.BeaconApi
import app.chat.ChatTracker
import ui.SearchState

class SearchArticlesUseCase(
    private val repository: BeaconApi,
    private val tracker: ChatTracker
) {

    suspend fun searchArticles(query: String, page: Int = 1): SearchState {
        if (page.isFirstPage) {
            tracker.track(TimelineEvent.Search(query = query))
        }
        val response: ArticleSearchResponseApi = repository.searchArticles(query, page)

        return when {
            // Only the first page can yield NoResults; an empty later page, for example page 2
            // with zero items, still returns More with an empty list and the server's hasMore.
            page.isFirstPage && response.items.isEmpty() -> {
                SearchState.NoResults.instance
            }
            page.isFirstPage -> {
                SearchState.Initial(response.items.toArticleDocUIs(), response.paging.hasMore)
            }
            else -> {
                SearchState.More(response.items.toArticleDocUIs(), response.paging.hasMore)
            }
        }
    }

    private fun List<ArticleApi.ArticleDocPreview>.toArticleDocUIs(): List<ArticleDocUI> {
        return map { ArticleUI.fromArticleSearch(it) }
    }

    /**
     * Pages count from 1, matching the default argument of searchArticles.
     */
    private val Int.isFirstPage: Boolean
        get() = this == 1
}
