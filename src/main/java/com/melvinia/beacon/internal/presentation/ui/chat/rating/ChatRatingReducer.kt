/*
 * Drives the chat rating panel as a state machine. Each RatingEvent passed to reduce becomes
 * either a new RatingViewState, posted through postStateWithUpdate, or a one-off RatingEffect,
 * posted through postEvent. The rating choice, feedback text and status all live in the single
 * state held by the MviReducer base. sendRating hands the chosen rating and the trimmed feedback
 * to RateChatUseCase in the background and moves the status to RATING_SENT at once. closeRating
 * posts a CloseEffect whose output depends only on whether the status is RATING_SKIPPED.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import app.chat.usecase.RateChatUseCase
import app.chat.usecase.RateChatUseCase.ChatRating
import app.mvi.MviCoroutineConfig
import chat.rating.RatingEffect
import chat.rating.RatingEffect.CloseEffect
import chat.rating.RatingEffect.OpenFeedbackEffect
import chat.rating.RatingEffect.ShowThanksEffect
import chat.rating.RatingEvent
import chat.rating.RatingEvent.ClosePanel
import chat.rating.RatingEvent.CollapseFeedback
import chat.rating.RatingEvent.DismissRating
import chat.rating.RatingEvent.ExpandFeedback
import chat.rating.RatingEvent.FeedbackTextChanged
import chat.rating.RatingEvent.RatingSelected
import chat.rating.RatingEvent.ReopenRating
import chat.rating.RatingEvent.RetryRating
import chat.rating.RatingEvent.ReturnToRating
import chat.rating.RatingEvent.SendRating
import chat.rating.RatingEvent.ShowThanks
import chat.rating.RatingEvent.SkipRating
import chat.rating.RatingOutput.RatingDismissed
import chat.rating.RatingOutput.RatingSubmitted
import chat.rating.RatingStatus
import chat.rating.RatingStatus.ADDING_FEEDBACK_COLLAPSED
import chat.rating.RatingStatus.ADDING_FEEDBACK_EXPANDED
import chat.rating.RatingStatus.RATING
import chat.rating.RatingStatus.RATING_SENT
import chat.rating.RatingStatus.RATING_SKIPPED
import chat.rating.RatingViewState
import chat.rating.RatingViewState.RatingValue.NEGATIVE
import chat.rating.RatingViewState.RatingValue.NEUTRAL
import chat.rating.RatingViewState.RatingValue.POSITIVE
import com.melvinia.common.mvi.MviReducer
import logging.Logger

/**
 * Holds no state of its own; every transition copies previousState, so fields not named in a copy
 * carry over unchanged.
 */
