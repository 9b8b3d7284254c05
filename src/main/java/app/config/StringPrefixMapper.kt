package app.config

import te.u_2

/**
 * Function that maps a string through [u_2.D0] with the ":" delimiter.
 * A null input yields "null".
 */
internal val stringPrefixMapper: (String?) -> CharSequence = { value ->
    (if (value != null) u_2.D0(value, ":", null, 2, null) else null).toString()
}
