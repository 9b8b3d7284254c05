/*
 * Drives a chat-rating panel laid out as MotionLayout constraint sets: taps on the three sentiment
 * icons, the feedback field and the buttons become RatingEvents for an injected MVI view model,
 * and each RatingViewState it renders updates icons, header and character counter, then moves the
 * layout to the constraint set for its status. Effects from the view model restart transition
 * observation, open a discard dialog, or end the flow by detaching listeners and posting a
 * RatingOutput to a StateHolder whose LiveData is exposed. While rating is shown, listeners on the
 * chat history RecyclerView offset its scroll as the panel changes height. Instances come only
 * from create, which looks up the MotionLayout in the activity and calls bind.
 */
package chat.rating

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING
import app.chat3.AuthorUi
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.ui.R
import app.attachment.LocalizedStrings
import app.attachment.Theme
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import extensions.addTextWatcher
import extensions.applyBeaconColorToButton
import app.textinput.fadeIn
import extensions.fadeOut
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import extensions.isInLandscape
import extensions.moveCursorToEnd
import extensions.moveCursorToStart
import extensions.requestKeyboardFocus
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import livedata.StateHolder
import livedata.StateValue
import logging.Logger
import app.mvi.MviView
import app.mvi.MviViewModel
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import chat.rating.RatingEffect.CloseEffect
import chat.rating.RatingEffect.OpenFeedbackEffect
import chat.rating.RatingEffect.ShowThanksEffect
import chat.rating.RatingEvent.ClosePanel
import chat.rating.RatingEvent.CollapseFeedback
import chat.rating.RatingEvent.DismissRating
import chat.rating.RatingEvent.ExpandFeedback
import chat.rating.RatingEvent.FeedbackTextChanged
import chat.rating.RatingEvent.RatingSelected
import chat.rating.RatingEvent.RetryRating
import chat.rating.RatingEvent.ReturnToRating
import chat.rating.RatingEvent.SendRating
import chat.rating.RatingEvent.ShowThanks
import chat.rating.RatingEvent.SkipRating
import chat.rating.RatingEvent.ReopenRating as StartRating
import chat.rating.RatingStatus.ADDING_FEEDBACK_COLLAPSED
import chat.rating.RatingStatus.ADDING_FEEDBACK_EXPANDED
import chat.rating.RatingStatus.IDLE
import chat.rating.RatingStatus.RATING
import chat.rating.RatingStatus.RATING_SENT
import chat.rating.RatingStatus.RATING_SKIPPED
import chat.rating.RatingViewState.RatingValue
import util.identity
import java.util.concurrent.atomic.AtomicInteger

