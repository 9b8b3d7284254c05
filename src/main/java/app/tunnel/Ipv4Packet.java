/*
 * Reads and writes raw IPv4 packets for the tunnel. parse takes the addresses, protocol and ports
 * out of a packet read from the VPN interface, plus the payload for UDP. udp builds a complete
 * IPv4/UDP packet and fills in both checksums through checksum and sum. u16 and put16 read and
 * write big-endian 16-bit fields and are package-visible, so DnsPacket uses them for its header
 * fields.
 */
package app.tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv4 packet read from the VPN interface: its addresses, protocol and, for UDP, ports and payload. */
public final class Ipv4Packet {
    public static final int TCP = 6;
    public static final int UDP = 17;

    public final int protocol;
    public final InetAddress source;
    public final InetAddress destination;
    public final int sourcePort;
    public final int destinationPort;
    /** The UDP payload; null for other protocols. */
    public final byte[] payload;

    private Ipv4Packet(int protocol, InetAddress source, InetAddress destination,
                       int sourcePort, int destinationPort, byte[] payload) {
        this.protocol = protocol;
        this.source = source;
        this.destination = destination;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.payload = payload;
    }

    /** The packet in data[0, length), or null when it is no IPv4 packet. */
    public static Ipv4Packet parse(byte[] data, int length) {
        // Rejects fewer than 20 bytes, or a version other than 4. The high nibble of byte 0 is the
        // version, and the low nibble is the header length in 32-bit words.
        if (length < 20 || (data[0] >> 4 & 0xf) != 4) return null;
        // For example, a first byte of 0x45 gives version 4 and a header of 5 × 4 = 20 bytes.
        int headerLength = (data[0] & 0xf) * 4;
        // Taking the smaller of the read length and the header's total length drops any trailing
        // bytes and keeps later reads within the first length bytes.
        int total = Math.min(length, u16(data, 2));
        int protocol = data[9] & 0xff;
        try {
            InetAddress source = InetAddress.getByAddress(Arrays.copyOfRange(data, 12, 16));
            InetAddress destination = InetAddress.getByAddress(Arrays.copyOfRange(data, 16, 20));
            // A packet too short to hold ports is still returned, with both ports 0 and no
            // payload.
            if (total < headerLength + 4) return new Ipv4Packet(protocol, source, destination, 0, 0, null);
            // Ports are read for TCP as well as UDP, since both protocols start their header with
            // the two 16-bit ports.
            int sourcePort = u16(data, headerLength);
            int destinationPort = u16(data, headerLength + 2);
            // The payload skips the 8-byte UDP header. For example, headerLength 20 and total 48
            // give bytes 28 up to 48, a payload of 20 bytes.
            byte[] payload = protocol == UDP && total >= headerLength + 8
                    ? Arrays.copyOfRange(data, headerLength + 8, total) : null;
            return new Ipv4Packet(protocol, source, destination, sourcePort, destinationPort, payload);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** An IPv4/UDP packet with both checksums set. */
    public static byte[] udp(InetAddress source, int sourcePort, InetAddress destination, int destinationPort, byte[] payload) {
        int udpLength = 8 + payload.length;
        byte[] p = new byte[20 + udpLength];
        // 0x45 means version 4 with a five-word header and no options.
        p[0] = 0x45;
        put16(p, 2, p.length);
        // Byte 8, set just below, is the time-to-live of 64 hops.
        p[6] = 0x40; // don't fragment
        p[8] = 64;
        p[9] = UDP;
        System.arraycopy(source.getAddress(), 0, p, 12, 4);
        System.arraycopy(destination.getAddress(), 0, p, 16, 4);
        // The header checksum is computed while its own field is still zero, after the addresses
        // are in place so that they count.
        put16(p, 10, checksum(p, 0, 20, 0));
        put16(p, 20, sourcePort);
        put16(p, 22, destinationPort);
        put16(p, 24, udpLength);
        System.arraycopy(payload, 0, p, 28, payload.length);
        // pseudo-header: both addresses, the protocol and the UDP length
        long pseudo = sum(p, 12, 8) + UDP + udpLength;
        int udpChecksum = checksum(p, 20, udpLength, pseudo);
        // A computed checksum of zero is sent as 0xffff, because zero in the UDP checksum field
        // means no checksum.
        put16(p, 26, udpChecksum == 0 ? 0xffff : udpChecksum);
        return p;
    }

    /** The ones' complement of the ones' complement sum of data[offset, offset+length) and initial. */
    public static int checksum(byte[] data, int offset, int length, long initial) {
        // Carries are folded back into the low 16 bits. For example, a sum of 0x12345 becomes
        // 0x2345 + 0x1 = 0x2346, and the result is its complement, 0xdcb9.
        long sum = initial + sum(data, offset, length);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    private static long sum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Bytes are summed as big-endian 16-bit words. An odd final byte is padded with a zero
            // low byte.
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        return sum;
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
