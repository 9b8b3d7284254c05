/*
 * Shows a NestedScrollView, and everything it draws, in grayscale while disabled is true. Both
 * draw and dispatchDraw send their normal drawing through an offscreen layer whose paint carries a
 * colour-matrix filter. Each of these calls pairs saveLayer with restore, which keeps the canvas
 * save stack balanced. Setting disabled asks for a layout and a redraw, so the change shows at
 * once.
 */
package com.zentetra.vpn.ui.mobile.home

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class NestedScrollViewWithDisableSupport @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    var disabled: Boolean = false
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Each RGB output is 0.33 times R+G+B, so pure red (255,0,0) becomes about (84,84,84). Alpha
     * passes through unchanged.
     */
    private val grayscalePaint = Paint().apply {
        val colorMatrix = ColorMatrix()
        colorMatrix.set(
            floatArrayOf(
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
        colorFilter = ColorMatrixColorFilter(colorMatrix)
    }

    /**
     * A null bounds layer covers the whole canvas. On restore it is composited back through the
     * filter, so children appear gray.
     */
    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        if (disabled) {
            canvas.saveLayer(null, grayscalePaint)
        }

        super.dispatchDraw(canvas)

        if (disabled) {
            canvas.restore()
        }
    }

    /**
     * Covers the view's own background and decorations, which dispatchDraw does not reach.
     */
    override fun draw(canvas: android.graphics.Canvas) {
        if (disabled) {
            canvas.saveLayer(null, grayscalePaint)
        }

        super.draw(canvas)

        if (disabled) {
            canvas.restore()
        }
    }
}
