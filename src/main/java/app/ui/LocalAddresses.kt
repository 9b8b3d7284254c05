package app.ui

import android.content.Context
import android.net.ConnectivityManager
import com.zentetra.vpn.SLApp
import java.net.InetAddress

/** The system's DNS servers and the MAC address Android reports when the real one is hidden. */
object LocalAddresses {
    @JvmStatic
    fun dnsAddresses(): List<InetAddress>? {
        val manager = SLApp.getInstance()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
        return manager.getLinkProperties(manager.activeNetwork)?.dnsServers
    }

    @JvmStatic
    fun defaultMacAddress(): String = "02:00:00:00:00:00"
}
