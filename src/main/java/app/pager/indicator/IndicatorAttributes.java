/*
 * Reads the PageIndicatorView XML attributes into the shared IndicatorOptions, filling in defaults
 * and clamping values that are out of range. init reads the attributes in four groups and then
 * recycles the TypedArray. The order matters: initOrientation reads the animation type that
 * initAnimation has just stored. Values are only written into options, and other code reads them
 * later when measuring and drawing.
 */
package app.pager.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import app.animation.IndicatorAnimation;
import app.options.IndicatorOptions;
import app.options.Orientation;
import app.options.RtlMode;
import app.utils.DimensionUtils;

import com.smarteist.autoimageslider.R;

public class IndicatorAttributes {

    public IndicatorOptions options;

    public IndicatorAttributes(IndicatorOptions options) {
        this.options = options;
    }

    public void init(Context context, AttributeSet attrs) {
        // The TypedArray is recycled at the end of init, so none of the init helpers may keep it.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView, 0, 0);
        initCount(typedArray);
        initColors(typedArray);
        initAnimation(typedArray);
        // This must run after initAnimation, because the stroke width depends on the animation
        // type stored there.
        initOrientation(typedArray);
        typedArray.recycle();
    }

    public final void initCount(TypedArray typedArray) {
        // If no pager is referenced, -1 is stored.
        int viewPagerId = typedArray.getResourceId(R.styleable.PageIndicatorView_piv_viewPager, -1);
        boolean autoVisibility = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_autoVisibility, true);
        boolean dynamicCount = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_dynamicCount, false);

        int count = typedArray.getInt(R.styleable.PageIndicatorView_piv_count,-1);
        // -1 means the attribute is absent, which gives 3 dots. Any other value, including 0, is
        // kept as given.
        count = count == -1 ? 3 : count;

        int selectedPosition = typedArray.getInt(R.styleable.PageIndicatorView_piv_select, 0);
        selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;
        // Clamps the selection into 0..count-1. For example, with count 3 and select 5 the result
        // is 2. With count 0, only the lower bound of 0 applies.
        selectedPosition = count > 0 && selectedPosition > count - 1 ? count - 1 : selectedPosition;

        options.setViewPagerId(viewPagerId);
        options.setAutoVisibility(autoVisibility);
        options.setDynamicCount(dynamicCount);

        options.setCount(count);
        options.setSelectedPosition(selectedPosition);
        // The three positions start out equal, so only one dot counts as selected on the first
        // draw.
        options.setSelectingPosition(selectedPosition);
        options.setLastSelectedPosition(selectedPosition);
    }

    public final void initColors(TypedArray typedArray) {
        // The defaults are white for the selected dot and white at 0x33 alpha (about 20% opacity)
        // for the others.
        int unselectedColor = typedArray.getColor(R.styleable.PageIndicatorView_piv_unselectedColor, Color.parseColor("#33ffffff"));
        int selectedColor = typedArray.getColor(R.styleable.PageIndicatorView_piv_selectedColor, Color.parseColor("#ffffff"));
        options.setUnselectedColor(unselectedColor);
        options.setSelectedColor(selectedColor);
    }

    public final void initAnimation(TypedArray typedArray) {
        boolean interactiveAnimation = typedArray.getBoolean(R.styleable.PageIndicatorView_piv_interactiveAnimation, false);
        int animationDuration = typedArray.getInt(R.styleable.PageIndicatorView_piv_animationDuration, 350);
        // The default is 350. Negative durations become 0.
        animationDuration = animationDuration < 0 ? 0 : animationDuration;
        // The raw integers are mapped by the parse methods below, not by enum ordinal, so an
        // unknown value becomes NONE or Auto.
        IndicatorAnimation animationType = parseAnimationType(typedArray.getInt(R.styleable.PageIndicatorView_piv_animationType, IndicatorAnimation.NONE.ordinal()));
        RtlMode rtlMode = parseRtlMode(typedArray.getInt(R.styleable.PageIndicatorView_piv_rtl_mode, RtlMode.Off.ordinal()));
        options.setAnimationDuration(animationDuration);
        options.setInteractiveAnimation(interactiveAnimation);
        options.setAnimationType(animationType);
        options.setRtlMode(rtlMode);
    }

    public final void initOrientation(TypedArray typedArray) {
        // A value of 0 gives HORIZONTAL, and any other value gives VERTICAL.
        Orientation orientation = typedArray.getInt(R.styleable.PageIndicatorView_piv_orientation, Orientation.HORIZONTAL.ordinal()) == 0 ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        // getDimension returns pixels, so the fallback of 6 dp is converted to pixels too, and the
        // result is truncated to an int.
        int radius = (int) typedArray.getDimension(R.styleable.PageIndicatorView_piv_radius, DimensionUtils.dpToPx(6));
        radius = radius < 0 ? 0 : radius;
        int padding = (int) typedArray.getDimension(R.styleable.PageIndicatorView_piv_padding, DimensionUtils.dpToPx(8));
        padding = padding < 0 ? 0 : padding;
        float scaleFactor = typedArray.getFloat(R.styleable.PageIndicatorView_piv_scaleFactor, 0.7f);

        final float MIN_SCALE_FACTOR = 0.3f;
        // The scale factor is clamped to 0.3..1. For example, 0.1 becomes 0.3 and 1.5 becomes 1.
        scaleFactor = scaleFactor < MIN_SCALE_FACTOR ? MIN_SCALE_FACTOR : scaleFactor;

        final float MAX_SCALE_FACTOR = 1f;
        scaleFactor = scaleFactor > MAX_SCALE_FACTOR ? MAX_SCALE_FACTOR : scaleFactor;

        int strokeWidth = (int) typedArray.getDimension(R.styleable.PageIndicatorView_piv_strokeWidth, DimensionUtils.dpToPx(1));
        // The stroke is capped at the radius and then zeroed unless the animation is FILL. For
        // example, radius 6 and stroke 10 give 6 under FILL and 0 under WORM.
        strokeWidth = (strokeWidth > radius) ? radius : strokeWidth;
        strokeWidth = (options.getAnimationType() == IndicatorAnimation.FILL) ? strokeWidth : 0;

        options.setRadius(radius);
        options.setOrientation(orientation);
        options.setPadding(padding);
        options.setScaleFactor(scaleFactor);
        options.setStroke(strokeWidth);
    }

    /**
     * Values 1 to 9 pick an animation. 0, negatives and anything above 9 give NONE.
     */
    public final IndicatorAnimation parseAnimationType(int index) {
        switch (index) {
            case 1 :
                return IndicatorAnimation.COLOR;
            case 2 :
                return IndicatorAnimation.SCALE;
            case 3 :
                return IndicatorAnimation.WORM;
            case 4 :
                return IndicatorAnimation.SLIDE;
            case 5 :
                return IndicatorAnimation.FILL;
            case 6 :
                return IndicatorAnimation.THIN_WORM;
            case 7 :
                return IndicatorAnimation.DROP;
            case 8 :
                return IndicatorAnimation.SWAP;
            case 9 :
                return IndicatorAnimation.SCALE_DOWN;
            default:
                return IndicatorAnimation.NONE;
        }
    }

    /**
     * 0 gives On, 1 gives Off, and 2 and every other value give Auto.
     */
    public static RtlMode parseRtlMode(int index) {
        switch (index) {
            case 0: return RtlMode.On;
            case 1: return RtlMode.Off;
            case 2: return RtlMode.Auto;
        }
        return RtlMode.Auto;
    }
}
