package app.config

import te.u_2

/**
 * Function that maps a string through [u_2.D0] with the ":" delimiter.
 */
private val kindaTransform: (String?) -> CharSequence = {
    (if (it != null) u_2.D0(it, ":", null, 2, null) else null).toString()
}
