/*
 * Two states of a conversation list: Error wrapping a non-null throwable, and Loading with a
 * shared INSTANCE.
 */
package app.conversation.usecase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ConversationListState {
    public ConversationListState() {
    }

    /**
     * Used by the nested states, which pass null; it only delegates to the no-argument
     * constructor.
     */
    public ConversationListState(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Error extends ConversationListState {
        public final Throwable throwable;

        public Error(Throwable throwable) {
            super((DefaultConstructorMarker)null);
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            this.throwable = throwable;
        }

        public boolean equals(Object other) {
            // Equality and hashCode follow the wrapped throwable's own equals and hashCode.
            if (this != other) {
                if (other instanceof ConversationListState.Error) {
                    ConversationListState.Error that = (ConversationListState.Error)other;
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
            Throwable throwable = this.throwable;
            return throwable != null ? throwable.hashCode() : 0;
        }

        public String toString() {
            return "Error(throwable=" + this.throwable + ")";
        }
    }

    public static final class Loading extends ConversationListState {
        /**
         * Loading does not override equals, so checks should compare by identity against INSTANCE;
         * a new Loading() built through the public constructor is not equal to it.
         */
        public static final ConversationListState.Loading INSTANCE = new ConversationListState.Loading();

        public Loading() {
            super((DefaultConstructorMarker)null);
        }
    }
}
