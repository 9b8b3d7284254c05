package com.melvinia.beacon.model

/** The signed-in customer the app identifies to support. */
data class BeaconUser(
    val email: String?,
    val name: String? = null,
    val company: String? = null,
    val jobTitle: String? = null,
    val avatar: String? = null,
    val attributes: Map<String, String> = emptyMap(),
)
