/*
 * Event author record; isSelf holds only when type equals "self" exactly, case-sensitive.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconTranscriptAuthor(
    val id: Int,
    val type: String
) {
    val isSelf
        get() = "self" == type
}
