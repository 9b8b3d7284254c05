package app.tunnel;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * STAND-IN: TCP to the routed subnets. Carrying a TCP stream from the VPN interface to the
 * subnet's proxy needs a user-space TCP/IP stack (ending the app's connection inside the tunnel),
 * and no served package gives one. This stand-in follows the redirect as far as it goes without
 * one: it looks the proxy up (which registers it in oa.HostKeys) and logs it; the segment itself
 * is dropped, so such a connection does not open.
 */
final class TcpRedirect {
    private static final Logger logger = LogUtil.getLogger(TcpRedirect.class);

    private final TunnelRules rules;

    TcpRedirect(TunnelRules rules) {
        this.rules = rules;
    }

    void handle(Ipv4Packet packet) {
        InetSocketAddress[] proxies = rules.resolveSocketAddresses(packet.destination, packet.destinationPort);
        if (proxies != null && proxies.length > 0) {
            logger.fine("TCP to " + packet.destination.getHostAddress() + ":" + packet.destinationPort
                    + " would go to " + proxies[0] + "; dropped (no TCP stack)");
        }
    }
}
