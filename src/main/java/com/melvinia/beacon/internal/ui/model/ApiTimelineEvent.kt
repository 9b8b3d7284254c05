/*
 * Holds one timeline entry; url and query default to empty strings.
 */
package com.melvinia.beacon.internal.ui.model

data class ApiTimelineEvent(
    val type: String,
    val timestamp: String,
    val title: String,
    val url: String = "",
    val query: String = ""
)
