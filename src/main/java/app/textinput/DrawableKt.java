package app.textinput;

import android.graphics.drawable.Drawable;

public final class DrawableKt {
    /**
     * Tints in place; call mutate() first when the drawable's state may be shared, as tintItems
     * does.
     */
    public static final void tintDrawable(Drawable drawable, int color) {
        drawable.setColorFilter(d0.a_2.a(color, d0.b_2.SRC_ATOP));
    }
}
