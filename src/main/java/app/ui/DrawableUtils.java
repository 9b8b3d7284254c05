/*
 * Builds state-dependent background drawables from color resource ids. Each factory converts its
 * stroke width from dp with dpToPx, makes one GradientDrawable per visual state and wraps them in
 * a StateListDrawable, which picks one by the view's current state. The class also holds a public
 * static id-to-name map.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.HashMap;
import java.util.Map;

public class DrawableUtils {

    //Convenience method to convert dp to pixels
    public static int dpToPx(float dp, Context context){
        // Scales by densityDpi relative to the 160 dpi baseline, then rounds: 2dp at 480 dpi gives
        // 2 × 3 = 6 px, and 1.5dp at 240 dpi gives 2.25, which rounds to 2.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static Drawable createRoundedRectDrawable(int strokeWidth, Context context, int cornerRadius,
                                                     int strokeColorFc, int strokeColorDef,
                                                     int solidColorFc, int solidColorDef) {
        // Only the stroke width is converted from dp; cornerRadius reaches setCornerRadius as
        // pixels, unchanged.
        int realStrokeWidth = Math.round(dpToPx(strokeWidth, context));

        GradientDrawable gradientDrawableSelectedPress = new GradientDrawable();
        gradientDrawableSelectedPress.setShape(GradientDrawable.RECTANGLE);
        // All four color arguments are color resource ids resolved through ContextCompat.getColor,
        // not ARGB values.
        gradientDrawableSelectedPress.setColor(androidx.core.content.ContextCompat.getColor(context, solidColorFc));
        gradientDrawableSelectedPress.setStroke(realStrokeWidth, androidx.core.content.ContextCompat.getColor(context, strokeColorFc));
        gradientDrawableSelectedPress.setCornerRadius(cornerRadius);

        GradientDrawable gradientDrawableUnselectedNotPressed = new GradientDrawable();
        gradientDrawableUnselectedNotPressed.setShape(GradientDrawable.RECTANGLE);
        gradientDrawableUnselectedNotPressed.setColor(androidx.core.content.ContextCompat.getColor(context, solidColorDef));
        gradientDrawableUnselectedNotPressed.setStroke(realStrokeWidth, androidx.core.content.ContextCompat.getColor(context, strokeColorDef));
        gradientDrawableUnselectedNotPressed.setCornerRadius(cornerRadius);

        //Take care of state transition.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, gradientDrawableSelectedPress);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, gradientDrawableSelectedPress);
        // A StateListDrawable uses the first entry whose states match, so the wildcard must stay
        // last or it would hide the focused and selected entries. Focused and selected views share
        // the Fc drawable.
        stateListDrawable.addState(StateSet.WILD_CARD, gradientDrawableUnselectedNotPressed);

        return stateListDrawable;
    }

    public static Drawable createOvalDrawable(int strokeWidth, Context context, int cornerRadius,
                                              int strokeColorSelected, int strokeColorNotSelected) {
        int realStrokeWidth = Math.round(dpToPx(strokeWidth, context));

        GradientDrawable gradientDrawableSelected = new GradientDrawable();
        gradientDrawableSelected.setShape(GradientDrawable.OVAL);
        // The fill is transparent, so only the stroke ring is drawn.
        gradientDrawableSelected.setColor(Color.parseColor("#00000000"));
        gradientDrawableSelected.setStroke(realStrokeWidth, androidx.core.content.ContextCompat.getColor(context, strokeColorSelected));
        gradientDrawableSelected.setCornerRadius(cornerRadius);

        GradientDrawable gradientDrawableUnselected = new GradientDrawable();
        gradientDrawableUnselected.setShape(GradientDrawable.OVAL);
        gradientDrawableUnselected.setColor(Color.parseColor("#00000000"));
        gradientDrawableUnselected.setStroke(realStrokeWidth, androidx.core.content.ContextCompat.getColor(context, strokeColorNotSelected));
        gradientDrawableUnselected.setCornerRadius(cornerRadius);

        //Take care of state transition.
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Unlike the rounded rectangle, focus alone does not change the look here. Only the
        // selected state does, and every other state falls to the wildcard.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, gradientDrawableSelected);
        stateListDrawable.addState(StateSet.WILD_CARD, gradientDrawableUnselected);

        return stateListDrawable;
    }

    /**
     * A plain HashMap shared by every caller of this class; it has no synchronization.
     */
    public static Map<Integer, String> idNames = new HashMap<Integer, String>();
}
