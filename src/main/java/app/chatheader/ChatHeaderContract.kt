package app.chatheader

import app.chat3.AuthorUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import model.AgentList

/** What the chat screen tells its header (ChatHeaderReducer). */
sealed class ChatHeaderAction {
    data class AgentsUpdated(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val agent: AuthorUi) : ChatHeaderAction()
    data class AgentsLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    object Ended : ChatHeaderAction()
    object Idle : ChatHeaderAction()
}

/** The header's motion-scene moves (ChatMotionSceneDelegate). */
sealed class ChatHeaderEvent {
    object ShowAssignedAgent : ChatHeaderEvent()
    data class SetAgentsVisible(val hasAgentsVisible: Boolean) : ChatHeaderEvent()
    object ShowAgents : ChatHeaderEvent()
    object HideAgents : ChatHeaderEvent()
    object EndChat : ChatHeaderEvent()
    object ShowIdle : ChatHeaderEvent()
}

enum class ChatHeaderStep { INITIAL, AGENTS, AGENT_LEFT, AGENT_ASSIGNED, ENDED }

/** The header's texts and avatars for its step. */
data class ChatHeaderState(
    val step: ChatHeaderStep,
    val title: String? = null,
    val subtitle: String? = null,
    val agents: AgentList? = null,
    val assignedAgent: AuthorUi? = null
) {
    val assignedAgentName: String? get() = assignedAgent?.displayName

    /** An assigned-agent step with no agent has nothing to show. */
    val isInvalid: Boolean get() = step == ChatHeaderStep.AGENT_ASSIGNED && assignedAgent == null
}
