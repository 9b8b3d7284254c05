/*
 * Outcomes for a thread list and an opened conversation. MoreThreads carries a batch of
 * conversation threads and a flag for whether more exist, and Conversation wraps one
 * ConversationUi. Both compare and hash by all their fields, with list and object equality
 * delegated to the held values. Error hands its throwable to its superclass constructor.
 */
package app.state;

import conversation.ConversationThread;
import messages.MessageOutcome;
import runtime.Intrinsics;
import ui.ConversationUi;

import java.util.List;

public abstract class ThreadsState implements MessageOutcome {

  public ThreadsState() {
  }

  public static final class MoreThreads extends ThreadsState {

    public final List<ConversationThread> threads;
    public final boolean hasMoreThreads;

    public final List<ConversationThread> getThreads() {
      return this.threads;
    }

    public final boolean getHasMoreThreads() {
      return this.hasMoreThreads;
    }

    public MoreThreads(List<? extends ConversationThread> threads, boolean hasMoreThreads) {
      super();
      Intrinsics.checkNotNullParameter(threads, "threads");
      // The cast only widens the wildcard view and makes no copy. Later changes the caller makes
      // to the list alter this value's equality and hash.
      this.threads = (List<ConversationThread>) threads;
      this.hasMoreThreads = hasMoreThreads;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof MoreThreads)) {
        return false;
      }
      MoreThreads other = (MoreThreads) o;
      // Both the thread list and the flag must match, so the same threads with a different
      // hasMoreThreads value are a different outcome.
      return Intrinsics.areEqual(this.threads, other.threads)
        && this.hasMoreThreads == other.hasMoreThreads;
    }

    @Override
    public int hashCode() {
      int result = this.threads != null ? this.threads.hashCode() : 0;
      // Worked example: an empty list (List hashCode 1) with hasMoreThreads false gives 1*31 + 0 =
      // 31.
      return result * 31 + (this.hasMoreThreads ? 1 : 0);
    }

    @Override
    public String toString() {
      return "MoreThreads(threads=" + this.threads + ", hasMoreThreads=" + this.hasMoreThreads + ")";
    }
  }

  public static final class Conversation extends ThreadsState {

    public final ConversationUi conversation;

    public final ConversationUi getConversation() {
      return this.conversation;
    }

    public Conversation(ConversationUi conversation) {
      super();
      Intrinsics.checkNotNullParameter(conversation, "conversation");
      this.conversation = conversation;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Conversation)) {
        return false;
      }
      Conversation other = (Conversation) o;
      return Intrinsics.areEqual(this.conversation, other.conversation);
    }

    @Override
    public int hashCode() {
      return this.conversation != null ? this.conversation.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "Conversation(conversation=" + this.conversation + ")";
    }
  }

  public static final class Error extends Result {
    public Error(Throwable error) {
      // Java requires the super call to come first, so the throwable reaches the superclass
      // constructor before the check on the next line runs.
      super(error);
      Intrinsics.checkNotNullParameter(error, "error");
    }
  }
}
