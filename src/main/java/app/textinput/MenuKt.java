/*
 * Tints the icon of every menu item with one colour and skips items without an icon. Each icon is
 * mutated first, so the colour filter does not spread to other users of the same drawable state.
 */
package app.textinput;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public final class MenuKt {
    public static final void tintItems(Menu menu, int color) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.mutate();
                DrawableKt.tintDrawable(icon, color);
            }
        }
    }
}
