/*
 * Lays out up to five participant avatars from one inflated layout and fills them from a
 * participant list, hiding the slots it does not need.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationParticipant
import com.melvinia.beacon.ui.R

internal class ParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each lookup runs on first use, which must come after onFinishInflate has inflated the layout
     * holding these ids.
     */
    private val avatarFive: ParticipantAvatarView by lazy {
        findViewById<ParticipantAvatarView>(R.id.previous_message_participant_five)
    }
    private val avatarFour: ParticipantAvatarView by lazy {
        findViewById<ParticipantAvatarView>(R.id.previous_message_participant_four)
    }
    private val avatarThree: ParticipantAvatarView by lazy {
        findViewById<ParticipantAvatarView>(R.id.previous_message_participant_three)
    }
    private val avatarTwo: ParticipantAvatarView by lazy {
        findViewById<ParticipantAvatarView>(R.id.previous_message_participant_two)
    }
    private val avatarOne: ParticipantAvatarView by lazy {
        findViewById<ParticipantAvatarView>(R.id.previous_message_participant_one)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_participants, this)
    }

    fun renderParticipants(agents: List<BeaconConversationParticipant>) {
        // Slots fill from avatarFive down to avatarOne: with two agents, avatarFive and avatarFour
        // get agents[0] and agents[1] and the other three are hidden; agents past the fifth are
        // not shown, and an empty list hides every slot.
        val viewsToRender = listOf(avatarFive, avatarFour, avatarThree, avatarTwo, avatarOne)
        viewsToRender.forEachIndexed { index, view ->
            if (index < agents.size) {
                showAndRenderAvatarView(agents[index], view)
            } else {
                view.hide()
            }
        }
    }

    private fun showAndRenderAvatarView(agent: BeaconConversationParticipant, avatarView: ParticipantAvatarView) {
        // The slot is shown again first, since an earlier call with a shorter list may have hidden
        // it.
        avatarView.show()
        avatarView.renderOrInitials(agent.initials, agent.image)
    }
}
