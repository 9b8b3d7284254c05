/*
 * Outcome of loading one conversation: Success holds the ConversationApi and a hasDraft flag, and
 * Error holds a throwable. Both are nested subclasses of an abstract base, so a caller tells them
 * apart with instanceof checks.
 */
package app.conversation.usecase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.ConversationApi;

public abstract class ConversationResult {
    public ConversationResult() {
    }

    /**
     * Called by the nested results with null; the marker is ignored and construction goes to the
     * no-argument constructor.
     */
    public ConversationResult(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Error extends ConversationResult {
        public final Throwable throwable;

        public Error(Throwable throwable) {
            super((DefaultConstructorMarker)null);
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            this.throwable = throwable;
        }

        public final Throwable getThrowable() {
            return this.throwable;
        }

        /**
         * Two errors are equal when their throwables are equal by the throwable's own equals.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ConversationResult.Error) {
                    ConversationResult.Error that = (ConversationResult.Error)other;
                    if (Intrinsics.areEqual(this.throwable, that.throwable)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            // The constructor rejects null, so the zero branch is not reached through it.
            Throwable throwable = this.throwable;
            return throwable != null ? throwable.hashCode() : 0;
        }

        public String toString() {
            return "Error(throwable=" + this.throwable + ")";
        }
    }

    public static final class Success extends ConversationResult {
        public final ConversationApi conversation;
        public final boolean hasDraft;

        /**
         * conversation must be non-null; hasDraft is a plain boolean with no check.
         */
        public Success(ConversationApi conversation, boolean hasDraft) {
            super((DefaultConstructorMarker)null);
            Intrinsics.checkNotNullParameter(conversation, "conversation");
            this.conversation = conversation;
            this.hasDraft = hasDraft;
        }

        public final ConversationApi getConversation() {
            return this.conversation;
        }

        public final boolean getHasDraft() {
            return this.hasDraft;
        }

        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ConversationResult.Success) {
                    ConversationResult.Success that = (ConversationResult.Success)other;
                    // Equal only when both the conversation and hasDraft match, so the same
                    // conversation with and without a draft gives unequal results.
                    if (Intrinsics.areEqual(this.conversation, that.conversation) && this.hasDraft == that.hasDraft) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            ConversationApi conversation = this.conversation;
            // Conversation hash times 31 plus 1 for a draft, e.g. hash 10 with hasDraft true gives
            // 311.
            int result = (conversation != null ? conversation.hashCode() : 0) * 31;
            return result + (this.hasDraft ? 1 : 0);
        }

        public String toString() {
            return "Success(conversation=" + this.conversation + ", hasDraft=" + this.hasDraft + ")";
        }
    }
}
