package app.tunnel;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * TEMP tunnel placeholder: what the tunnel asks of its VpnService (PHVpnService inherits these).
 * The real app.tunnel is written in another branch and replaces this file at merge.
 */
public interface VpnCallback {
    boolean protect(int socket);

    boolean protect(Socket socket);

    boolean protect(DatagramSocket socket);
}
