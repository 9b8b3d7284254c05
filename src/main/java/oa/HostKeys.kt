package oa

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** The tunnel's registry of fake host addresses and the proxy socket addresses they stand for. */
object HostKeys {
    private val hosts = ConcurrentHashMap<InetAddress, Pair<String?, Array<InetSocketAddress>>>()

    @JvmStatic
    fun register(address: InetAddress?, hostName: String?, socketAddresses: Array<InetSocketAddress>) {
        if (address != null) hosts[address] = Pair(hostName, socketAddresses)
    }
}
