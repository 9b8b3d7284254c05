package app.ui

import java.net.InetAddress

/** An address with a prefix length ("10.0.0.0/8", or a bare address for a single host). */
class IpRange(private val address: InetAddress, val prefixLength: Int = address.address.size * 8) {

    fun getAddress(): InetAddress? = address

    fun toInetAddress(): InetAddress? = address

    operator fun contains(other: InetAddress): Boolean {
        val a = address.address
        val b = other.address
        if (a.size != b.size) return false
        for (bit in 0 until prefixLength) {
            val mask = 0x80 shr (bit % 8)
            if ((a[bit / 8].toInt() and mask) != (b[bit / 8].toInt() and mask)) return false
        }
        return true
    }

    override fun equals(other: Any?) = other is IpRange && other.address == address && other.prefixLength == prefixLength
    override fun hashCode() = address.hashCode() * 31 + prefixLength
    override fun toString() = address.hostAddress + "/" + prefixLength

    companion object {
        private val LITERAL = Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")

        /** One range, or null when the text is no address literal (no name is ever looked up). */
        @JvmStatic
        fun parseOrNull(text: String?): IpRange? {
            val parts = text?.trim()?.split("/") ?: return null
            if (parts.size > 2 || !LITERAL.matches(parts[0])) return null
            return try {
                val address = InetAddress.getByName(parts[0])
                val max = address.address.size * 8
                val prefix = if (parts.size == 2) parts[1].trim().toInt() else max
                if (prefix in 0..max) IpRange(address, prefix) else null
            } catch (e: Exception) {
                null
            }
        }

        /** Every range in a list separated by commas or spaces; entries that are no range are dropped. */
        @JvmStatic
        fun parse(text: String?): Array<IpRange> =
            text?.split(',', ' ', ';')?.mapNotNull { parseOrNull(it) }?.toTypedArray() ?: emptyArray()
    }
}
