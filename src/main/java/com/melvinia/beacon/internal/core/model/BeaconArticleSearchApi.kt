package com.melvinia.beacon.internal.core.model

/**
 * items holds one page of results; paging carries its page metadata.
 */
internal data class BeaconArticleSearchApi(
    val items: List<ArticleApi.ArticleDocPreview>,
    val paging: BeaconPaging
)
