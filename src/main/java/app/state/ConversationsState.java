/*
 * Outcomes describing a conversation list, delivered as mvi MessageOutcome values. Conversations
 * and MoreConversations each hold a list of conversation previews and a hasMorePages flag. They
 * have identical fields and equality rules but are distinct types, so a consumer tells them apart
 * only by class. Refreshing, Idle, Loading and Empty carry no data and each exposes a shared
 * instance.
 */
package app.state;

import mvi.MessageOutcome;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi;

import java.util.List;

public abstract class ConversationsState implements MessageOutcome {

  public ConversationsState() {
  }

  public static final class Conversations extends ConversationsState {

    public final List<ConversationPreviewApi> convos;
    public final boolean hasMorePages;

    public final List<ConversationPreviewApi> getConvos() {
      return this.convos;
    }

    public final boolean getHasMorePages() {
      return this.hasMorePages;
    }

    /**
     * The list is stored by reference and not copied, so the caller must leave it unchanged if
     * equality and hashing are to stay stable.
     */
    public Conversations(List<ConversationPreviewApi> convos, boolean hasMorePages) {
      super();
      Intrinsics.checkNotNullParameter(convos, "convos");
      this.convos = convos;
      this.hasMorePages = hasMorePages;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Conversations)) {
        return false;
      }
      Conversations other = (Conversations) o;
      // Equality holds only within the same class: a MoreConversations with the same list and flag
      // is not equal to a Conversations.
      return Intrinsics.areEqual(this.convos, other.convos)
        && this.hasMorePages == other.hasMorePages;
    }

    @Override
    public int hashCode() {
      int result = this.convos != null ? this.convos.hashCode() : 0;
      // Worked example: an empty list (List hashCode 1) with hasMorePages true gives 1*31 + 1 =
      // 32.
      return result * 31 + (this.hasMorePages ? 1 : 0);
    }

    @Override
    public String toString() {
      return "Conversations(convos=" + this.convos + ", hasMorePages=" + this.hasMorePages + ")";
    }
  }

  public static final class MoreConversations extends ConversationsState {

    public final List<ConversationPreviewApi> convos;
    public final boolean hasMorePages;

    public final List<ConversationPreviewApi> getConvos() {
      return this.convos;
    }

    public final boolean getHasMorePages() {
      return this.hasMorePages;
    }

    public MoreConversations(List<ConversationPreviewApi> convos, boolean hasMorePages) {
      super();
      Intrinsics.checkNotNullParameter(convos, "convos");
      this.convos = convos;
      this.hasMorePages = hasMorePages;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof MoreConversations)) {
        return false;
      }
      MoreConversations other = (MoreConversations) o;
      return Intrinsics.areEqual(this.convos, other.convos)
        && this.hasMorePages == other.hasMorePages;
    }

    @Override
    public int hashCode() {
      int result = this.convos != null ? this.convos.hashCode() : 0;
      return result * 31 + (this.hasMorePages ? 1 : 0);
    }

    @Override
    public String toString() {
      return "MoreConversations(convos=" + this.convos + ", hasMorePages=" + this.hasMorePages + ")";
    }
  }

  public static final class Refreshing extends ConversationsState {
    /**
     * None of the field-less cases override equals, so each compares by identity; match them with
     * instanceof or the shared instance.
     */
    public static final Refreshing instance = new Refreshing();

    public Refreshing() {
    }
  }

  public static final class Idle extends ConversationsState {
    public static final ConversationsState.Idle instance = new ConversationsState.Idle();

    public Idle() {
    }
  }

  public static final class Loading extends ConversationsState {
    public static final ConversationsState.Loading instance = new ConversationsState.Loading();

    public Loading() {
    }
  }

  public static final class Empty extends ConversationsState {
    public static final Empty instance = new Empty();

    public Empty() {
    }
  }
}
