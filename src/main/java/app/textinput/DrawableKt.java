/*
 * Tints a drawable with SRC_ATOP, so the colour covers only its non-transparent pixels and its
 * shape is kept.
 */
package app.textinput;

import android.graphics.drawable.Drawable;

public final class DrawableKt {
    public static final void tintDrawable(Drawable drawable, int color) {
        drawable.setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, androidx.core.graphics.BlendModeCompat.SRC_ATOP));
    }
}
