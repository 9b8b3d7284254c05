package app.ui

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** Looks up this device's own interface addresses. */
object AddressResolver {
    private fun interfaceAddresses() =
        (NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()).flatMap { it.interfaceAddresses }

    /** The local interface address equal to the given one, or null when no interface has it. */
    @JvmStatic
    fun localAddressFor(address: InetAddress?): InetAddress? =
        address?.let { wanted -> interfaceAddresses().map { it.address }.firstOrNull { it == wanted } }

    /** The first host of the local address's subnet, where the gateway sits on a plain LAN. */
    @JvmStatic
    fun gatewayOf(local: InetAddress): InetAddress? {
        val entry = interfaceAddresses().firstOrNull { it.address == local } ?: return null
        val network = IpRange(local, entry.networkPrefixLength.toInt())
        val bytes = local.address.clone()
        for (bit in network.prefixLength until bytes.size * 8) bytes[bit / 8] = (bytes[bit / 8].toInt() and (0x80 shr (bit % 8)).inv()).toByte()
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        return InetAddress.getByAddress(bytes)
    }

    /** The first IPv4 address of an interface that is up and not the loopback. */
    @JvmStatic
    fun defaultLocalAddress(): InetAddress? =
        interfaceAddresses().map { it.address }.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
}
