/*
 * Wraps a list of agents under an items field.
 */
package com.melvinia.beacon.internal.ui.model

data class BeaconAgentsApi(
    val items: List<BeaconAgent>
)
