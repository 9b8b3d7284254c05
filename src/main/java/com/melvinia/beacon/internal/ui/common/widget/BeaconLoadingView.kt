/*
 * A loading indicator view: once inflated from XML, it inflates its own progress layout into
 * itself and then tints the progress bar with colours fetched through Koin.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melvinia.beacon.internal.core.di.KoinAware
import app.attachment.Theme as BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    private val colours: BeaconColours by inject()

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_loading, this)
        // The colours are resolved lazily on first use, so skipping this step in the editor
        // preview means Koin is never queried there.
        if (!isInEditMode) {
            val progressBar = findViewById<ProgressBar>(R.id.beacon_data_loading_view)
            progressBar.applyBeaconColor(colours)
        }
    }

}
