/*
 * A rounded, white-filled text field that shows a clear icon at its end edge while it has focus
 * and holds text. Focus and text changes decide whether the icon shows through showClearIcon,
 * which also records the flag. A touch within the end padding clears the text and tells the
 * listener. The flag goes into the saved state, so the icon returns after the view is recreated.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.melvinia.beacon.ui.R

class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), TextWatcher {

    /**
     * Tracks whether the end compound drawable is currently the clear icon; both touch handling
     * and the saved state read it.
     */
    private var isClearIconShown: Boolean = false

    var onClearListener: OnClearListener? = null

    private var clearIconDrawable: Drawable? = null

    init {
        clearIconDrawable = ContextCompat.getDrawable(context, DEFAULT_CLEAR_ICON_RES_ID)
        // Setting the callback lets the drawable ask this view to redraw when it changes.
        clearIconDrawable?.callback = this

        applyCurvedCorners()
    }

    private fun applyCurvedCorners() {
        val cornerRadius = resources.getDimension(R.dimen.hs_beacon_card_corner_radius)
        val shapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
            .build()

        val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        shapeDrawable.setFillColor(ContextCompat.getColorStateList(context, R.color.hs_beacon_white))
        ViewCompat.setBackground(this, shapeDrawable)
    }

    private fun showClearIcon(show: Boolean) {
        // The array is ordered start, top, end, bottom, so only the end slot is replaced and the
        // other drawables are kept.
        val compoundDrawables = compoundDrawablesRelative
        if (show) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                compoundDrawables[0],
                compoundDrawables[1],
                clearIconDrawable,
                compoundDrawables[3]
            )
        } else {
            // Hiding needs no bounds because the end slot is set to null.
            setCompoundDrawablesRelative(
                compoundDrawables[0],
                compoundDrawables[1],
                null,
                compoundDrawables[3]
            )
        }
        isClearIconShown = show
    }

    private fun wasClearIconTouched(event: MotionEvent): Boolean {
        // In right-to-left layouts the end drawable sits on the left, so the hit zone is the first
        // compoundPaddingEnd pixels; otherwise it is the last ones, e.g. width 400 and padding 48
        // accept x from 352 onward.
        return isClearIconShown && if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            event.x.toInt() <= compoundPaddingEnd
        } else {
            event.x.toInt() >= width - compoundPaddingEnd
        }
    }

    override fun afterTextChanged(s: Editable) = Unit

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // Losing focus always hides the icon; gaining focus shows it only when there is text.
        showClearIcon(focused && !text.isNullOrEmpty())
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The superclass restores the text first, then showClearIcon redraws the icon to match the
        // saved flag.
        val savedState: ClearIconSavedState = state as ClearIconSavedState
        super.onRestoreInstanceState(savedState.superState)
        isClearIconShown = savedState.isClearIconShown
        showClearIcon(isClearIconShown)
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return ClearIconSavedState(superState, isClearIconShown)
    }

    /**
     * Text changes toggle the icon only while the field is focused, so text set on an unfocused
     * field leaves the icon hidden.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (hasFocus()) {
            showClearIcon(s.isNotEmpty())
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = if (wasClearIconTouched(event)) {
        text = null
        event.action = MotionEvent.ACTION_CANCEL
        showClearIcon(false)
        onClearListener?.didClearText()
        false
    } else {
        super.onTouchEvent(event)
    }

    companion object {
        private val DEFAULT_CLEAR_ICON_RES_ID = R.drawable.hs_beacon_ic_close_dark
    }

    class ClearIconSavedState : BaseSavedState {

        private constructor(source: Parcel) : super(source) {
            // Reads back the single byte written by writeToParcel, where nonzero means shown.
            isClearIconShown = source.readByte().toInt() != 0
        }

        constructor(superState: Parcelable?, isClearIconShown: Boolean) : super(superState) {
            this.isClearIconShown = isClearIconShown
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeByte((if (isClearIconShown) 1 else 0).toByte())
        }

        val isClearIconShown: Boolean

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ClearIconSavedState?> =
                object : Parcelable.Creator<ClearIconSavedState?> {
                    override fun createFromParcel(source: Parcel): ClearIconSavedState? {
                        return ClearIconSavedState(source)
                    }

                    override fun newArray(size: Int): Array<ClearIconSavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    fun interface OnClearListener {
        fun didClearText()
    }
}
