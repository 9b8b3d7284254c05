package app.config

import te.u_2

/**
 * Function that maps a string through [u_2.D0] with the ":" delimiter.
 *
 * @param value The input string to be transformed
 * @return The mapped string, or "null" for a null input
 */
private val stringSuffixMapper: (String?) -> CharSequence = { value ->
    (if (value != null) u_2.D0(value, ":", null, 2, null) else null).toString()
}
