/*
 * A row of up to mode.maxAgents avatar views, each a 40 dp square centred in the row. The row is
 * rebuilt from scratch on each renderAgents call.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R
import model.AgentList

/** The available agents' avatars in a row (the chat header shows at most three). */
internal class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    class Config {
        enum class AdaptiveMode(val maxAgents: Int) { HEADER(3) }
    }

    private var mode = Config.AdaptiveMode.HEADER

    init {
        gravity = Gravity.CENTER
    }

    fun setConfig(mode: Config.AdaptiveMode) {
        this.mode = mode
    }

    fun renderAgents(agentList: AgentList) {
        removeAllViews()
        // 40 dp is converted to pixels and truncated. Density 2.625 gives 105 px, and density 1.5
        // gives 60.
        val size = (40 * resources.displayMetrics.density).toInt()
        // take caps the count (three in HEADER) and keeps list order. A shorter list shows all its
        // agents.
        agentList.agents.take(mode.maxAgents).forEach { agent ->
            val avatar = LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_agent_avatar, this, false) as AvatarView
            avatar.renderAvatarOrInitials(agent.initials, agent.image)
            addView(avatar, LayoutParams(size, size))
        }
    }
}
