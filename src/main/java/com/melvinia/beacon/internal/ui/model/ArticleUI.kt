/*
 * Converts API articles into parcelable UI models that share a title: document previews become
 * ArticleDocUI and custom links become ArticleLinkUI.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.ArticleApi

interface ArticleUI {
    val title: String

    companion object {
        fun fromApi(from: ArticleApi): ArticleUI {
            return when (from) {
                is ArticleApi.ArticleDocPreview -> {
                    // Document titles come from the API name field.
                    ArticleDocUI(
                        title = from.name,
                        id = from.id,
                        preview = from.preview
                    )
                }
                is ArticleApi.CustomLink -> {
                    ArticleLinkUI(
                        title = from.title,
                        url = from.url
                    )
                }
            }
        }

        /**
         * Same mapping as the document branch of fromApi, but typed to return ArticleDocUI
         * directly for search results.
         */
        fun fromArticleSearch(from: ArticleApi.ArticleDocPreview): ArticleDocUI {
            return ArticleDocUI(
                title = from.name,
                id = from.id,
                preview = from.preview
            )
        }
    }
}
