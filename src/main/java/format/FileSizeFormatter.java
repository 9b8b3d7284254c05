/*
 * Formats a byte count with 1024-based units and at most one decimal.
 */
package format;

import java.text.DecimalFormat;

public final class FileSizeFormatter {

    public static final FileSizeFormatter INSTANCE = new FileSizeFormatter();

    public final String format2(long size) {
        if(size <= 0) return "0";

        // The floored base-1024 logarithm picks the unit: 1536 gives 1.06, so 1.5 kB.
        double digitGroups = (Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.#")
                .format(size/Math.pow(1024, (int) digitGroups)) + " " + units[(int)digitGroups];
    }

    public static final String[] units = new String[]{ "B", "kB", "MB", "GB", "TB" };
}
