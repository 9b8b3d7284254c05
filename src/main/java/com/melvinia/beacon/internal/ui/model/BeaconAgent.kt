/*
 * Agent profile; only initials are required, while id, name and image may be null.
 */
package com.melvinia.beacon.internal.ui.model

data class BeaconAgent(
    val id: Int?,
    val name: String?,
    val initials: String,
    val image: String?
)
