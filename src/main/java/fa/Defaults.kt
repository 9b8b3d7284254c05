package fa

import app.ui.IpRange

/** Fixed defaults of the tunnel. */
object Defaults {
    /** The DNS server always handed to the VPN interface. */
    @JvmField
    val DNS_SERVER: IpRange = IpRange.parseOrNull("8.8.8.8")!!
}
