/*
 * An immutable value for a conversation on screen: subject, thread info, the list of conversation
 * items, whether a draft exists, whether more threads can be loaded and a map of linked article
 * ids. Equality compares all six fields, and hashCode folds each field in with the multiply-by-31
 * pattern.
 */
package ui;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.ThreadInfo;

import threads.ConversationItem;

import java.util.List;
import java.util.Map;

/**
 * Represents the ConversationUi being shown on screen.
 */
public final class ConversationUi {
  public final String subject;
  public final ThreadInfo threadInfo;
  public final List<ConversationItem> threads;
  public final boolean hasDraft;
  public final boolean hasMoreThreads;
  public final Map<String, String> linkedArticleIds;

  public ConversationUi(
      String subject,
      ThreadInfo threadInfo,
      List<? extends ConversationItem> threads,
      boolean hasDraft,
      boolean hasMoreThreads,
      Map<String, String> linkedArticleIds) {
    // The four reference fields go through Intrinsics.checkNotNullParameter with their names; the
    // two booleans need no check.
    Intrinsics.checkNotNullParameter(subject, "subject");
    Intrinsics.checkNotNullParameter(threadInfo, "threadInfo");
    Intrinsics.checkNotNullParameter(threads, "threads");
    Intrinsics.checkNotNullParameter(linkedArticleIds, "linkedArticleIds");

    this.subject = subject;
    this.threadInfo = threadInfo;
    // The caller's list is stored as is, cast from the wildcard type; later changes to it show
    // through this object.
    this.threads = (List<ConversationItem>) threads;
    this.hasDraft = hasDraft;
    this.hasMoreThreads = hasMoreThreads;
    this.linkedArticleIds = linkedArticleIds;
  }

  public boolean getHasDraft() {
    return hasDraft;
  }

  public boolean getHasMoreThreads() {
    return hasMoreThreads;
  }

  public Map<String, String> getLinkedArticleIds() {
    return linkedArticleIds;
  }

  public String getSubject() {
    return subject;
  }

  public List<ConversationItem> getThreads() {
    return threads;
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof ConversationUi) {
        ConversationUi conversation = (ConversationUi) o;
        // Identity returns true at once; otherwise all six fields must match, and null or another
        // type returns false.
        if (Intrinsics.areEqual(subject, conversation.subject)
            && Intrinsics.areEqual(threadInfo, conversation.threadInfo)
            && Intrinsics.areEqual(threads, conversation.threads)
            && hasDraft == conversation.hasDraft
            && hasMoreThreads == conversation.hasMoreThreads
            && Intrinsics.areEqual(linkedArticleIds, conversation.linkedArticleIds)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Each later field multiplies the running total by 31 before adding, so order matters: with
    // only hasDraft true it adds 1*31*31 = 961 to the hash, while only hasMoreThreads true adds
    // 31.
    int result = subject != null ? subject.hashCode() : 0;
    result = 31 * result + (threadInfo != null ? threadInfo.hashCode() : 0);
    result = 31 * result + (threads != null ? threads.hashCode() : 0);
    result = 31 * result + (hasDraft ? 1 : 0);
    result = 31 * result + (hasMoreThreads ? 1 : 0);
    result = 31 * result + (linkedArticleIds != null ? linkedArticleIds.hashCode() : 0);
    return result;
  }

  public String toString() {
    return "ConversationUi(subject=" + subject
        + ", threadInfo=" + threadInfo
        + ", threads=" + threads
        + ", hasDraft=" + hasDraft
        + ", hasMoreThreads=" + hasMoreThreads
        + ", linkedArticleIds=" + linkedArticleIds + ")";
  }
}
