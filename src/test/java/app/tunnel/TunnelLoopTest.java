/*
 * Runs TunnelLoop on its own thread against two named pipes that act as the VPN interface. The
 * test writes raw IPv4/UDP packets into one pipe and reads the loop's packets from the other. A
 * single loopback UDP socket plays both the upstream DNS server, through the static
 * TunnelLoop.upstream, and the proxy the rules return for the routed address. echo receives what
 * the loop forwards and answers it, and readPacket verifies the checksums of every packet the loop
 * writes.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tunnel over an interface made of two FIFOs: DNS queries answered from a rule or from the
 * upstream server (a responder on 127.0.0.1), UDP to a routed subnet relayed to its proxy, and
 * stop() ending the loop.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelLoopTest {
    /**
     * The app and the resolver it queries share the interface's subnet; RULE_ADDRESS is what the
     * rule returns, and ROUTED is the only destination the rules route.
     */
    private static final InetAddress APP = address(10, 111, 0, 2);
    private static final InetAddress RESOLVER = address(10, 111, 0, 1);
    private static final InetAddress ROUTED = address(198, 18, 10, 5);
    private static final InetAddress RULE_ADDRESS = address(127, 0, 0, 11);

    /**
     * Sockets the loop hands to the VPN callback, in the order received.
     */
    private final List<DatagramSocket> protectedSockets = new ArrayList<>();
    private DatagramSocket responder;
    private TunnelLoop loop;
    private Thread runner;
    private FileOutputStream toTunnel;
    private DataInputStream fromTunnel;

    @Before
    public void start() throws Exception {
        File dir = Files.createTempDirectory("tun").toFile();
        File in = fifo(dir, "in");
        File out = fifo(dir, "out");
        // read-write opens of a FIFO don't wait for the other end
        FileInputStream tunIn = new FileInputStream(new RandomAccessFile(in, "rw").getFD());
        FileOutputStream tunOut = new FileOutputStream(new RandomAccessFile(out, "rw").getFD());
        toTunnel = new FileOutputStream(in);
        // read through a channel, so a test's time limit interrupts a read that gets nothing
        fromTunnel = new DataInputStream(java.nio.channels.Channels.newInputStream(new FileInputStream(out).getChannel()));

        // Port 0 picks a free loopback port; the 10 s receive timeout makes a missing packet fail
        // the test instead of hanging it.
        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        responder.setSoTimeout(10000);
        TunnelLoop.upstream = new InetSocketAddress(InetAddress.getLoopbackAddress(), responder.getLocalPort());
        TunnelRules rules = new TunnelRules() {
            @Override
            public InetAddress[] getFixedAddresses(String domainName) {
                // Only this exact lower-case name has a rule; null means no fixed addresses.
                return domainName.equals("video.streamone.test") ? new InetAddress[]{RULE_ADDRESS} : null;
            }

            @Override
            public InetSocketAddress[] resolveSocketAddresses(InetAddress address, int port) {
                // The routed address maps to the responder, so the same socket acts as its proxy.
                return address.equals(ROUTED) ? new InetSocketAddress[]{(InetSocketAddress) TunnelLoop.upstream} : null;
            }
        };
        VpnCallback callback = socket -> protectedSockets.add(socket);
        loop = new TunnelLoop(callback, tunIn, tunOut, rules);
        runner = new Thread(loop::run);
        runner.start();
    }

    @After
    public void end() throws Exception {
        // Stopped and joined with a time limit even when a test already stopped it; upstream is
        // static, so it is reset for other tests.
        loop.stop();
        runner.join(5000);
        responder.close();
        TunnelLoop.upstream = null;
    }

    @Test(timeout = 20000)
    public void aRuledDomainIsAnsweredWithTheRuleAddresses() throws Exception {
        // Query id 0x1234 asks for an A record (type 1) under a mixed-case name; the rule compares
        // exactly in lower case, so the ruled answer shows the loop lowercases names before asking
        // the rules.
        toTunnel.write(Ipv4Packet.udp(APP, 40000, RESOLVER, 53, query(0x1234, "Video.StreamOne.test", 1)));
        byte[] dns = readAnswer(40000);
        assertEquals(0x1234, u16(dns, 0));
        assertEquals(0x81, dns[2] & 0xff); // a response, recursion desired kept
        // One answer record (ANCOUNT at offset 6), with its address in the message's last four
        // bytes.
        assertEquals(1, u16(dns, 6));
        assertArrayEquals(RULE_ADDRESS.getAddress(), Arrays.copyOfRange(dns, dns.length - 4, dns.length));

        // an IPv6 query for the same name gets no records, so no other address leaks past the rule
        toTunnel.write(Ipv4Packet.udp(APP, 40001, RESOLVER, 53, query(0x2222, "video.streamone.test", 28)));
        assertEquals(0, u16(readAnswer(40001), 6));
        // Both answers came without the loop opening any upstream socket.
        assertTrue(protectedSockets.isEmpty());
    }

    @Test(timeout = 20000)
    public void anotherDomainIsAnsweredByTheUpstreamServerAndStopClosesItsSocket() throws Exception {
        byte[] query = query(0x4321, "other.example", 1);
        toTunnel.write(Ipv4Packet.udp(APP, 40002, RESOLVER, 53, query));
        // The query reaches the responder byte for byte, and its answer comes back to the app
        // unchanged; the single protected socket is the one the loop opened for upstream.
        byte[] upstreamAnswer = echo(query);
        assertArrayEquals(upstreamAnswer, readAnswer(40002));
        assertEquals(1, protectedSockets.size());

        loop.stop();
        runner.join(5000);
        assertFalse(runner.isAlive());
        // stop() ends the runner thread and closes that upstream socket.
        assertTrue(protectedSockets.get(0).isClosed());
    }

    @Test(timeout = 20000)
    public void udpToARoutedSubnetGoesToItsProxy() throws Exception {
        byte[] datagram = "hello".getBytes("US-ASCII");
        // "hello" sent to ROUTED:4433 reaches the responder, whose echo sets the top bit of byte 2
        // ('l', 0x6C, becoming 0xEC); the reply returns with ROUTED and 4433 as its source and
        // that payload after the 28 header bytes.
        toTunnel.write(Ipv4Packet.udp(APP, 40003, ROUTED, 4433, datagram));
        byte[] reply = echo(datagram);
        byte[] packet = readPacket();
        assertArrayEquals(ROUTED.getAddress(), Arrays.copyOfRange(packet, 12, 16));
        assertEquals(4433, u16(packet, 20));
        assertArrayEquals(reply, Arrays.copyOfRange(packet, 28, packet.length));
    }

    /** The responder gets the payload and answers it with the payload marked as a response. */
    private byte[] echo(byte[] expected) throws Exception {
        // Takes up to 1500 bytes; ORing 0x80 into byte 2 sets the DNS QR bit marking a response,
        // and the answer goes back to the sender's address and port.
        DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
        responder.receive(received);
        byte[] data = Arrays.copyOf(received.getData(), received.getLength());
        assertArrayEquals(expected, data);
        byte[] answer = data.clone();
        answer[2] |= (byte) 0x80;
        responder.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
        return answer;
    }

    /** The DNS message of the next packet, checked to come from the resolver to the app's port. */
    private byte[] readAnswer(int appPort) throws Exception {
        // Offsets assume a 20-byte IPv4 header without options: source address at 12, destination
        // at 16, UDP ports at 20 and 22, payload from 28.
        byte[] packet = readPacket();
        assertArrayEquals(RESOLVER.getAddress(), Arrays.copyOfRange(packet, 12, 16));
        assertArrayEquals(APP.getAddress(), Arrays.copyOfRange(packet, 16, 20));
        assertEquals(53, u16(packet, 20));
        assertEquals(appPort, u16(packet, 22));
        return Arrays.copyOfRange(packet, 28, packet.length);
    }

    /** The next packet written to the interface, with its IPv4 and UDP checksums verified. */
    private byte[] readPacket() throws Exception {
        byte[] head = new byte[4];
        // The first four bytes hold the IPv4 total length at offset 2, which sizes the rest of the
        // read.
        fromTunnel.readFully(head);
        byte[] packet = Arrays.copyOf(head, u16(head, 2));
        fromTunnel.readFully(packet, 4, packet.length - 4);
        // A valid IPv4 header, checksum included, sums to 0xFFFF in one's complement.
        assertEquals(0xffff, fold(sum(packet, 0, 20)));
        int udpLength = packet.length - 20;
        // The UDP length field at offset 24 must equal the total length minus the 20 header bytes.
        assertEquals(udpLength, u16(packet, 24));
        // The UDP checksum covers a pseudo-header (source and destination addresses, protocol 17,
        // UDP length), then the UDP header and data.
        assertEquals(0xffff, fold(sum(packet, 12, 8) + 17 + udpLength + sum(packet, 20, udpLength)));
        return packet;
    }

    /**
     * Builds a 12-byte header (id, the RD flag in byte 2, QDCOUNT 1 in byte 5) and one question;
     * the encoded name takes length + 2 bytes, so "other.example" (13 characters) gives 12 + 15 +
     * 4 = 31 bytes, and characters are cast to bytes, so only ASCII names encode as written.
     */
    static byte[] query(int id, String name, int type) {
        byte[] q = new byte[12 + name.length() + 2 + 4];
        q[0] = (byte) (id >> 8);
        q[1] = (byte) id;
        q[2] = 0x01;
        q[5] = 1;
        int at = 12;
        for (String label : name.split("\\.")) {
            q[at++] = (byte) label.length();
            for (char c : label.toCharArray()) q[at++] = (byte) c;
        }
        // at now sits on the name's terminating zero: at+1..at+2 is QTYPE, of which only the low
        // byte is set, so types above 255 don't fit, and at+3..at+4 is QCLASS 1.
        q[at + 2] = (byte) type;
        q[at + 4] = 1;
        return q;
    }

    /**
     * Adds bytes as big-endian 16-bit words, with even positions as high bytes, so an odd trailing
     * byte counts as a high byte padded with zero.
     */
    private static long sum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++) sum += (data[offset + i] & 0xff) << (i % 2 == 0 ? 8 : 0);
        return sum;
    }

    /**
     * Folds carries back into the low 16 bits; for example 0x1FFFE becomes 0xFFFF.
     */
    private static int fold(long sum) {
        while (sum > 0xffff) sum = (sum & 0xffff) + (sum >> 16);
        return (int) sum;
    }

    static int u16(byte[] data, int at) {
        return (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
    }

    /**
     * Needs the mkfifo command on the host; a non-zero exit fails the test.
     */
    static File fifo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /**
     * Turns the checked exception into an AssertionError so the method can initialize static final
     * fields.
     */
    private static InetAddress address(int a, int b, int c, int d) {
        try {
            return InetAddress.getByAddress(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
