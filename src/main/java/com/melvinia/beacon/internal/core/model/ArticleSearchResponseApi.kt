/*
 * Holds one page of article search results: previews plus their paging details.
 */
package com.melvinia.beacon.internal.core.model

data class ArticleSearchResponseApi(
    val items: List<ArticleApi.ArticleDocPreview>,
    val paging: BeaconPaging
)
