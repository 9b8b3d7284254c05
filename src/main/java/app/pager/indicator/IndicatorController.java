/*
 * Draws the page indicator dots and turns taps into page selections. draw asks PositionUtils for
 * each dot's coordinates, moves the renderer there, and draws either a plain dot or, for the dots
 * involved in the current selection change, the current animation frame. The controller and its
 * renderer share the same IndicatorOptions. A tap is mapped back to a dot index and reported to
 * the listener.
 */
package app.pager.indicator;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.animation.IndicatorAnimation;
import app.options.IndicatorOptions;
import app.render.IndicatorRenderer;
import app.utils.PositionUtils;
import app.values.AnimationValue;

public class IndicatorController {

    /**
     * Null until setAnimation is called. While it is null, every dot takes the basic drawing path.
     */
    public AnimationValue animation;
    public IndicatorOptions options;
    public IndicatorRenderer renderer;
    public PositionListener listener;

    public IndicatorController(IndicatorOptions options) {
        this.options = options;
        renderer = new IndicatorRenderer(options);
    }

    public void draw(Canvas canvas) {
        int count = options.getCount();
        for (int i = 0; i < count; i++) {
            int x = PositionUtils.getXCoordinate(options, i);
            int y = PositionUtils.getYCoordinate(options, i);
            drawItem(canvas, i, x, y);
        }
    }

    public final void drawItem(Canvas canvas, int position, int x, int y) {
        boolean selectedItem;
        boolean isRtl = options.isRtl();
        int selectedPosition = options.getSelectedPosition();
        int selectingPosition = options.getSelectingPosition();
        int lastSelectedPosition = options.getLastSelectedPosition();

        boolean hasActiveAnimation = animation != null;
        // Without RTL, the selected and last-selected dots count. With RTL, the selected and
        // selecting dots count. For example, moving from dot 1 to dot 2 without RTL marks both
        // dots, so each of them gets the same animation value.
        selectedItem = !isRtl && (position == selectedPosition || position == lastSelectedPosition);
        selectedItem = selectedItem | (isRtl && (position == selectedPosition || position == selectingPosition));

        // The renderer keeps the current dot's position, so it has to be set before either drawing
        // call.
        renderer.setPosition(position, x, y);
        if (hasActiveAnimation && selectedItem) {
            drawAnimation(canvas);
        } else {
            // With no animation this still passes selectedItem, so the selected dots are drawn in
            // the selected style.
            renderer.drawBasic(canvas, selectedItem);
        }
    }

    public final void drawAnimation(Canvas canvas) {
        IndicatorAnimation animationType = options.getAnimationType();

        switch (animationType) {
            case NONE:
                // NONE draws a plain selected dot, even when an animation value is present.
                renderer.drawBasic(canvas, true);
                break;

            case COLOR:
                renderer.drawColor(canvas, animation);
                break;

            case SCALE:
                renderer.drawScale(canvas, animation);
                break;

            case WORM:
                renderer.drawWorm(canvas, animation);
                break;

            case SLIDE:
                renderer.drawSlide(canvas, animation);
                break;

            case FILL:
                renderer.drawFill(canvas, animation);
                break;

            case THIN_WORM:
                renderer.drawThinWorm(canvas, animation);
                break;

            case DROP:
                renderer.drawDrop(canvas, animation);
                break;

            case SWAP:
                renderer.drawSwap(canvas, animation);
                break;

            case SCALE_DOWN:
                renderer.drawScaleDown(canvas, animation);
                break;
        }
    }

    /**
     * Does nothing without a listener. A negative position means the tap hit no dot.
     */
    public final void selectAt(float x, float y) {
        if (listener != null) {
            int position = PositionUtils.getPosition(options, x, y);
            if (position >= 0) {
                listener.onPageSelected(position);
            }
        }
    }

    public void setAnimation(AnimationValue animation) {
        this.animation = animation;
    }

    public void setListener(PositionListener pageListener) {
        listener = pageListener;
    }

    public void onTouchEvent(MotionEvent event) {
        if (event == null) {
            return;
        }

        // Only the finger-up event selects a page. Down and move events, and a null event, are
        // ignored.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectAt(event.getX(), event.getY());
        }
    }

    public interface PositionListener {
        void onPageSelected(int position);
    }
}
