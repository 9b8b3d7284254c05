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
    val linkedArticleIds: Map<String, String>
)
