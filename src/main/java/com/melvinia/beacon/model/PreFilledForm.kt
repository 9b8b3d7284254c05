package com.melvinia.beacon.model

/** Values the contact form opens with: set by the host app, or the user's unsent draft. */
data class PreFilledForm(
    val name: String = "",
    val email: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val attachments: List<String> = emptyList(),
)

@JvmField
val EMPTY_PREFILLED_FORM = PreFilledForm()
