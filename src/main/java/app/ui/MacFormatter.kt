package app.ui

/** Formats a hardware address as "aa:bb:cc:dd:ee:ff"; null or empty gives null. */
object MacFormatter {
    @JvmStatic
    fun format(bytes: ByteArray?): String? =
        bytes?.takeIf { it.isNotEmpty() }?.joinToString(":") { String.format("%02x", it) }
}
