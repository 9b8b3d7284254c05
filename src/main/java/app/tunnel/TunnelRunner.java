/*
 * Runs the packet loop with routing rules taken from the app's Configurator, through an adapter
 * that forwards both lookups to it unchanged.
 */
package app.tunnel;

import app.config.Configurator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The tunnel PHVpnService runs over its interface, with the rules of the app's Configurator. */
public class TunnelRunner extends TunnelLoop {
    public TunnelRunner(VpnCallback callback, FileInputStream in, FileOutputStream out) {
        // rulesOf is static because it must run before the superclass constructor; the adapter
        // keeps the Configurator fetched here, so every later lookup goes to that one instance.
        super(callback, in, out, rulesOf(Configurator.getInstanceSafe()));
    }

    private static TunnelRules rulesOf(Configurator config) {
        return new TunnelRules() {
            @Override
            public InetAddress[] getFixedAddresses(String domainName) {
                return config.getFixedAddresses(domainName);
            }

            @Override
            public InetSocketAddress[] resolveSocketAddresses(InetAddress address, int port) {
                return config.resolveSocketAddresses(address, port);
            }
        };
    }
}
