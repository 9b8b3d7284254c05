/*
 * Turns chat-header actions into new header states and one-shot events for the view. reduce sends
 * each action, by type, to a handler. Each handler reads the current state and skips the work when
 * nothing changed. Otherwise it posts a copied state with a new step and, where needed, an event
 * that drives the header's motion scene. Whether an agent is assigned decides the flow: roster
 * updates post show or hide events only while no agent is assigned, and an agents-left action is
 * ignored unless one is.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import model.toAgentList
import app.attachment.LocalizedStrings
import app.chat3.AuthorUi
import app.chatheader.ChatHeaderAction
import app.chatheader.ChatHeaderAction.AgentAssigned
import app.chatheader.ChatHeaderAction.AgentsLeft
import app.chatheader.ChatHeaderAction.AgentsUpdated
import app.chatheader.ChatHeaderAction.Ended
import app.chatheader.ChatHeaderAction.Idle
import app.chatheader.ChatHeaderEvent
import app.chatheader.ChatHeaderEvent.EndChat
import app.chatheader.ChatHeaderEvent.HideAgents
import app.chatheader.ChatHeaderEvent.SetAgentsVisible
import app.chatheader.ChatHeaderEvent.ShowAgents
import app.chatheader.ChatHeaderEvent.ShowAssignedAgent
import app.chatheader.ChatHeaderEvent.ShowIdle
import app.chatheader.ChatHeaderState
import app.chatheader.ChatHeaderStep
import app.chatheader.ChatHeaderStep.AGENTS
import app.chatheader.ChatHeaderStep.AGENT_ASSIGNED
import app.chatheader.ChatHeaderStep.AGENT_LEFT
import app.chatheader.ChatHeaderStep.ENDED
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.common.mvi.MviReducer

class ChatHeaderReducer(
    private val stringResolver: LocalizedStrings
) : MviReducer<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>() {

    /**
     * The starting state sets only the INITIAL step; every other field keeps its ChatHeaderState
     * default.
     */
    override fun getState() = ChatHeaderState(
        step = ChatHeaderStep.INITIAL
    )

    override val stateKey: String = "ChatHeaderReducer"

    override fun reduce(
        action: ChatHeaderAction,
        currentState: ChatHeaderState
    ) {
        when (action) {
            is AgentsUpdated -> onAgentsUpdated(action.agents, currentState)
            is AgentAssigned -> onAgentAssigned(action.agent, currentState)
            is AgentsLeft -> onAgentsLeft(action.agents, currentState)
            is Ended -> onEnded(currentState)
            is Idle -> onIdle()
        }
    }

    /**
     * Changes no state, and posts ShowIdle on every call, repeats included.
     */
    private fun onIdle() {
        postEvent(ShowIdle)
    }

    private fun onAgentsLeft(
        beaconAgents: List<BeaconAgent>,
        currentState: ChatHeaderState
    ) {
        if (currentState.assignedAgent == null) {
            // no assigned agent, we don't need to do anything
            // otherwise update everything
            return
        }
        // Example: if the converted list holds one remaining agent, the event below is
        // SetAgentsVisible(true); if it is empty, the event is SetAgentsVisible(false).
        val agents = beaconAgents.toAgentList()
        val hasAgentsVisible = agents.agents.isNotEmpty()

        // Clears the assigned agent and restores the generic heading title and sublabel, so the
        // view renders the agent strip again under the AGENT_LEFT step.
        postStateWithUpdate(
            currentState.copy(
                step = AGENT_LEFT,
                title = stringResolver.chatHeadingTitle,
                subtitle = stringResolver.chatHeadingSublabel,
                agents = agents,
                assignedAgent = null
            )
        )
        postEvent(SetAgentsVisible(hasAgentsVisible))
    }

    /**
     * Has no guard against repeats: every Ended posts the ENDED state and an EndChat event, and
     * keeps the subtitle, agents and assigned agent from the current state.
     */
    private fun onEnded(currentState: ChatHeaderState) {
        postStateWithUpdate(
            currentState.copy(
                step = ENDED,
                title = stringResolver.chatEndedTitle
            )
        )
        postEvent(EndChat)
    }

    private fun onAgentAssigned(
        agent: AuthorUi,
        currentState: ChatHeaderState
    ) {
        // Compares with equals, so re-sending an equal agent posts neither a state nor
        // ShowAssignedAgent. Only step and assignedAgent change; title and subtitle stay as they
        // were.
        if (currentState.assignedAgent == agent) {
            // assigned agent is the same, nothing to do
            return
        }
        postStateWithUpdate(
            currentState.copy(
                step = AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        postEvent(ShowAssignedAgent)
    }

    private fun onAgentsUpdated(
        beaconAgents: List<BeaconAgent>,
        currentState: ChatHeaderState
    ) {
        val agents = beaconAgents.toAgentList()
        // Compares the converted list with the stored one, so an unchanged roster posts nothing at
        // all.
        if (currentState.agents == agents) {
            // no agent changes, nothing to do
            return
        }
        postStateWithUpdate(
            currentState.copy(
                step = AGENTS,
                title = stringResolver.chatHeadingTitle,
                subtitle = stringResolver.chatHeadingSublabel,
                agents = agents
            )
        )
        // The state above is still posted, so the roster stays current while an assigned agent is
        // shown; only the motion events are held back.
        if (currentState.assignedAgent != null) {
            // there's an assigned agent already, no need to send events (show/hide)
            return
        }
        // Example: with no assigned agent, an empty converted list gives HideAgents, and one or
        // more agents give ShowAgents.
        postEvent(
            if (agents.agents.isEmpty()) {
                HideAgents
            } else {
                ShowAgents
            }
        )
    }
}
