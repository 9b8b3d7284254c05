/*
 * Draws the theme's list divider drawable after each visible child of a RecyclerView, and reserves
 * room for it in each item's offsets. The orientation checked by setOrientation decides both which
 * side of an item gets the offset and whether drawVertical or drawHorizontal runs from onDrawOver.
 * Each divider is shortened at both ends by dividerSize dp. The last item gets dividerInset dp of
 * bottom space once the list holds more than three items.
 */
package app.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The single theme attribute read in the constructor. It is index 0 of the styled array.
     */
    public static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public Drawable divider;

    /**
     * In dp. This is the gap trimmed from both ends of each divider, not its thickness; thickness
     * comes from the drawable's intrinsic size.
     */
    public int dividerSize;

    /**
     * In dp. This becomes the bottom offset of the last item in lists of more than three items.
     */
    public int dividerInset;

    public Context context;

    /**
     * Current orientation. Either {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}.
     */
    public int orientation;

    public DividerItemDecoration(Context context, int orientation, int dividerSize, int inset) {
        this.context = context;
        this.dividerSize = dividerSize;
        this.dividerInset = inset;
        // The drawable is read before recycle(), because a TypedArray must not be used after it is
        // recycled.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        // An orientation other than HORIZONTAL or VERTICAL makes the constructor throw
        // IllegalArgumentException.
        setOrientation(orientation);
    }

    public final int dpToPx(int dp) {
        // Rounded to the nearest pixel. For example, 8 dp at density 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height, filling the gap that getItemOffsets reserved.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();


            // For example, width 1000 with no padding, dividerSize 10 and density 2.0 gives bounds
            // from 20 to 980 across.
            divider.setBounds(left + dpToPx(dividerSize), top, right - dpToPx(dividerSize), bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();


            // Applies the same end-trimming along the height for a horizontal list.
            divider.setBounds(left, top + dpToPx(dividerSize), right, bottom - dpToPx(dividerSize));
            divider.draw(c);
        }
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayout.VERTICAL) {
            // Every item first reserves the drawable's intrinsic size along the scroll direction:
            // below it when vertical, to its right when horizontal.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }

        boolean isLastChild = parent.getChildAdapterPosition(view) ==
                state.getItemCount() - 1;
        // The last-item rule applies only when the adapter holds more than three items. With 4
        // items, position 3 qualifies; with 3 items, no position does.
        isLastChild = (state.getItemCount() > 3 && isLastChild);

        if (isLastChild) {
            // Replaces the divider-sized bottom gap with dividerInset dp. In horizontal mode this
            // adds bottom space alongside the right-side gap.
            outRect.bottom = dpToPx(dividerInset);
            outRect.top = 0;
        }

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Drawing in onDrawOver paints the dividers on top of the children rather than underneath
        // them.
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}
