/*
 * Defines the effects the rating flow can emit. CloseEffect carries a RatingOutput and compares by
 * value. OpenFeedbackEffect and ShowThanksEffect carry no data, are meant to be reached through
 * INSTANCE, and print as their simple class name through the base toString.
 */
package chat.rating;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class RatingEffect {
    public RatingEffect() {
    }

    /**
     * Takes only a marker and delegates to the no-argument constructor; every subclass passes null
     * here.
     */
    public RatingEffect(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class CloseEffect extends RatingEffect {
        public final RatingOutput output;

        public CloseEffect(RatingOutput ratingOutput) {
            super(null);
            Intrinsics.checkNotNullParameter(ratingOutput, "output");
            this.output = ratingOutput;
        }

        public final RatingOutput getOutput() {
            return this.output;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof CloseEffect) {
                    if (Intrinsics.areEqual(this.output, ((CloseEffect) obj).output)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            RatingOutput ratingOutput = this.output;
            if (ratingOutput != null) {
                return ratingOutput.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "Close(output=" + this.output + ")";
        }
    }

    public static final class OpenFeedbackEffect extends RatingEffect {
        /**
         * Equality is by identity here, so compare against INSTANCE rather than a new instance.
         */
        public static final OpenFeedbackEffect INSTANCE = new OpenFeedbackEffect();

        public OpenFeedbackEffect() {
            super(null);
        }
    }

    public static final class ShowThanksEffect extends RatingEffect {
        public static final ShowThanksEffect INSTANCE = new ShowThanksEffect();

        public ShowThanksEffect() {
            super(null);
        }
    }
}
