/*
 * Outcome of a threads request: Success holds the ConversationThreadsApi with a hasMore flag, and
 * Error holds a throwable. Both extend the abstract base through the marker constructor, and
 * callers tell them apart by type.
 */
package app.conversation.usecase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;

public abstract class ThreadsResult {
    public ThreadsResult() {
    }

    /**
     * Only delegates; the nested subclasses pass null for the marker.
     */
    public ThreadsResult(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Error extends ThreadsResult {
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
         * Equal when the throwables are equal by their own equals; toString embeds the throwable's
         * text.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ThreadsResult.Error) {
                    ThreadsResult.Error that = (ThreadsResult.Error)other;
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
            // Null gives 0, but the constructor's check means a stored throwable is never null.
            return throwable != null ? throwable.hashCode() : 0;
        }

        public String toString() {
            return "Error(throwable=" + this.throwable + ")";
        }
    }

    public static final class Success extends ThreadsResult {
        public final ConversationThreadsApi threads;
        public final boolean hasMore;

        /**
         * threads is checked non-null; hasMore is stored unchecked.
         */
        public Success(ConversationThreadsApi threads, boolean hasMore) {
            super((DefaultConstructorMarker)null);
            Intrinsics.checkNotNullParameter(threads, "threads");
            this.threads = threads;
            this.hasMore = hasMore;
        }

        public final boolean getHasMore() {
            return this.hasMore;
        }

        public final ConversationThreadsApi getThreads() {
            return this.threads;
        }

        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ThreadsResult.Success) {
                    ThreadsResult.Success that = (ThreadsResult.Success)other;
                    // Both fields must match, so identical threads with different hasMore values
                    // are unequal.
                    if (Intrinsics.areEqual(this.threads, that.threads) && this.hasMore == that.hasMore) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            ConversationThreadsApi threads = this.threads;
            // Threads hash times 31 plus 1 when hasMore is true, e.g. 7 becomes 218.
            int result = (threads != null ? threads.hashCode() : 0) * 31;
            return result + (this.hasMore ? 1 : 0);
        }

        public String toString() {
            return "Success(threads=" + this.threads + ", hasMore=" + this.hasMore + ")";
        }
    }
}
