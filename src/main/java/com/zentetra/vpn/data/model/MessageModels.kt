/*
 * Nests Message, a kotlinx-serializable record with optional timestamp, version, noun and verb
 * strings.
 */
package com.zentetra.vpn.data.model

import kotlinx.serialization.Serializable

class MessageModels {
    @Serializable
    data class Message(
        val timestamp: String? = null,
        val version: String? = null,
        val noun: String? = null,
        val verb: String? = null,
    )
}
