package app.config

import gf.c_2

/**
 * Function that enables two options on the JSON builder.
 */
private val jsonOptionsSetupAlt: (c_2) -> Unit = { builder ->
    builder.d(true)
    builder.e(true)
}
