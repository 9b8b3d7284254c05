/*
 * Adds vertical spacing around RecyclerView items, converting three dimension resource ids to
 * pixels once at construction.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ListPaddingDecoration(
    context: Context,
    itemVerticalMargin: Int,
    firstItemTopMargin: Int,
    lastItemBottomMargin: Int
) : RecyclerView.ItemDecoration() {

    private val marginPx: Int = context.resources.getDimensionPixelSize(itemVerticalMargin)
    private val firstItemTopMarginPx: Int = context.resources.getDimensionPixelSize(firstItemTopMargin)
    private val lastItemBottomMarginPx: Int = context.resources.getDimensionPixelSize(lastItemBottomMargin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recyclerViewPosition = parent.getChildAdapterPosition(view)
        // Views without an adapter position get no offsets.
        if (recyclerViewPosition == RecyclerView.NO_POSITION) return

        // Each item takes half the margin above and below, so neighbours end up a full margin
        // apart: 16px gives 8 + 8.
        outRect.top = marginPx / 2
        outRect.bottom = outRect.top

        if (recyclerViewPosition == 0) {
            outRect.top = firstItemTopMarginPx
        }
        // With no adapter, the last-item rule is skipped; a single item gets both edge margins.
        parent.adapter?.let {
            if (recyclerViewPosition == it.itemCount - 1) {
                outRect.bottom = lastItemBottomMarginPx
            }
        }
    }
}
