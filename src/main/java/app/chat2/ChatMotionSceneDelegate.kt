/*
 * Drives the chat header's MotionLayout. Each public call animates to one ChatHeaderState by that
 * state's id. showIdle reads the layout's current state to choose the collapsed form of an
 * expanded one.
 */
package app.chat2

import androidx.constraintlayout.motion.widget.MotionLayout

/** Moves the chat header between its motion-scene states (ChatHeaderState's constraint sets). */
internal class ChatMotionSceneDelegate(private val motionLayout: MotionLayout) {

    /**
     * Maps the layout's current constraint-set id back to a ChatHeaderState. It is read again on
     * each use rather than stored.
     */
    private val current: ChatHeaderState get() = ChatHeaderState.fromId(motionLayout.currentState)

    private fun go(state: ChatHeaderState) = motionLayout.transitionToState(state.getId())

    fun showAssignedAgent() = go(ChatHeaderState.ASSIGNED_AGENT_EXPANDED)

    fun setAgentsVisible(hasAgentsVisible: Boolean) =
        go(if (hasAgentsVisible) ChatHeaderState.AGENTS_EXPANDED else ChatHeaderState.NO_AGENTS_EXPANDED)

    fun showAgents() = go(ChatHeaderState.AGENTS_EXPANDED)

    fun hideAgents() = go(ChatHeaderState.NO_AGENTS_EXPANDED)

    fun endChat() = go(ChatHeaderState.CHAT_ENDED)

    /** Collapses the expanded header (the keyboard is up); other states stay. */
    fun showIdle() {
        // For example, AGENTS_EXPANDED moves to AGENTS_COLLAPSED. Collapsed states and CHAT_ENDED
        // match no branch and stay as they are.
        when (current) {
            ChatHeaderState.ENTRY_POINT -> go(ChatHeaderState.ENTRY_POINT_COLLAPSED)
            ChatHeaderState.NO_AGENTS_EXPANDED -> go(ChatHeaderState.NO_AGENTS_COLLAPSED)
            ChatHeaderState.AGENTS_EXPANDED -> go(ChatHeaderState.AGENTS_COLLAPSED)
            ChatHeaderState.ASSIGNED_AGENT_EXPANDED -> go(ChatHeaderState.ASSIGNED_AGENT_COLLAPSED)
            else -> Unit
        }
    }
}
