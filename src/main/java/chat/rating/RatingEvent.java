/*
 * Lists the events fed into the rating flow as a closed set of subclasses. Events without payload
 * are singletons reached through INSTANCE and print as their simple class name.
 * FeedbackTextChanged, SendRating and RatingSelected carry a value and get value-based equals,
 * hashCode and toString, so two events with equal payloads compare equal. The feedback strings may
 * be null, while the selected agent is checked to be non-null when it is built.
 */
package chat.rating;

import app.chat3.AuthorUi;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class RatingEvent {
    public RatingEvent() {
    }

    /**
     * Takes only a marker and delegates to the no-argument constructor; each subclass passes null.
     */
    public RatingEvent(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    /**
     * For example, ExpandFeedback.INSTANCE prints as "ExpandFeedback"; subclasses with a payload
     * override this to include their field.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class CollapseFeedback extends RatingEvent {
        /**
         * No equals override, so equality is by identity: compare against INSTANCE, because new
         * CollapseFeedback() does not equal it.
         */
        public static final CollapseFeedback INSTANCE = new CollapseFeedback();

        public CollapseFeedback() {
            super(null);
        }
    }

    public static final class ExpandFeedback extends RatingEvent {
        public static final ExpandFeedback INSTANCE = new ExpandFeedback();

        public ExpandFeedback() {
            super(null);
        }
    }

    public static final class FeedbackTextChanged extends RatingEvent {
        /**
         * Not null-checked, so null is a valid payload; equals treats two nulls as equal and
         * hashCode maps null to 0.
         */
        public final String feedback;

        public FeedbackTextChanged(String feedback) {
            super(null);
            this.feedback = feedback;
        }

        public final String getFeedback() {
            return this.feedback;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof FeedbackTextChanged) {
                    if (Intrinsics.areEqual(this.feedback, ((FeedbackTextChanged) obj).feedback)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.feedback != null ? this.feedback.hashCode() : 0;
        }

        @Override
        public String toString() {
            // A null payload prints as "FeedbackTextChanged(feedback=null)".
            return "FeedbackTextChanged(feedback=" + this.feedback + ")";
        }
    }

    public static final class DismissRating extends RatingEvent {
        /**
         * Payload-free like the other singletons; only INSTANCE matches it under identity
         * equality.
         */
        public static final DismissRating INSTANCE = new DismissRating();

        public DismissRating() {
            super(null);
        }
    }

    public static final class ReopenRating extends RatingEvent {
        public static final ReopenRating INSTANCE = new ReopenRating();

        public ReopenRating() {
            super(null);
        }
    }

    public static final class ReturnToRating extends RatingEvent {
        public static final ReturnToRating INSTANCE = new ReturnToRating();

        public ReturnToRating() {
            super(null);
        }
    }

    public static final class RatingSelected extends RatingEvent {
        /**
         * Unlike the feedback fields, this one is rejected if null at construction, and the error
         * names it "assignedAgent" rather than the parameter name.
         */
        public final AuthorUi assignedAgent;

        public RatingSelected(AuthorUi agent) {
            super(null);
            Intrinsics.checkNotNullParameter(agent, "assignedAgent");
            this.assignedAgent = agent;
        }

        public final AuthorUi getAssignedAgent() {
            return this.assignedAgent;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof RatingSelected) {
                    if (Intrinsics.areEqual(this.assignedAgent, ((RatingSelected) obj).assignedAgent)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            AuthorUi assignedAgent = this.assignedAgent;
            if (assignedAgent != null) {
                return assignedAgent.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "RatingSelected(assignedAgent=" + this.assignedAgent + ")";
        }
    }

    public static final class ClosePanel extends RatingEvent {
        public static final ClosePanel INSTANCE = new ClosePanel();

        public ClosePanel() {
            super(null);
        }
    }

    public static final class RetryRating extends RatingEvent {
        /**
         * Like the other payload-free events, it relies on the shared INSTANCE for equality.
         */
        public static final RetryRating INSTANCE = new RetryRating();

        public RetryRating() {
            super(null);
        }
    }

    public static final class ShowThanks extends RatingEvent {
        public static final ShowThanks INSTANCE = new ShowThanks();

        public ShowThanks() {
            super(null);
        }
    }

    public static final class SkipRating extends RatingEvent {
        public static final SkipRating INSTANCE = new SkipRating();

        public SkipRating() {
            super(null);
        }
    }

    public static final class SendRating extends RatingEvent {
        /**
         * Handled like FeedbackTextChanged's field: it has no null check, null equals null, and
         * null hashes to 0.
         */
        public final String feedback;

        public SendRating(String feedback) {
            super(null);
            this.feedback = feedback;
        }

        public final String getFeedback() {
            return this.feedback;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof SendRating) {
                    if (Intrinsics.areEqual(this.feedback, ((SendRating) obj).feedback)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.feedback != null ? this.feedback.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "SendRating(feedback=" + this.feedback + ")";
        }
    }
}
