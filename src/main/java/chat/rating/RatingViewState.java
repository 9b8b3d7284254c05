package chat.rating;

import app.chat3.AuthorUi;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.io.Serializable;

/**
 * Immutable panel state. The last four fields are derived in the constructor from the seven
 * inputs, so they change only by building a new state, for example with copy.
 */
public final class RatingViewState implements Serializable {
    public final RatingStatus status;
    public final AuthorUi assignedAgent;
    public final RatingValue rating;
    public final String feedback;
    public final boolean submitButtonEnabled;
    public final int remainingFeedbackChars;
    public final boolean hasReachedFeedbackMaxCountWarningThreshold;
    public final boolean ratingVisible;
    public final boolean canSendFeedback;
    public final boolean feedbackWarningShown;
    public final int charCountColor;

    public enum RatingValue {
        POSITIVE,
        NEUTRAL,
        NEGATIVE
    }

    public RatingViewState() {
        // Mask 127 sets all seven bits, so every argument takes its default: IDLE, no agent, no
        // rating, no feedback, submit enabled, 0 chars left, and the threshold not reached.
        this(null, null, null, null, false, 0, false, 127, null);
    }

    public RatingViewState(RatingStatus statusUpdate, AuthorUi assignedAgent, RatingValue rating, String feedback, boolean submitButtonEnabled, int remainingFeedbackChars, boolean hasReachedFeedbackMaxCountWarningThreshold) {
        int i2;
        Intrinsics.checkNotNullParameter(statusUpdate, "statusUpdate");
        this.status = statusUpdate;
        this.assignedAgent = assignedAgent;
        this.rating = rating;
        this.feedback = feedback;
        this.submitButtonEnabled = submitButtonEnabled;
        this.remainingFeedbackChars = remainingFeedbackChars;
        this.hasReachedFeedbackMaxCountWarningThreshold = hasReachedFeedbackMaxCountWarningThreshold;
        boolean z = true;
        // The rating stays visible until it has been skipped or sent
        boolean z2 = (statusUpdate == RatingStatus.RATING_SKIPPED || statusUpdate == RatingStatus.RATING_SENT) ? false : true;
        this.ratingVisible = z2;
        // Sending needs a visible rating plus either non-empty feedback or a chosen rating value.
        // A rating value with no text is enough.
        this.canSendFeedback = z2 && (StringExtensionsKt.isNotNullOrEmpty(feedback) || rating != null);
        // The warning shows only while feedback is expanded and the threshold is reached.
        // ADDING_FEEDBACK_COLLAPSED never shows it.
        if (statusUpdate != RatingStatus.ADDING_FEEDBACK_EXPANDED || !hasReachedFeedbackMaxCountWarningThreshold) {
            z = false;
        }
        this.feedbackWarningShown = z;
        // Zero remaining still gets the warning color. Only a negative count switches to the error
        // color.
        if (remainingFeedbackChars >= 0) {
            i2 = R.color.hs_beacon_feedback_char_count_warning_color;
        } else {
            i2 = R.color.hs_beacon_feedback_char_count_error_color;
        }
        this.charCountColor = i2;
    }

    public RatingViewState(RatingStatus statusUpdate, AuthorUi assignedAgent, RatingValue rating, String feedback, boolean submitButtonEnabled, int remainingFeedbackChars, boolean hasReachedFeedbackMaxCountWarningThreshold, int mask, DefaultConstructorMarker marker) {
        // A set bit selects the default: 1 status IDLE, 2 agent null, 4 rating null, 8 feedback
        // null, 16 submit true, 32 chars 0, 64 threshold false.
        this((mask & 1) != 0 ? RatingStatus.IDLE : statusUpdate, (mask & 2) != 0 ? null : assignedAgent, (mask & 4) != 0 ? null : rating, (mask & 8) != 0 ? null : feedback, (mask & 16) != 0 ? true : submitButtonEnabled, (mask & 32) != 0 ? 0 : remainingFeedbackChars, (mask & 64) != 0 ? false : hasReachedFeedbackMaxCountWarningThreshold);
    }

    public final int getCharCountColor() { return charCountColor; }

    public final AuthorUi getAssignedAgent() { return assignedAgent; }

    public final boolean getCanSendFeedback() { return canSendFeedback; }

