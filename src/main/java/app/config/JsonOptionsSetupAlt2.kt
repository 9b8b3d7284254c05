package app.config

import kotlinx.serialization.json.JsonBuilder

/**
 * Function that enables two options on the given JSON configuration object.
 */
private val jsonOptionsSetupAlt2: (JsonBuilder) -> Unit = { jsonConfig ->
    jsonConfig.ignoreUnknownKeys = true
    jsonConfig.isLenient = true
}
