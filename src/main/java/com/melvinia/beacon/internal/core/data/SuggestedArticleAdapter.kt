/*
 * Maps SuggestedArticleJson to and from the SuggestedArticle variants as a Moshi adapter; Moshi
 * calls fromJson after reading JSON and toJson before writing it.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class SuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle {
        // A null or empty id picks the URL variant, with a missing title or url turned into an
        // empty string; any other id gives the id variant and drops title and url.
        return if (json.id.isNullOrEmpty()) {
            SuggestedArticle.SuggestedArticleWithUrl(
                title = json.title ?: "", url = json.url ?: ""
            )
        } else {
            SuggestedArticle.SuggestedArticleWithId(
                id = json.id
            )
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson {
        return when (suggestedArticle) {
            is SuggestedArticle.SuggestedArticleWithUrl -> {
                SuggestedArticleJson(
                    title = suggestedArticle.title, url = suggestedArticle.url
                )
            }
            is SuggestedArticle.SuggestedArticleWithId -> {
                SuggestedArticleJson(
                    id = suggestedArticle.id
                )
            }
        }
    }
}
