package app.tunnel

import app.ui.IpRange
import java.net.InetAddress

/** A routed subnet as the config writes it ("203.0.113.0/24"), the key of the subnet → proxy map. */
data class HostKey(val subnet: String?) {
    fun contains(address: InetAddress): Boolean = IpRange.parseOrNull(subnet)?.contains(address) ?: false
}
