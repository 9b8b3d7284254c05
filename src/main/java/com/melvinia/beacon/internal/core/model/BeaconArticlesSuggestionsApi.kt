/*
 * Wraps the list of typed article suggestions from one response.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticlesSuggestionsApi(
    val items: List<BeaconArticleSuggestion>
)
