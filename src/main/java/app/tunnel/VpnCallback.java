package app.tunnel;

import java.net.DatagramSocket;

/**
 * What the tunnel needs from the VPN service: keeping its own sockets out of the VPN, so that what
 * it sends upstream goes out on the real network. PHVpnService gets it from VpnService.
 */
public interface VpnCallback {
    boolean protect(DatagramSocket socket);
}
