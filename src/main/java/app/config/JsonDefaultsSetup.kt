package app.config

import gf.c_2

/**
 * Function that enables a single option on the JSON builder.
 * 
 * The configured builder is modified in-place, affecting future JSON processing
 * that uses this configuration.
 */
private val jsonDefaultsSetup: (c_2) -> Unit = { builder ->
    builder.d(true)
}