internal class ChatRatingReducer(
    coroutineConfig: MviCoroutineConfig,
    private val rateChatUseCase: RateChatUseCase
) : MviReducer<RatingEvent, RatingViewState, RatingEffect>(coroutineConfig) {

    override fun getState(): RatingViewState = RatingViewState()

    override val stateKey: String
        get() = "ChatRatingReducer"

    override fun render(viewState: RatingViewState) {
        Logger.debug("RatingMotion render: ${viewState.status} | restoringState: true")

        // Restoring a status from before submission (choosing or adding feedback) posts
        // ShowThanksEffect before the restored state is re-posted; RATING_SENT and RATING_SKIPPED
        // post only the state.
        when (viewState.status) {
            RatingStatus.RATING,
            RatingStatus.ADDING_FEEDBACK_COLLAPSED,
            RatingStatus.ADDING_FEEDBACK_EXPANDED -> postEvent(ShowThanksEffect.INSTANCE)
            else -> Unit
        }

        postStateWithUpdate(newState = viewState)
    }

    override fun reduce(action: RatingEvent, previousState: RatingViewState) {
        when (action) {
            is RatingSelected -> {
                // Goes back to RATING and records the agent from the event; the rating and
                // feedback carry over from the previous state.
                postStateWithUpdate(
                    newState = previousState.copy(
                        status = RATING,
                        assignedAgent = action.assignedAgent
                    )
                )
            }
            is DismissRating -> {
                // DismissRating, ExpandFeedback and CollapseFeedback each move to
                // ADDING_FEEDBACK_COLLAPSED and fix the rating to POSITIVE, NEUTRAL and NEGATIVE
                // respectively; sendRating depends on this rating being set.
                postStateWithUpdate(newState = previousState.copy(
                    status = ADDING_FEEDBACK_COLLAPSED,
                    rating = POSITIVE))
            }
            is ExpandFeedback -> {
                postStateWithUpdate(newState = previousState.copy(
                    status = ADDING_FEEDBACK_COLLAPSED,
                    rating = NEUTRAL))
            }
            is CollapseFeedback -> {
                postStateWithUpdate(newState = previousState.copy(
                    status = ADDING_FEEDBACK_COLLAPSED,
                    rating = NEGATIVE))
            }
            is RetryRating -> {
                // Keeps whatever rating is already stored and changes only the status.
                postStateWithUpdate(newState = previousState.copy(status = ADDING_FEEDBACK_COLLAPSED))
            }
            is SkipRating -> {
                postStateWithUpdate(newState = previousState.copy(status = ADDING_FEEDBACK_EXPANDED))
            }
            is ClosePanel -> {
                // RATING_SKIPPED is the one status for which closeRating reports RatingDismissed.
                postStateWithUpdate(newState = previousState.copy(status = RATING_SKIPPED))
            }
            is SendRating -> sendRating(previousState, action.feedback)
            is ShowThanks -> closeRating(previousState)
            is ReopenRating -> handleBack(previousState)
            is ReturnToRating -> skipRating(previousState)
            is FeedbackTextChanged -> updateFeedback(previousState, action.feedback)
        }
    }

    /**
     * The skipped copy only feeds the decision in closeRating and is never posted, so the stored
     * status is unchanged while the output is RatingDismissed.
     */
    private fun skipRating(previousState: RatingViewState) {
        closeRating(previousState.copy(status = RATING_SKIPPED))
    }

    private fun updateFeedback(previousState: RatingViewState, feedback: String?) {
        // Trimming first keeps surrounding whitespace out of the count, and a null feedback counts
        // as zero characters, leaving 500.
        val value = feedback?.trim()
        // Feedback is limited to 500 characters; the warning shows from 20 remaining characters on
        val remainingChars = 500 - (value?.length ?: 0)
        // For 485 trimmed characters remainingChars is 15, so the warning shows and the button
        // stays enabled; for 501 it is -1, so the warning shows and the button is disabled.
        val shouldShowWarning = remainingChars <= 20
        val enabled = remainingChars >= 0

        // A state is posted only when a flag changes, or when the count changes while the warning
        // shows; going from 10 to 11 characters posts nothing, so the stored count may lag until
        // the warning threshold is reached.
        if (previousState.feedbackWarningShown != shouldShowWarning ||
            previousState.submitButtonEnabled != enabled ||
            (shouldShowWarning && previousState.remainingFeedbackChars != remainingChars)
        ) {
            postStateWithUpdate(
                newState = previousState.copy(
                    submitButtonEnabled = enabled,
                    remainingFeedbackChars = remainingChars,
                    hasReachedFeedbackMaxCountWarningThreshold = shouldShowWarning
                )
            )
        }
    }

    private fun closeRating(previousState: RatingViewState) {
        // Any status other than RATING_SKIPPED reports RatingSubmitted.
        val result = when (previousState.status == RATING_SKIPPED) {
            true -> RatingDismissed.INSTANCE
            else -> RatingSubmitted.INSTANCE
        }
        postEvent(CloseEffect(result))
    }

    private fun sendRating(previousState: RatingViewState, feedback: String?) {
        val value = feedback?.trim()

        // The block runs later and reads currentState rather than previousState; checkNotNull
        // throws IllegalStateException if no rating has been chosen by then.
        runAsync {
            val chatRating = when (checkNotNull(currentState.rating)) {
                POSITIVE -> ChatRating.POSITIVE
                NEUTRAL -> ChatRating.NEUTRAL
                NEGATIVE -> ChatRating.NEGATIVE
            }
            rateChatUseCase.execute(chatRating, value)
        }

        // The status becomes RATING_SENT without waiting for the use case, and the trimmed
        // feedback is stored.
        postStateWithUpdate(newState = previousState.copy(status = RATING_SENT, feedback = value))
    }

    private fun handleBack(previousState: RatingViewState) {
        // While feedback can still be sent, OpenFeedbackEffect reopens feedback entry instead of
        // closing the panel.
        if (previousState.canSendFeedback) {
            postEvent(OpenFeedbackEffect.INSTANCE)
        } else {
            closeRating(previousState)
        }
    }

}
