/*
 * Holds one suggestion from the API; id defaults to null and the text fields to empty.
 */
package com.melvinia.beacon.internal.core.model

data class ApiSuggestion(
    val id: String? = null,
    val name: String? = "",
    val url: String? = "",
    val preview: String? = "",
    val text: String? = ""
)