    public final boolean getFeedbackWarningShown() { return feedbackWarningShown; }

    public final RatingValue getRating() { return rating; }

    public final int getRemainingFeedbackChars() { return remainingFeedbackChars; }

    public final RatingStatus getStatus() { return status; }

    public final boolean getSubmitButtonEnabled() { return submitButtonEnabled; }

    /**
     * Here a set bit keeps the current value, which is the reverse of the constructor mask. For
     * example, mask 126 replaces only status and keeps the other six fields.
     */
    public static RatingViewState copy$default(RatingViewState ratingViewState, RatingStatus ratingStatus, AuthorUi assignedAgent, RatingValue ratingValue, String str, boolean submitButtonEnabled, int remainingFeedbackChars, boolean hasReachedFeedbackMaxCountWarningThreshold, int i, Object obj) {
        return ratingViewState.copy((i & 1) != 0 ? ratingViewState.status : ratingStatus, (i & 2) != 0 ? ratingViewState.assignedAgent : assignedAgent, (i & 4) != 0 ? ratingViewState.rating : ratingValue, (i & 8) != 0 ? ratingViewState.feedback : str, (i & 16) != 0 ? ratingViewState.submitButtonEnabled : submitButtonEnabled, (i & 32) != 0 ? ratingViewState.remainingFeedbackChars : remainingFeedbackChars, (i & 64) != 0 ? ratingViewState.hasReachedFeedbackMaxCountWarningThreshold : hasReachedFeedbackMaxCountWarningThreshold);
    }

    public final RatingViewState copy(RatingStatus statusUpdate, AuthorUi assignedAgent, RatingValue rating, String feedback, boolean submitButtonEnabled, int remainingFeedbackChars, boolean hasReachedFeedbackMaxCountWarningThreshold) {
        Intrinsics.checkNotNullParameter(statusUpdate, "statusUpdate");
        return new RatingViewState(statusUpdate, assignedAgent, rating, feedback, submitButtonEnabled, remainingFeedbackChars, hasReachedFeedbackMaxCountWarningThreshold);
    }

    @Override
    public boolean equals(Object other) {
        // Equality covers only the seven inputs. The derived fields are computed from them, so
        // equal inputs always give equal derived values.
        if (this != other) {
            if (other instanceof RatingViewState) {
                RatingViewState ratingViewState = (RatingViewState) other;
                if (Intrinsics.areEqual(status, ratingViewState.status) && Intrinsics.areEqual(assignedAgent, ratingViewState.assignedAgent) && Intrinsics.areEqual(rating, ratingViewState.rating) && Intrinsics.areEqual(feedback, ratingViewState.feedback) && submitButtonEnabled == ratingViewState.submitButtonEnabled && remainingFeedbackChars == ratingViewState.remainingFeedbackChars && hasReachedFeedbackMaxCountWarningThreshold == ratingViewState.hasReachedFeedbackMaxCountWarningThreshold) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        RatingStatus ratingStatus = status;
        // Fields are combined in declaration order with multiplier 31. Booleans add 1 or 0, and a
        // null reference adds 0.
        int hashCode = (ratingStatus != null ? ratingStatus.hashCode() : 0) * 31;
        AuthorUi agent = assignedAgent;
        int hashCode2 = (hashCode + (agent != null ? agent.hashCode() : 0)) * 31;
        RatingValue ratingValue = rating;
        int hashCode3 = (hashCode2 + (ratingValue != null ? ratingValue.hashCode() : 0)) * 31;
        String str = feedback;
        int hashCode4 = (hashCode3 + (str != null ? str.hashCode() : 0)) * 31;
        boolean z = submitButtonEnabled;
        int i = z ? 1 : 0;
        int hashCode5 = (((hashCode4 + i) * 31) + remainingFeedbackChars) * 31;
        boolean z2 = hasReachedFeedbackMaxCountWarningThreshold;
        return hashCode5 + (z2 ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ChatRatingViewState(statusUpdate=" + status + ", assignedAgent=" + assignedAgent + ", rating=" + rating + ", feedback=" + feedback + ", submitButtonEnabled=" + submitButtonEnabled + ", remainingFeedbackChars=" + remainingFeedbackChars + ", hasReachedFeedbackMaxCountWarningThreshold=" + hasReachedFeedbackMaxCountWarningThreshold + ")";
    }
}
