/*
 * Builds and adjusts Android ColorStateLists for selection and interaction states.
 * resolveStateColor picks a base list's color for a state set and doubles its alpha on API 21 and
 * above. buildColorStateList assembles a new list from those colors: a short one on API 21+ and a
 * full-length one below it.
 */
package color;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

public class ColorStateLists {
    public static final boolean IS_LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT >= 21;
    public static final int[] STATE_ENABLED_PRESSED = {16842910, 16842919};
    public static final int[] STATE_FOCUSED = {16842908};
    public static final int[] STATE_HOVERED = {16843623};
    public static final int[] STATE_HOVERED_FOCUSED = {16843623, 16842908};
    public static final int[] STATE_PRESSED = {16842919};
    public static final int[] STATE_SELECTED = {16842913};
    public static final int[] STATE_SELECTED_FOCUSED = {16842913, 16842908};
    public static final int[] STATE_SELECTED_HOVERED = {16842913, 16843623};
    public static final int[] STATE_SELECTED_HOVERED_FOCUSED = {16842913, 16843623, 16842908};
    public static final int[] STATE_SELECTED_PRESSED = {16842913, 16842919};
    public static final String TAG = ColorStateLists.class.getSimpleName();

    public static int resolveStateColor(ColorStateList colorStateList, int[] states) {
        // A null list yields 0, which is fully transparent, and doubling its zero alpha keeps it
        // 0.
        int defaultColor = colorStateList != null ? colorStateList.getColorForState(states, colorStateList.getDefaultColor()) : 0;
        return IS_LOLLIPOP_OR_LATER ? withDoubledAlpha(defaultColor) : defaultColor;
    }

    @TargetApi(21)
    public static int withDoubledAlpha(int i) {
        // The alpha is doubled and capped: 64 becomes 128, while 200 would become 400 and is held
        // at 255; the RGB part is unchanged.
        return ColorUtils.setAlphaComponent(i, Math.min(Color.alpha(i) * 2, 255));
    }

    public static ColorStateList nonNullColorList(ColorStateList source) {
        // Null becomes a single-color list of 0, so callers get a usable list; any other list is
        // returned as is.
        if (source == null) {
            return ColorStateList.valueOf(0);
        }
        if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 27 && Color.alpha(source.getDefaultColor()) == 0) {
            int alpha = Color.alpha(source.getColorForState(STATE_ENABLED_PRESSED, 0));
        }
        return source;
    }

    public static ColorStateList buildColorStateList(ColorStateList base) {
        if (IS_LOLLIPOP_OR_LATER) {
            // On 21+ only two entries exist: a selected state takes the base's selected-pressed
            // color, and every other state takes the base's pressed color.
            return new ColorStateList(new int[][]{STATE_SELECTED, StateSet.NOTHING}, new int[]{resolveStateColor(base, STATE_SELECTED_PRESSED), resolveStateColor(base, STATE_PRESSED)});
        }
        // The state sets are ordered most specific first because a ColorStateList uses the first
        // entry that matches; plain selected and the final catch-all both map to 0.
        return new ColorStateList(new int[][]{STATE_SELECTED_PRESSED, STATE_SELECTED_HOVERED_FOCUSED, STATE_SELECTED_FOCUSED, STATE_SELECTED_HOVERED, STATE_SELECTED, STATE_PRESSED, STATE_HOVERED_FOCUSED, STATE_FOCUSED, STATE_HOVERED, StateSet.NOTHING}, new int[]{resolveStateColor(base, STATE_SELECTED_PRESSED), resolveStateColor(base, STATE_SELECTED_HOVERED_FOCUSED), resolveStateColor(base, STATE_SELECTED_FOCUSED), resolveStateColor(base, STATE_SELECTED_HOVERED), 0, resolveStateColor(base, STATE_PRESSED), resolveStateColor(base, STATE_HOVERED_FOCUSED), resolveStateColor(base, STATE_FOCUSED), resolveStateColor(base, STATE_HOVERED), 0});
    }

    public static boolean hasEnabledInteractiveState(int[] states) {
        // Returns true only when enabled appears together with at least one of focused, pressed or
        // hovered; an empty array or enabled alone gives false.
        boolean hasEnabled = false;
        boolean hasInteractive = false;
        for (int s : states) {
            if (s == android.R.attr.state_enabled) {
                hasEnabled = true;
            } else if (s == android.R.attr.state_focused || s == android.R.attr.state_pressed || s == android.R.attr.state_hovered) {
                hasInteractive = true;
            }
        }
        return hasEnabled && hasInteractive;
    }
}
