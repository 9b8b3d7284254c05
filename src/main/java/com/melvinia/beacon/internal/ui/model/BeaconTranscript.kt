/*
 * Holds a transcript's list of events alongside a list of BeaconAgent entries.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconTranscript(
    val events: List<BeaconTranscriptEvent>,
    val agents: List<BeaconAgent>
)
