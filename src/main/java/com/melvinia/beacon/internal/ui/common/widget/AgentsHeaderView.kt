package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.textinput.setVisible
import com.melvinia.beacon.internal.ui.model.BeaconAgent

/** The agents above the Ask options: their names, hidden when the beacon lists none. */
internal class AgentsHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun renderAgentsOrHide(agents: List<BeaconAgent>) {
        text = agents.joinToString { it.name ?: it.initials }
        setVisible(agents.isNotEmpty())
    }
}
