package app.config

import kotlinx.serialization.json.JsonBuilder

/**
 * Function that enables a single option on the JSON builder.
 * 
 * The configured builder is modified in-place, affecting future JSON processing
 * that uses this configuration.
 */
private val jsonDefaultsSetup: (JsonBuilder) -> Unit = { builder ->
    builder.ignoreUnknownKeys = true
}
