/*
 * Holds an IPv4 or IPv6 network as an address and prefix length, parses it from text, and tests
 * membership bit by bit. Text is checked against a literal pattern before InetAddress.getByName,
 * so parsing never looks up a host name.
 */
package app.ui;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** An address with a prefix length ("10.0.0.0/8", or a bare address for a single host). */
public class IpRange {
    private static final Pattern LITERAL = Pattern.compile("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    private final InetAddress address;
    private final int prefixLength;

    public IpRange(InetAddress address) {
        this(address, address.getAddress().length * 8);
    }

    public IpRange(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public InetAddress getAddress() { return address; }

    public InetAddress toInetAddress() { return address; }

    public int getPrefixLength() { return prefixLength; }

    public boolean contains(InetAddress other) {
        byte[] a = address.getAddress();
        byte[] b = other.getAddress();
        if (a.length != b.length) return false;
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) return false;
        }
        return true;
    }

    /** One range, or null when the text is no address literal (no name is ever looked up). */
    public static IpRange parseOrNull(String text) {
        if (text == null) return null;
        String[] parts = text.trim().split("/");
        if (parts.length > 2 || !LITERAL.matcher(parts[0]).matches()) return null;
        try {
            InetAddress address = InetAddress.getByName(parts[0]);
            int max = address.getAddress().length * 8;
            // A non-numeric prefix throws, which the catch below turns into null; a prefix past
            // the width, such as /33 on IPv4, also gives null.
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : max;
            return prefix >= 0 && prefix <= max ? new IpRange(address, prefix) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Every range in a list separated by commas or spaces; entries that are no range are dropped. */
    public static IpRange[] parse(String text) {
        List<IpRange> ranges = new ArrayList<>();
        if (text != null) {
            // Repeated separators leave empty entries, which fail the literal pattern and are
            // dropped.
            for (String part : text.split("[,; ]")) {
                IpRange range = parseOrNull(part);
                if (range != null) ranges.add(range);
            }
        }
        return ranges.toArray(new IpRange[0]);
    }

    @Override public boolean equals(Object o) {
        return o instanceof IpRange && ((IpRange) o).address.equals(address) && ((IpRange) o).prefixLength == prefixLength;
    }

    @Override public int hashCode() { return address.hashCode() * 31 + prefixLength; }

    @Override public String toString() { return address.getHostAddress() + "/" + prefixLength; }
}
