package util

/** Makes a `when` an expression, so the compiler checks that it covers every case. */
fun <T> T.identity(): T = this
