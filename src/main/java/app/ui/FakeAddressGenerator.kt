package app.ui

/** Converts IPv4 addresses to numbers and back, for handing out consecutive fake addresses. */
object FakeAddressGenerator {
    @JvmStatic
    fun addressToLong(address: ByteArray): Long = address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }

    @JvmStatic
    fun longToAddress(value: Long): ByteArray = ByteArray(4) { i -> (value shr (8 * (3 - i))).toByte() }
}
