/*
 * A button that changes only its background when it is enabled or disabled.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.melvinia.beacon.ui.R

/**
 * Custom button that's Clickable even when disabled.
 */
class ClickableDisabledButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * super.setEnabled is not called, so the view's enabled state never changes and it keeps
     * receiving clicks; only the background reflects the requested state.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            setBackgroundResource(R.drawable.hs_beacon_button_default)
        } else {
            setBackgroundColor(resources.getColor(R.color.hs_beacon_button_disabled_bg))
        }
    }
}
