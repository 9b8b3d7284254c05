/*
 * Collapses or expands an AppBarLayout, with animation always turned on by the second argument.
 */
package app.textinput;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarLayoutKt {
    public static final void collapse(AppBarLayout appBarLayout) {
        appBarLayout.setExpanded(false, true);
    }

    public static final void expand(AppBarLayout appBarLayout) {
        appBarLayout.setExpanded(true, true);
    }
}
