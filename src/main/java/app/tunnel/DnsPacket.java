package app.tunnel;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Locale;

/** The question of a DNS query, and the answer the tunnel gives from a rule. */
public final class DnsPacket {
    public static final int TYPE_A = 1;
    private static final int ANSWER_TTL = 60;

    private final byte[] query;
    /** The queried name in lower case, without the final dot. */
    public final String name;
    public final int type;
    /** Where the question (name, type, class) ends in the query. */
    private final int questionEnd;

    private DnsPacket(byte[] query, String name, int type, int questionEnd) {
        this.query = query;
        this.name = name;
        this.type = type;
        this.questionEnd = questionEnd;
    }

    /** The query's single question, or null when the message is no query with one plain question. */
    public static DnsPacket parse(byte[] message) {
        if (message.length < 12 || (message[2] & 0x80) != 0 || Ipv4Packet.u16(message, 4) != 1) return null;
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (at < message.length && message[at] != 0) {
            int label = message[at] & 0xff;
            if (label > 63 || at + 1 + label > message.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(message, at + 1, label, java.nio.charset.StandardCharsets.US_ASCII));
            at += 1 + label;
        }
        if (at + 5 > message.length) return null;
        int type = Ipv4Packet.u16(message, at + 1);
        return new DnsPacket(message, name.toString().toLowerCase(Locale.ROOT), type, at + 5);
    }

    /**
     * The response to this query holding the IPv4 addresses as A records; other types of query
     * get an answer without records, so a ruled name resolves to the rule's addresses alone.
     */
    public byte[] answer(InetAddress[] addresses) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        if (type == TYPE_A) {
            for (InetAddress address : addresses) {
                byte[] ip = address.getAddress();
                if (ip.length != 4) continue;
                // name: a pointer to the question's name at offset 12; type A, class IN, TTL, length 4
                records.write(new byte[]{(byte) 0xc0, 12, 0, TYPE_A, 0, 1,
                        (byte) (ANSWER_TTL >> 24), (byte) (ANSWER_TTL >> 16), (byte) (ANSWER_TTL >> 8), (byte) ANSWER_TTL,
                        0, 4}, 0, 12);
                records.write(ip, 0, 4);
                count++;
            }
        }
        byte[] response = new byte[questionEnd + records.size()];
        System.arraycopy(query, 0, response, 0, questionEnd);
        response[2] = (byte) (0x80 | query[2] & 0x79); // a response; opcode and RD kept
        response[3] = (byte) 0x80; // recursion available, no error
        Ipv4Packet.put16(response, 6, count);
        Ipv4Packet.put16(response, 8, 0);
        Ipv4Packet.put16(response, 10, 0);
        System.arraycopy(records.toByteArray(), 0, response, questionEnd, records.size());
        return response;
    }
}
