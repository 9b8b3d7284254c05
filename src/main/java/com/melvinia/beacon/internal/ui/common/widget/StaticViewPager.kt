/*
 * Turns the pager's own XML children into its pages through a fixed adapter built once inflation
 * ends. Callers can switch off paging by swipe and by arrow keys with isHorizontalScrollEnabled.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

internal class StaticViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Read on every touch, key and scroll query, so it can be changed at any time.
     */
    var isHorizontalScrollEnabled = true

    private fun initPagerAdapter() {
        val childrenCount = childCount
        // Keeps every page in the retained range: with three children the limit is 2, so no page
        // is ever destroyed; with one child the value 0 is below ViewPager's minimum of 1.
        offscreenPageLimit = childrenCount - 1
        adapter = object : PagerAdapter() {
            // The count is captured once, so children added after inflation are not pages.
            override fun getCount(): Int = childrenCount
            override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Returns the existing child without adding it, since it is already attached to
                // the pager.
                return container.getChildAt(position)
            }

            override fun destroyItem(container: View, position: Int, obj: Any) {
                // Pages are the pager's own children and stay attached
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initPagerAdapter()
    }

    override fun canScrollHorizontally(direction: Int) =
        if (isHorizontalScrollEnabled) super.canScrollHorizontally(direction) else false

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent?) =
        isHorizontalScrollEnabled && super.onInterceptTouchEvent(ev)

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        if (isHorizontalScrollEnabled.not()) {
            // Keys that would page horizontally are ignored while scrolling is disabled
            return when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_SHIFT_LEFT,
                KeyEvent.KEYCODE_SHIFT_RIGHT -> false
                else -> super.executeKeyEvent(event)
            }
        }
        return super.executeKeyEvent(event)
    }
}
