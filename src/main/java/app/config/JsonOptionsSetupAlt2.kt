package app.config

import gf.c_2

/**
 * Function that enables two options on the given JSON configuration object.
 */
private val jsonOptionsSetupAlt2: (c_2) -> Unit = { jsonConfig ->
    jsonConfig.d(true)
    jsonConfig.e(true)
}
