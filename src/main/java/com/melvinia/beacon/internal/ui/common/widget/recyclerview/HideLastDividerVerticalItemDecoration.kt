/*
 * Draws a divider line under each item of a vertical RecyclerView list, except the item shown at
 * the end of the list. The divider drawable is read once from the theme's listDivider attribute.
 * getItemOffsets reserves the drawable's intrinsic height below each item that is not last, and
 * onDraw paints the divider into that reserved gap. Both methods ask isLastItem which item is
 * last, so the space and the drawing always agree.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    var divider: Drawable? = null

    private val mBounds = Rect()

    init {
        // ATTRS holds only listDivider, so index 0 reads that attribute; the typed array must be
        // recycled after reading, which happens once the warning check is done.
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        if (divider == null) {
            Log.w(
                TAG,
                "@android:attr/listDivider was not set in the theme used for this " + "DividerItemDecoration. Please set that attribute all call setDrawable()"
            )
        }
        styledAttributes.recycle()
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        c.save()
        val left: Int
        val right: Int
        // With clipToPadding, dividers are clipped to the padded area and inset by the side
        // padding, so they never draw over padding; otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(
                left, parent.paddingTop, right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (isLastItem(child, parent)) {
                continue
            }
            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding translationY keeps the divider attached to an item that is moving in an
            // animation. For example, a bounds bottom of 300 with translationY 12.4 gives bottom
            // 312, and a 2 px divider then gets top 310.
            val bottom = mBounds.bottom + Math.round(child.translationY)
            val top = bottom - (divider?.intrinsicHeight ?: 0)
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
        c.restore()
    }

    private fun isLastItem(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter
        val childAdapterPosition = parent.getChildAdapterPosition(child)
        // With a reversed LinearLayoutManager, adapter position 0 sits at the visual end, so that
        // item is the one that loses its divider.
        return if (parent.layoutManager is LinearLayoutManager && (parent.layoutManager as LinearLayoutManager).reverseLayout) {
            childAdapterPosition == 0
        } else {
            adapter != null && childAdapterPosition == adapter.itemCount - 1
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {

        // Without a drawable no space is reserved, which matches onDraw skipping all drawing in
        // that case.
        if (divider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }

        if (isLastItem(view, parent)) {
            outRect.set(0, 0, 0, 0)
            return
        }

        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }

    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (parent.layoutManager == null || divider == null) return
        drawVertical(c, parent)
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        private const val TAG = "HideLastDivDecoration"
    }
}
