package app.tunnel;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The routing rules the tunnel reads; Configurator's members of the same names give them. */
public interface TunnelRules {
    /** Addresses a domain is answered with; null or empty when the domain is not ruled. */
    InetAddress[] getFixedAddresses(String domainName);

    /** The proxy that traffic to a routed subnet goes to, or null when the address is in none. */
    InetSocketAddress[] resolveSocketAddresses(InetAddress address, int port);
}
