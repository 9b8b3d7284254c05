/*
 * Pairs a suggestion with its type tag; isALink is true only when the type equals "link".
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticleSuggestion(
    val type: String,
    val suggestion: ApiSuggestion
) {
    fun isALink() = type == link

    companion object {
        const val link = "link"
        const val article = "article"
    }
}
