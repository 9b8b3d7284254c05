/*
 * Binds the chat header views inside the activity's MotionLayout to an MVI view model. Public
 * setters and a header tap become actions dispatched to the view model. States come back through
 * render, which writes titles, avatars and the assigned agent into the layout. Events come back
 * through reactTo, which hands each one to the motion-scene delegate. Construction themes the
 * views, wires the button clicks and sets up keyboard handling; the Factory then binds the
 * activity lifecycle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.attachment.LocalizedStrings
import app.attachment.Theme
import app.chat2.ChatMotionSceneDelegate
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
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import logging.Logger
import app.mvi.MviView
import app.mvi.MviViewModel
import extensions.applyBeaconTextColor
import extensions.isInLandscape
import extensions.setTintedImageDrawable
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

internal class ChatHeaderView private constructor(
    override val containerView: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>,
    LayoutContainer, KoinHolder, LifecycleObserver {

    /**
     * The click handlers set in init read these when a click happens, so they can be assigned
     * after construction; while one is null, a click does nothing.
     */
    var onBackClickListener: ((View) -> Unit)? = null
    var onExitClickListener: ((View) -> Unit)? = null

    /**
     * Lazily resolved from Koin under a named qualifier, like the theme and strings below, which
     * are first read during init.
     */
    override val viewModel: MviViewModel<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>
        by inject(named("CV_CHAT_HEADER"))

    private val theme by inject<Theme>()
    private val stringResolver by inject<LocalizedStrings>()

    private val context: Context = containerView.context

    /**
     * Runs before Factory calls bindLifecycle, so an Idle dispatched by the landscape check
     * reaches the view model before the view is bound to the lifecycle.
     */
    init {
        containerView.findViewById<ImageView>(R.id.btnBack).run {
            contentDescription = stringResolver.endChatLabel
            setOnClickListener { onBackClickListener?.invoke(it) }
        }
        containerView.findViewById<ImageView>(R.id.btnExit).run {
            contentDescription = stringResolver.endChatLabel
            setOnClickListener { onExitClickListener?.invoke(it) }
        }
        containerView.findViewById<AgentsView>(R.id.headerAvatars).run {
            setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        }
        applyTheme()
        registerKeyboardListener()
        checkKeyboardOnLaunch()
    }

    fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        bind(lifecycleOwner)
    }

    /**
     * The reducer answers Ended with the ENDED state, which changes only the title, and an EndChat
     * event for the delegate.
     */
    fun onHeaderTapped() {
        viewModel.dispatch(Ended)
    }

    private fun onKeyboardHidden() {
        viewModel.dispatch(Idle)
    }

    /**
     * In landscape the header goes idle at start: Idle reaches the reducer, which posts ShowIdle,
     * and the delegate's showIdle runs. Nothing happens if the context is not an Activity.
     */
    private fun checkKeyboardOnLaunch() {
        (context as? Activity)?.let {
            if (it.isInLandscape()) {
                onKeyboardHidden()
            }
        }
    }

    /**
     * The listener is registered only when the context is an Activity; other contexts get no
     * keyboard tracking.
     */
    private fun registerKeyboardListener() {
        (context as? Activity)?.let {
            KeyboardVisibilityEvent.setEventListener(it) { isOpen ->
                if (isOpen) {
                    onKeyboardHidden()
                }
            }
        }
    }

    /**
     * Each event maps to one delegate call; SetAgentsVisible passes its flag, for example true
     * after an agent leaves while others remain.
     */
    override fun reactTo(event: ChatHeaderEvent) {
        when (event) {
            is ShowAssignedAgent -> motionSceneDelegate.showAssignedAgent()
            is SetAgentsVisible -> motionSceneDelegate.setAgentsVisible(event.hasAgentsVisible)
            is ShowAgents -> motionSceneDelegate.showAgents()
            is HideAgents -> motionSceneDelegate.hideAgents()
            is EndChat -> motionSceneDelegate.endChat()
            is ShowIdle -> motionSceneDelegate.showIdle()
        }
    }

    /**
     * Dispatches AgentsLeft, so the reducer ignores the list unless an agent is assigned; if one
     * is, the reducer clears it and shows this list.
     */
    fun setAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(AgentsLeft(agents))
    }

    override fun render(state: ChatHeaderState) {
        // An invalid state is logged and dropped without touching any view.
        if (state.isInvalid) {
            Logger.warn("ChatHeaderViewState ignored as it was invalid")
        } else {
            when (state.step) {
                ChatHeaderStep.INITIAL -> {
                    // no-op
                }
                // AGENTS and AGENT_LEFT render the same way: title, subtitle and, when the agent
                // list is not null, the avatar strip. A null list leaves the previous avatars on
                // screen.
                ChatHeaderStep.AGENTS, ChatHeaderStep.AGENT_LEFT -> {
                    containerView.findViewById<TextView>(R.id.title).text = state.title
                    containerView.findViewById<TextView>(R.id.subtitle1).text = state.subtitle
                    state.agents?.let {
                        containerView.findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                    }
                }
                // The avatar draws on initialsOrDefault and the photo; with no assigned agent
                // held, only the name text is updated.
                ChatHeaderStep.AGENT_ASSIGNED -> {
                    containerView.findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName
                    state.assignedAgent?.let {
                        containerView.findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(
                            it.initialsOrDefault,
                            it.photo
                        )
                    }
                }
                // Only the title changes, to the ended title the reducer set; the subtitle and
                // avatars stay from the earlier step.
                ChatHeaderStep.ENDED -> {
                    containerView.findViewById<TextView>(R.id.title).text = state.title
                }
            }
        }
    }

    /**
     * Called once from init, so colours are applied before bindLifecycle runs and are never
     * reapplied on later states.
     */
    private fun applyTheme() {
        containerView.findViewById<TextView>(R.id.title).apply {
            applyBeaconTextColor(theme)
        }
        containerView.findViewById<TextView>(R.id.subtitle1).apply {
            applyBeaconTextColor(theme)
        }
        containerView.findViewById<TextView>(R.id.assignedAgentName).apply {
            applyBeaconTextColor(theme)
        }
        containerView.findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(theme.backgroundColor)
        containerView.findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(
            theme.backgroundColor
        )
        containerView.findViewById<ImageView>(R.id.headerCurvedSection).apply {
            DrawableCompat.setTint(background, theme.backgroundColor)
        }
        containerView.findViewById<ImageView>(R.id.btnBack).apply {
            setTintedImageDrawable(
                R.drawable.hs_beacon_ic_back,
                theme.iconColor
            )
        }
        containerView.findViewById<ImageView>(R.id.btnExit).apply {
            setTintedImageDrawable(
                R.drawable.hs_beacon_ic_exit,
                theme.iconColor
            )
        }
    }

    /**
     * The reducer drops this if the agent equals the one already assigned.
     */
    fun setAssignedAgent(assignedAgent: AuthorUi) {
        viewModel.dispatch(AgentAssigned(assignedAgent))
    }

    /**
     * The reducer posts nothing if the converted roster is unchanged.
     */
    fun setAvailableAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(AgentsUpdated(agents))
    }

    /**
     * Saving and restoring both go through the view model, which holds the header state; this view
     * keeps no state of its own.
     */
    fun restoreState(bundle: Bundle) {
        viewModel.restoreState(bundle)
    }

    fun saveState(outState: Bundle) {
        viewModel.saveState(outState)
    }

    companion object Factory {
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionSceneDelegate
        ): ChatHeaderView {
            // The activity's layout must contain chatMotionLayout, since every view id used by
            // this class is looked up inside it.
            val containerView = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)

            return ChatHeaderView(containerView, motionSceneDelegate).apply {
                bindLifecycle(chatActivity)
            }
        }
    }
}
