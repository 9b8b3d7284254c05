package app.config

import te.u_2

/**
 * Function that maps a string through [u_2.D0] with the ":" delimiter.
 */
private val stringKeyMapper: (String?) -> CharSequence = { key ->
   (if (key != null) u_2.D0(key, ":", null, 2, null) else null).toString()
}
