package app.config

import kotlinx.serialization.json.JsonBuilder

/**
 * Function that enables two options on the JSON builder.
 */
private val jsonOptionsSetupAlt: (JsonBuilder) -> Unit = { builder ->
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
}
