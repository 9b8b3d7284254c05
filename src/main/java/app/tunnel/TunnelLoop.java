package app.tunnel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The packet loop over the VPN interface. DNS queries (UDP to port 53) for a ruled domain are
 * answered with the rule's addresses; other queries go upstream through a protected socket and
 * their answers are written back. UDP to a routed subnet is relayed to the subnet's proxy; TCP to
 * one goes to {@link TcpRedirect}. Everything else is dropped.
 */
public class TunnelLoop {
    private static final Logger logger = LogUtil.getLogger(TunnelLoop.class);
    private static final int DNS_PORT = 53;
    /** A flow that has been quiet this long is closed. */
    private static final int FLOW_IDLE_MS = 30000;

    /**
     * The one upstream DNS server setting: when set (tests point it at 127.0.0.1), every query that
     * no rule answers goes there; unset, a query goes to the server it was sent to, whose address
     * the service routes into the interface (Configurator.getDnsServers).
     */
    public static volatile InetSocketAddress upstream = null;

    private final VpnCallback callback;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final TunnelRules rules;
    private final TcpRedirect tcp;
    private final Map<String, DatagramSocket> flows = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public TunnelLoop(VpnCallback callback, FileInputStream in, FileOutputStream out, TunnelRules rules) {
        this.callback = callback;
        this.in = in;
        this.out = out;
        this.rules = rules;
        this.tcp = new TcpRedirect(rules);
    }

    /** Reads packets until stop() or until the interface closes. */
    public void run() {
        FileChannel channel = in.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        try {
            while (running) {
                buffer.clear();
                int length = channel.read(buffer);
                if (length < 0) break;
                Ipv4Packet packet = Ipv4Packet.parse(buffer.array(), length);
                if (packet == null) continue;
                try {
                    handle(packet);
                } catch (Exception e) {
                    // one packet that can't be sent on (e.g. an unreachable upstream) is dropped alone
                    logger.log(Level.FINE, "packet dropped", e);
                }
            }
        } catch (IOException e) {
            if (running) logger.log(Level.WARNING, "tunnel read failed", e);
        } finally {
            stop();
        }
    }

    /** Ends run(): closing the interface stream unblocks its read; every flow socket is closed. */
    public void stop() {
        running = false;
        try {
            in.close();
        } catch (IOException ignored) {
        }
        for (DatagramSocket socket : flows.values()) socket.close();
        flows.clear();
    }

    private void handle(Ipv4Packet packet) throws IOException {
        if (packet.protocol == Ipv4Packet.UDP && packet.payload != null) {
            if (packet.destinationPort == DNS_PORT) {
                resolve(packet);
                return;
            }
            InetSocketAddress[] proxies = rules.resolveSocketAddresses(packet.destination, packet.destinationPort);
            if (proxies != null && proxies.length > 0) relay(packet, proxies[0]);
        } else if (packet.protocol == Ipv4Packet.TCP) {
            tcp.handle(packet);
        }
    }

    private void resolve(Ipv4Packet packet) throws IOException {
        DnsPacket query = DnsPacket.parse(packet.payload);
        InetAddress[] addresses = query == null ? null : rules.getFixedAddresses(query.name);
        if (addresses != null && addresses.length > 0) {
            write(packet, query.answer(addresses));
            return;
        }
        InetSocketAddress server = upstream;
        relay(packet, server != null ? server : new InetSocketAddress(packet.destination, DNS_PORT));
    }

    /** Sends the payload to target through the packet's flow socket, opening and protecting it first. */
    private void relay(Ipv4Packet packet, InetSocketAddress target) throws IOException {
        String key = packet.source.getHostAddress() + ":" + packet.sourcePort + ">"
                + packet.destination.getHostAddress() + ":" + packet.destinationPort;
        DatagramSocket socket = flows.get(key);
        if (socket == null) {
            socket = new DatagramSocket();
            callback.protect(socket);
            socket.setSoTimeout(FLOW_IDLE_MS);
            flows.put(key, socket);
            DatagramSocket flow = socket;
            Thread receiver = new Thread(() -> receive(key, flow, packet), "tunnel-flow");
            receiver.setDaemon(true);
            receiver.start();
        }
        socket.send(new DatagramPacket(packet.payload, packet.payload.length, target));
    }

    /** Writes each reply on the flow back as coming from the address the app sent to. */
    private void receive(String key, DatagramSocket socket, Ipv4Packet first) {
        byte[] buffer = new byte[65507];
        try {
            while (running) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                byte[] data = new byte[reply.getLength()];
                System.arraycopy(buffer, reply.getOffset(), data, 0, data.length);
                write(first, data);
            }
        } catch (IOException e) {
            // idle timeout, or closed by stop()
        } finally {
            flows.remove(key, socket);
            socket.close();
        }
    }

    /** Writes payload back to the sender of request, from the address and port it sent to. */
    private void write(Ipv4Packet request, byte[] payload) throws IOException {
        byte[] packet = Ipv4Packet.udp(request.destination, request.destinationPort, request.source, request.sourcePort, payload);
        synchronized (out) {
            out.write(packet);
        }
    }
}
