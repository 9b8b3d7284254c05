/*
 * Sealed states of an article search; the data-free states are singleton objects.
 */
package com.melvinia.beacon.internal.ui.model

internal sealed class SearchResult {
    object Idle : SearchResult()
    object Cleared : SearchResult()
    /**
     * Loading and Error keep the search term; LoadingMore and ErrorLoadingMore carry none.
     */
    data class Loading(val searchTerm: String) : SearchResult()
    object LoadingMore : SearchResult()
    object Empty : SearchResult()
    data class Error(val searchTerm: String) : SearchResult()
    object ErrorLoadingMore : SearchResult()
    /**
     * Initial and More share one shape; hasMore flags whether another page exists.
     */
    data class Initial(
        val items: List<ArticleUI>,
        val hasMore: Boolean
    ) : SearchResult()

    data class More(
        val items: List<ArticleUI>,
        val hasMore: Boolean
    ) : SearchResult()
}
