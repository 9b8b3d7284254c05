/*
 * Works out the indicator view's size from the dot count, radius, stroke and spacing, then applies
 * the parent's MeasureSpec limits. The result is both written back into the options and returned
 * as a width and height pair.
 */
package app.pager.indicator;

import android.util.Pair;
import android.view.View;

import app.animation.IndicatorAnimation;
import app.options.IndicatorOptions;
import app.options.Orientation;

public class MeasureHelper {
    public Pair<Integer, Integer> measure(IndicatorOptions options, int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int count = options.getCount();
        final int radius = options.getRadius();
        final int stroke = options.getStroke();
        final int spacing = options.getPadding();
        final int rightPadding = options.getPaddingRight();
        final int leftPadding = options.getPaddingLeft();
        final int topPadding = options.getPaddingTop();
        final int bottomPadding = options.getPaddingBottom();

        final int circleDiameter = radius * 2;
        final Orientation orientation = options.getOrientation();

        int width = 0, height = 0;
        // With no dots, the size is just the view padding.
        if (count != 0) {
            height = circleDiameter + stroke;
            // The width counts a diameter and two strokes per dot, plus a gap between neighbours.
            // For example, 3 dots with radius 6, stroke 1 and spacing 8 give 6 + 36 + 16 = 58 wide
            // and 13 high.
            width = (stroke * 2 * count) + (radius * 2 * count) + (spacing * (count - 1));

            // For a vertical indicator the dots run downward, so width and height swap.
            if (orientation != Orientation.HORIZONTAL) {
                int temp = width;
                width = height;
                height = temp;
            }
        }

        IndicatorAnimation type = options.getAnimationType();
        // DROP doubles the axis across the dots, which leaves room beside the row.
        if (type == IndicatorAnimation.DROP) {
            if (orientation == Orientation.HORIZONTAL) {
                height *= 2;
            } else {
                width *= 2;
            }
        }

        width += (rightPadding + leftPadding);
        height += (topPadding + bottomPadding);

        // EXACTLY takes the spec size and AT_MOST caps the size at it. UNSPECIFIED keeps the
        // computed value.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        // Negative padding could push the size below zero, so it is floored at 0.
        width = width < 0 ? 0 : width;
        height = height < 0 ? 0 : height;

        options.setWidth(width);
        options.setHeight(height);

        return new Pair<>(width, height);
    }
}
