/*
 * The two results the rating flow hands back, submitted or dismissed, each a singleton through
 * INSTANCE. There is no equals override, so compare them by identity with INSTANCE.
 */
package chat.rating;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RatingOutput {
    public RatingOutput() {
    }

    public RatingOutput(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class RatingSubmitted extends RatingOutput {
        public static final RatingSubmitted INSTANCE = new RatingSubmitted();

        public RatingSubmitted() {
            super(null);
        }
    }

    public static final class RatingDismissed extends RatingOutput {
        public static final RatingDismissed INSTANCE = new RatingDismissed();

        public RatingDismissed() {
            super(null);
        }
    }
}
