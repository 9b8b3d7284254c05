package com.melvinia.beacon.internal.core.model

/**
 * Unlike ApiSuggestion, every field here is required and non-null.
 */
data class ArticleDetailsApi(
    val id: String,
    val name: String,
    val text: String,
    val related: List<ArticleApi.ArticleDocPreview>,
    val url: String,
    val linkedArticleIds: Map<String, String>,
    /** Whether this device has rated the article; null when the server does not say. */
    val deviceHasLeftFeedback: Boolean? = null
) {
    /** Each in-article link the SDK opens itself (its URL) with the article it leads to. */
    val allLinkedArticleUrls: Map<String, String>
        get() = linkedArticleIds + related.filter { it.url != null }.associate { it.url!! to it.id }
}
