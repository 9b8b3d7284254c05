package chat.rating

import app.chat3.AuthorUi
import com.melvinia.beacon.internal.ui.extensions.isNotNullOrEmpty
import com.melvinia.beacon.ui.R
import java.io.Serializable

/**
 * Immutable panel state. The last four values are derived from the seven inputs, so they change
 * only by building a new state, for example with copy.
 */
data class RatingViewState(
    val status: RatingStatus = RatingStatus.IDLE,
    val assignedAgent: AuthorUi? = null,
    val rating: RatingValue? = null,
    val feedback: String? = null,
    val submitButtonEnabled: Boolean = true,
    val remainingFeedbackChars: Int = 0,
    val hasReachedFeedbackMaxCountWarningThreshold: Boolean = false,
) : Serializable {

    enum class RatingValue { POSITIVE, NEUTRAL, NEGATIVE }

    // The rating stays visible until it has been skipped or sent
    val ratingVisible: Boolean = status != RatingStatus.RATING_SKIPPED && status != RatingStatus.RATING_SENT

    // Sending needs a visible rating plus either non-empty feedback or a chosen rating value.
    // A rating value with no text is enough.
    val canSendFeedback: Boolean = ratingVisible && (feedback.isNotNullOrEmpty() || rating != null)

    // The warning shows only while feedback is expanded and the threshold is reached.
    // ADDING_FEEDBACK_COLLAPSED never shows it.
    val feedbackWarningShown: Boolean =
        status == RatingStatus.ADDING_FEEDBACK_EXPANDED && hasReachedFeedbackMaxCountWarningThreshold

    // Zero remaining still gets the warning color. Only a negative count switches to the error
    // color.
    val charCountColor: Int = if (remainingFeedbackChars >= 0) {
        R.color.hs_beacon_feedback_char_count_warning_color
    } else {
        R.color.hs_beacon_feedback_char_count_error_color
    }
}
