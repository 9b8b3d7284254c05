/*
 * Maps a grey shade label to an opaque ARGB colour int.
 */
package app.ui;

import android.graphics.Color;

/** Colours named by their grey shade ("50" .. "900"). */
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Matching is by exact string, so "50", " 500" or any unknown label falls to Color.GRAY; a
     * null shade throws from the string switch.
     */
    public static int parseColor(String shade) {
        switch (shade) {
            case "100": return 0xFFF5F5F5;
            case "200": return 0xFFEEEEEE;
            case "300": return 0xFFE0E0E0;
            case "400": return 0xFFBDBDBD;
            case "500": return 0xFF9E9E9E;
            case "600": return 0xFF757575;
            case "700": return 0xFF616161;
            case "800": return 0xFF424242;
            case "900": return 0xFF212121;
            default: return Color.GRAY;
        }
    }
}