internal class ChatRatingView private constructor(
    private val containerLayout: MotionLayout
) : MviView<RatingEvent, RatingViewState, RatingEffect>,
    LayoutContainer,
    KoinHolder {

    /**
     * Resolved through Koin with the "CV_CHAT_RATING" qualifier; events from every listener below
     * go to this instance, and its states and effects come back through render and reactTo.
     */
    override val viewModel: MviViewModel<RatingEvent, RatingViewState, RatingEffect> by inject(named("CV_CHAT_RATING"))
    private val strings by inject<LocalizedStrings>()
    private val buttonStyle by inject<Theme>()
    /**
     * Holds the final RatingOutput; written only by handleResultEvent and read through
     * stateLiveData.
     */
    private val stateHolder = StateHolder<RatingOutput>()
    private val hostContext: Context get() = containerView.context

    /**
     * Emits the RatingOutput once handleResultEvent posts it, so observers learn the rating flow
     * has closed.
     */
    val stateLiveData: LiveData<StateValue<RatingOutput>>
        get() = stateHolder.liveData

    override val containerView: MotionLayout
        get() = containerLayout

    /**
     * Runs at construction, before create calls bind, so texts, button colors and click listeners
     * are in place before the first render.
     */
    init {
        observeKeyboardVisibility()
        initViews()
        bindClickListeners()
    }

    /**
     * Registers only when the host context is an Activity; any other context leaves keyboard
     * changes unobserved.
     */
    private fun observeKeyboardVisibility() {
        (hostContext as? Activity)?.let {
            KeyboardVisibilityEvent.setEventListener(it, object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // isActivityAttached is true only in landscape, so in portrait keyboard
                    // changes never switch constraint sets.
                    if (isActivityAttached().not()) return

                    val currentState = containerView.currentState
                    // Opening the keyboard in the add-feedback set moves to its landscape variant,
                    // and closing it moves back; in any other state the event is ignored.
                    if (isOpen && currentState == RATING_ADD_FEEDBACK_ID) {
                        containerView.transitionToState(RATING_ADD_FEEDBACK_LANDSCAPE_ID)
                    } else if (isOpen.not() && currentState == RATING_ADD_FEEDBACK_LANDSCAPE_ID) {
                        containerView.transitionToState(RATING_ADD_FEEDBACK_ID)
                    }
                }
            })
        }
    }

    private fun initViews() {
        bindTexts()
        applyButtonStyles()
    }

    /**
     * The read-only and editable feedback views share one hint, because the read-only view mirrors
     * the editable one.
     */
    private fun bindTexts() {
        with(containerView) {
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).hint = strings.chatRatingCommentsHint
            findViewById<EditText>(R.id.ratingFeedbackEditMode).hint = strings.chatRatingCommentsHint
            findViewById<Button>(R.id.btnNoThanks).text = strings.chatRatingSkipLabel
            findViewById<Button>(R.id.btnDone).text = strings.chatRatingButtonLabel
            findViewById<TextView>(R.id.ratingConfirmationTitle).text = strings.chatEndCalloutHeading
            findViewById<TextView>(R.id.ratingConfirmationMessage).text = strings.chatEndCalloutMessage
            findViewById<Button>(R.id.ratingConfirmationButton).text = strings.chatEndCalloutLink
        }
    }

    /**
     * Each tap is turned into one view-model event; the view itself changes only later, when
     * render or reactTo handles the resulting state or effect.
     */
    private fun bindClickListeners() {
        containerView.apply {
            findViewById<LottieAnimationView>(R.id.positiveRating).setOnClickListener {
                dispatchPositiveRating()
            }
            findViewById<LottieAnimationView>(R.id.neutralRating).setOnClickListener {
                dispatchNeutralRating()
            }
            findViewById<LottieAnimationView>(R.id.negativeRating).setOnClickListener {
                dispatchNegativeRating()
            }
            // Starts disabled and is enabled only once showAddFeedbackCollapsed runs.
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = false
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).setOnClickListener {
                dispatchFeedbackTapped()
            }
            findViewById<EditText>(R.id.ratingFeedbackEditMode).setOnClickListener {
                // Only in landscape and only from the add-feedback set does a tap move to the
                // landscape set and bring up the keyboard with the cursor at the end; in portrait
                // the completed transition handles focus.
                if (isActivityAttached() && (currentState == RATING_ADD_FEEDBACK_ID)) {
                    containerView.transitionToState(RATING_ADD_FEEDBACK_LANDSCAPE_ID)
                    (it as EditText).run {
                        requestKeyboardFocus()
                        moveCursorToEnd()
                    }
                }
            }
            findViewById<Button>(R.id.btnNoThanks).setOnClickListener {
                dispatchNoThanks()
            }
            findViewById<Button>(R.id.btnDone).setOnClickListener {
                submitFeedback()
            }
            findViewById<Button>(R.id.ratingConfirmationButton).setOnClickListener {
                dispatchConfirmationTapped()
            }
            // Each edit is copied into the read-only view and dispatched, so the view model can
            // recompute the remaining-character count and the Done button state.
            findViewById<EditText>(R.id.ratingFeedbackEditMode).addTextWatcher {
                findViewById<TextView>(R.id.ratingFeedbackReadOnly).text = it
                viewModel.dispatch(FeedbackTextChanged(it.toString()))
            }
        }
    }

    /**
     * Shared parts (icons, header, counter) are drawn on every state before the status picks a
     * constraint set; IDLE changes nothing beyond that.
     */
    override fun render(state: RatingViewState) {

        renderState(state)

        // Because the when is the receiver of identity(), it is an expression, so adding a
        // RatingStatus without a branch stops compiling.
        when (state.status) {
            IDLE -> {
            }
            RATING -> showRatingState()
            ADDING_FEEDBACK_COLLAPSED -> showAddFeedbackCollapsed()
            ADDING_FEEDBACK_EXPANDED -> showAddFeedbackExpanded()
            RATING_SENT -> showRatingSent()
            RATING_SKIPPED -> showRatingSkipped()
        }.identity()
    }

    private fun renderState(state: RatingViewState) {
        renderSentiment(state)
        renderRatingHeader(state)
        renderFeedbackCount(state)
    }

    private fun renderRatingHeader(state: RatingViewState) {
        // With no assigned agent the avatar and title keep whatever they showed before.
        state.assignedAgent?.let {
            with(containerView) {
                findViewById<AvatarView>(R.id.chatRatingAssignedAgent).renderAvatarOrInitials(it.initialsOrDefault, it.photo)
                findViewById<TextView>(R.id.ratingViewTitle).text = strings.getChatRatingLabel(it.displayName)
            }
        }
    }

    private fun renderFeedbackCount(state: RatingViewState) {
        with(containerView) {
            // Enabling Done follows the state directly, so a render with submitButtonEnabled false
            // blocks sending.
            findViewById<Button>(R.id.btnDone).isEnabled = state.submitButtonEnabled
            findViewById<TextView>(R.id.ratingFeedbackCharCount).apply {
                text = state.remainingFeedbackChars.toString()
                // charCountColor is a color resource id, resolved against the counter's context
                // before being used as the background tint.
                backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, state.charCountColor))

                if (state.feedbackWarningShown) {
                    // Fades in only while the counter is INVISIBLE, so renders that keep the
                    // warning on do not call fadeIn again.
                    if (visibility == View.INVISIBLE) fadeIn()
                } else {
                    fadeOut(hideOnComplete = true)
                }
            }
        }
    }

    private fun applyButtonStyles() {
        containerView.findViewById<Button>(R.id.btnDone).applyBeaconColorToButton(buttonStyle)
        containerView.findViewById<Button>(R.id.ratingConfirmationButton).applyBeaconColorToButton(buttonStyle)
    }

    /**
     * Sends whatever text is in the editable field, which may be empty.
     */
    private fun submitFeedback() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).hideKeyboard()

        viewModel.dispatch(SendRating(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).text.toString()))
    }

    private fun toggleFeedbackEditor() {
        containerView.apply {
            findViewById<EditText>(R.id.ratingFeedbackEditMode).requestKeyboardFocus()
            findViewById<EditText>(R.id.ratingFeedbackEditMode).moveCursorToEnd()
        }
    }

    private fun hideFeedbackEditor() {
        containerView.apply {
            findViewById<EditText>(R.id.ratingFeedbackEditMode).hideKeyboard()
            findViewById<EditText>(R.id.ratingFeedbackEditMode).moveCursorToStart()
        }
    }

    /**
     * Returns true only when the host context is an Activity in landscape; any other context gives
     * false.
     */
    private fun isActivityAttached() =
        (hostContext as? Activity)?.isInLandscape() ?: false

    private fun renderSentiment(state: RatingViewState) {
        // A null rating leaves the three icons unchanged; values other than the three listed also
        // draw nothing.
        state.rating?.let {
            when (it) {
                RatingValue.POSITIVE -> showPositiveRating()
                RatingValue.NEUTRAL -> showNeutralRating()
                RatingValue.NEGATIVE -> showNegativeRating()
                else -> {
                }
            }
        }
    }

    /**
     * Each sentiment shows its own "on" drawable and puts the other two in "off", so exactly one
     * icon looks selected.
     */
    private fun showNegativeRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
    }

    private fun showNeutralRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun showPositiveRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun dispatchConfirmationTapped() {
        viewModel.dispatch(ShowThanks.INSTANCE)
    }

    /**
     * The negative icon dispatches CollapseFeedback.
     */
    private fun dispatchNegativeRating() {
        viewModel.dispatch(CollapseFeedback.INSTANCE)
    }

    /**
     * The neutral icon dispatches ExpandFeedback.
     */
    private fun dispatchNeutralRating() {
        viewModel.dispatch(ExpandFeedback.INSTANCE)
    }

    /**
     * The positive icon dispatches DismissRating.
     */
    private fun dispatchPositiveRating() {
        viewModel.dispatch(DismissRating.INSTANCE)
    }

    private fun dispatchNoThanks() {
        viewModel.dispatch(ClosePanel.INSTANCE)
    }

    /**
     * A tap on the read-only feedback view dispatches SkipRating.
     */
    private fun dispatchFeedbackTapped() {
        viewModel.dispatch(SkipRating.INSTANCE)
    }

    /**
     * Confirming dispatches ReturnToRating; the negative button only closes the dialog, so the
     * flow stays where it was.
     */
    private fun showDiscardDialog() {
        AlertDialog.Builder(containerView.context).apply {
            setMessage(R.string.hs_beacon_chat_rating_discard_changes_message)
            setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
                viewModel.dispatch(ReturnToRating.INSTANCE)
            }
            setNegativeButton(
                R.string.hs_beacon_chat_rating_discard_changes_button_negative
            ) { dialog, _ -> dialog.dismiss() }
            show()
        }
    }

    /**
     * The transition listener and chat-scroll listeners are attached before the animation starts,
     * so its start and end are observed; the layout first jumps to the chat-ended set, then plays
     * the rate-chat transition to its end.
     */
    private fun showRatingState() {
        with(containerView) {
            observeTransitions()
            setScrollListenersEnabled(true)
            transitionToState(RATING_ENDED_ID)
            setTransition(RATE_CHAT_ID)
            transitionToEnd()
        }
    }

    fun showRatingSkipped() {
        containerView.transitionToState(RATING_SKIP_ID)
    }

    /**
     * Scroll compensation is removed first so the larger feedback layout does not scroll the chat
     * history, and the add-feedback transition is enabled before moving to its set.
     */
    fun showAddFeedbackExpanded() {
        containerView.apply {
            setScrollListenersEnabled(false)
            setAddFeedbackVisible(true)
            transitionToState(RATING_ADD_FEEDBACK_ID)
        }
    }

    fun showAddFeedbackCollapsed() {
        with(containerView) {
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = true
            transitionToState(RATING_SELECTED_ID)
        }
    }

    fun showRatingSent() {
        containerView.transitionToState(RATING_SENT_ID)
    }

    /**
     * Dispatches the event imported here as StartRating (ReopenRating).
     */
    fun startRating() {
        viewModel.dispatch(StartRating.INSTANCE)
    }

    /**
     * Passes the agent inside RatingSelected; the header shows the agent only after a state with
     * assignedAgent is rendered.
     */
    fun dispatchAgentAssigned(assignedAgent: AuthorUi) {
        viewModel.dispatch(RatingSelected(assignedAgent))
    }

    private fun observeTransitions() {
        Logger.debug("RatingMotion: observeTransitionChanges")
        containerView.setTransitionListener(transitionListener)
    }

    /**
     * Adding and removing use the same lazily built instances, so a remove always detaches exactly
     * what an earlier add attached.
     */
    private fun setScrollListenersEnabled(enabled: Boolean) {
        containerView.findViewById<RecyclerView>(R.id.chatHistoryRecycler).apply {
            if (enabled) {
                addOnLayoutChangeListener(layoutChangeListener)
                addOnScrollListener(scrollListener)
            } else {
                removeOnLayoutChangeListener(layoutChangeListener)
                removeOnScrollListener(scrollListener)
            }
        }
    }

    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionStarted(
            layout: MotionLayout?,
            startId: Int,
            endId: Int
        ) {
            // In portrait the keyboard is hidden at the start of every transition; in landscape
            // only when the target is not one of the two feedback sets.
            if (isActivityAttached().not() || endId.isRatingState().not()) {
                hideFeedbackEditor()
            }
        }

        override fun onTransitionCompleted(layout: MotionLayout?, stateId: Int) {
            // -1 is MotionLayout's unset id, reported when no constraint set was reached, so
            // nothing is updated.
            if (stateId == -1) {
                return
            }

            // The add-feedback transition and the editable field are enabled only in the two
            // feedback sets and disabled in every other set.
            val isFeedbackEditMode = stateId.isRatingState()
            setAddFeedbackVisible(isFeedbackEditMode)
            with(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
                isEnabled = isFeedbackEditMode
            }
            when (stateId) {
                // In landscape the portrait add-feedback set gets no keyboard focus; a tap on the
                // field moves to the landscape set, where focus is given.
                RATING_ADD_FEEDBACK_ID -> if (isActivityAttached()) {
                    return
                } else {
                    toggleFeedbackEditor()
                }
                RATING_ADD_FEEDBACK_LANDSCAPE_ID -> toggleFeedbackEditor()
                // Reaching the rating-selected set dispatches RetryRating.
                RATING_SELECTED_ID -> viewModel.dispatch(RetryRating.INSTANCE)
            }
        }
    }

    // Distance the chat history was scrolled while the rating view was shown
    private var scrollOffset: AtomicInteger = AtomicInteger()

    // Keeps the chat history in place when the layout height changes
    private val layoutChangeListener by lazy {
        // change is the height lost at the bottom. With oldBottom 1000 and bottom 800, change is
        // 200 and the list scrolls down 200. With oldBottom 800 and bottom 1000, change is -200:
        // if the recorded scrollOffset is at least 200 in size it scrolls -200, otherwise it
        // scrolls by scrollOffset itself, e.g. 50. The scroll is posted so it runs after the
        // layout pass.
        View.OnLayoutChangeListener { v, _, _, _, bottom, _, _, _, oldBottom ->
            val change = oldBottom - bottom
            if (Math.abs(change) > 0) {
                v?.post {
                    v.scrollBy(
                        0, if (change > 0 || Math.abs(scrollOffset.get()) >= Math.abs(
                                change
                            )
                        ) change else scrollOffset.get()
                    )
                }
            }
        }
    }

    private val scrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            /**
             * Starts at 0, which is SCROLL_STATE_IDLE; it moves only idle to dragging, dragging to
             * settling, and settling or dragging back to idle.
             */
            val scrollState = AtomicInteger(0)

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any new state is taken directly while the tracked state is idle; the when below
                // handles the remaining steps.
                scrollState.compareAndSet(0, newState)

                when (newState) {
                    SCROLL_STATE_IDLE -> if (scrollState.compareAndSet(SCROLL_STATE_SETTLING, newState).not()) {
                        scrollState.compareAndSet(SCROLL_STATE_DRAGGING, newState)
                    }
                    SCROLL_STATE_DRAGGING -> scrollState.compareAndSet(SCROLL_STATE_IDLE, newState)
                    SCROLL_STATE_SETTLING -> scrollState.compareAndSet(
                        SCROLL_STATE_DRAGGING,
                        newState
                    )
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy is added only while dragging or settling, so scrollOffset sums the user's
                // drags and flings, e.g. drags of 30 and 20 give 50.
                if (scrollState.get() != SCROLL_STATE_IDLE) {
                    scrollOffset.getAndAdd(dy)
                }
            }
        }
    }

    /**
     * Listeners are detached before the result is posted, so no later transition or scroll can
     * change the view or the counters once the flow has closed.
     */
    fun handleResultEvent(result: RatingOutput) {
        containerView.removeTransitionListener(transitionListener)
        containerView.setTransitionListener(null)
        setScrollListenersEnabled(false)
        stateHolder.post(result)
    }


    /**
     * True only for the portrait and landscape add-feedback constraint sets.
     */
    private fun Int.isRatingState() =
        this == RATING_ADD_FEEDBACK_ID || this == RATING_ADD_FEEDBACK_LANDSCAPE_ID

    /**
     * Enables or disables the transition into add-feedback, so it can run only while the layout is
     * in a feedback set.
     */
    private fun setAddFeedbackVisible(visible: Boolean) {
        containerView.getTransition(RATE_CHAT_ADD_FEEDBACK_ID).isEnabled = visible
    }

    /**
     * State lives in the view model; this view keeps no state of its own across a Bundle round
     * trip.
     */
    fun restoreState(bundle: Bundle) {
        viewModel.restoreState(bundle)
    }

    fun saveState(bundle: Bundle) {
        viewModel.saveState(bundle)
    }

    /**
     * ShowThanksEffect only reattaches the transition listener without changing the layout;
     * CloseEffect ends the flow through handleResultEvent.
     */
    override fun reactTo(event: RatingEffect) {
        when (event) {
            is ShowThanksEffect -> observeTransitions()
            is OpenFeedbackEffect -> showDiscardDialog()
            is CloseEffect -> handleResultEvent(event.output)
        }
    }

    /**
     * Ids of the MotionLayout constraint sets and transitions this view moves between.
     */
    companion object Factory {
        private val RATING_ENDED_ID = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val RATING_ADD_FEEDBACK_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val RATING_ADD_FEEDBACK_LANDSCAPE_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val RATING_SELECTED_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val RATING_SENT_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val RATING_SKIP_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating
        private val RATE_CHAT_ID =
            R.id.transition_chat_header_rate_chat
        private val RATE_CHAT_ADD_FEEDBACK_ID =
            R.id.transition_chat_header_rate_chat_add_feedback

        /**
         * Requires the activity to contain a MotionLayout with id chatMotionLayout;
         * bind(chatActivity) is called on the new view right after its init block has run.
         */
        fun create(chatActivity: ChatActivity): ChatRatingView =
            ChatRatingView(chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout))
                .apply { bind(chatActivity) }
    }
}
