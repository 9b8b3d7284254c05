/*
 * Holds a list of ConversationPreviewApi with two flags, hasMorePages and initLoad, as a value
 * type with final fields, getters, Kotlin componentN accessors and value equality.
 */
package app.conversation.usecase;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi;

import java.util.List;

public final class ConversationsResult {
    /**
     * Stored as given, not copied, so later changes to the caller's list show through.
     */
    public final List<ConversationPreviewApi> conversations;
    public final boolean hasMorePages;
    public final boolean initLoad;

    public ConversationsResult(List<ConversationPreviewApi> conversations, boolean hasMorePages, boolean initLoad) {
        Intrinsics.checkNotNullParameter(conversations, "conversations");
        this.conversations = conversations;
        this.hasMorePages = hasMorePages;
        this.initLoad = initLoad;
    }

    public final List<ConversationPreviewApi> getConversations() {
        return this.conversations;
    }

    public final boolean getHasMorePages() {
        return this.hasMorePages;
    }

    public final boolean getInitLoad() {
        return this.initLoad;
    }

    /**
     * component1 to component3 return the fields in declaration order, which Kotlin destructuring
     * such as val (list, more, init) relies on.
     */
    public final List<ConversationPreviewApi> component1() {
        return this.conversations;
    }

    public final boolean component2() {
        return this.hasMorePages;
    }

    public final boolean component3() {
        return this.initLoad;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ConversationsResult) {
                ConversationsResult that = (ConversationsResult)other;
                // The list is compared with its own equals, which for standard lists means the
                // same elements in the same order.
                if (Intrinsics.areEqual(this.conversations, that.conversations) && this.hasMorePages == that.hasMorePages && this.initLoad == that.initLoad) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        List<ConversationPreviewApi> conversations = this.conversations;
        // E.g. list hash h, hasMorePages true and initLoad false gives (h*31 + 1)*31.
        int result = (conversations != null ? conversations.hashCode() : 0) * 31;
        result = (result + (this.hasMorePages ? 1 : 0)) * 31;
        return result + (this.initLoad ? 1 : 0);
    }

    public String toString() {
        return "ConversationsResult(conversations=" + this.conversations + ", hasMorePages=" + this.hasMorePages + ", initLoad=" + this.initLoad + ")";
    }
}
