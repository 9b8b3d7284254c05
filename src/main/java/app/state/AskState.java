/*
 * Models the ask flow as a set of immutable MessageOutcome values. Ask holds the starting context:
 * whether earlier messages exist, whether chat agents are available, and the agent list. Waiting
 * and Done are field-less markers with shared instances, and Answer wraps either search results or
 * a list of article suggestions. AnswerState pairs an Ask with the matching kind of Answer and a
 * FocusMode, so one value carries both the request context and its result. The cases that carry
 * data compare and hash by all their fields, and nested values delegate to their own equals and
 * hashCode.
 */
package app.state;

import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import mvi.MessageOutcome;
import kotlin.jvm.internal.Intrinsics;
import ui.SearchState;

import com.melvinia.beacon.internal.ui.model.ArticleUI;
import com.melvinia.beacon.model.FocusMode;

import java.util.List;

public abstract class AskState implements MessageOutcome {

  public AskState() {
  }

  public static final class Ask extends AskState {

    public final boolean hasPreviousMessages;
    public final boolean chatAgentsAvailable;
    public final List<BeaconAgent> agents;

    public final boolean getHasPreviousMessages() {
      return this.hasPreviousMessages;
    }

    public final boolean getChatAgentsAvailable() {
      return this.chatAgentsAvailable;
    }

    public final List<BeaconAgent> getAgents() {
      return this.agents;
    }

    /**
     * Only agents needs the non-null check because the booleans are primitives. The list is kept
     * by reference and not copied, so changing it after construction changes this value's equality
     * and hash.
     */
    public Ask(boolean hasPreviousMessages, boolean chatAgentsAvailable, List<BeaconAgent> agents) {
      super();
      Intrinsics.checkNotNullParameter(agents, "agents");
      this.hasPreviousMessages = hasPreviousMessages;
      this.chatAgentsAvailable = chatAgentsAvailable;
      this.agents = agents;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Ask)) {
        return false;
      }
      Ask other = (Ask) o;
      // Intrinsics.areEqual is null-safe. Since Ask is final, the instanceof test admits only
      // other Ask values.
      return this.hasPreviousMessages == other.hasPreviousMessages
        && this.chatAgentsAvailable == other.chatAgentsAvailable
        && Intrinsics.areEqual(this.agents, other.agents);
    }

    @Override
    public int hashCode() {
      int result = this.hasPreviousMessages ? 1 : 0;
      result = result * 31 + (this.chatAgentsAvailable ? 1 : 0);
      // Worked example: for hasPreviousMessages true, chatAgentsAvailable false and an empty agent
      // list (List hashCode 1), the result goes 1, then 1*31+0 = 31, then 31*31+1 = 962.
      return result * 31 + (this.agents != null ? this.agents.hashCode() : 0);
    }

    @Override
    public String toString() {
      return "Ask(hasPreviousMessages=" + this.hasPreviousMessages + ", chatAgentsAvailable="
        + this.chatAgentsAvailable + ", agents=" + this.agents + ")";
    }
  }

  public static final class Done extends AskState {
    /**
     * Done has no equals override, so equality is identity: a separately constructed Done does not
     * equal Done.instance. Test with instanceof, or use the shared instance throughout.
     */
    public static final Done instance = new Done();

    public Done() {
      super();
    }
  }

  public static final class Waiting extends AskState {
    /**
     * Same identity-equality rule as Done: a new Waiting() is not equal to Waiting.instance.
     */
    public static final Waiting instance = new Waiting();

    public Waiting() {
      super();
    }
  }

  /**
   * Base of the two result payloads. It adds no state, so each subclass defines its own equality.
   */
  public static abstract class Answer extends AskState {

    public Answer() {
    }

    public static final class SearchResults extends Answer {

      public final SearchState searchResult;

      public final SearchState getSearchResult() {
        return this.searchResult;
      }

      public SearchResults(SearchState searchResult) {
        super();
        // Non-null is enforced at construction, so getSearchResult never returns null for a built
        // instance.
        Intrinsics.checkNotNullParameter(searchResult, "searchResult");
        this.searchResult = searchResult;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof SearchResults)) {
          return false;
        }
        SearchResults other = (SearchResults) o;
        return Intrinsics.areEqual(this.searchResult, other.searchResult);
      }

      @Override
      public int hashCode() {
        return this.searchResult != null ? this.searchResult.hashCode() : 0;
      }

      @Override
      public String toString() {
        return "WithSearch(searchResult=" + this.searchResult + ")";
      }
    }

    public static final class Suggestions extends Answer {

      public final List<ArticleUI> suggestions;

      public final List<ArticleUI> getSuggestions() {
        return this.suggestions;
      }

      public Suggestions(List<? extends ArticleUI> suggestions) {
        super();
        Intrinsics.checkNotNullParameter(suggestions, "suggestions");
        // The cast only widens the wildcard view of the same list and makes no copy. Later changes
        // the caller makes to that list show through here and change equals and hashCode.
        this.suggestions = (List<ArticleUI>) suggestions;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof Suggestions)) {
          return false;
        }
        Suggestions other = (Suggestions) o;
        return Intrinsics.areEqual(this.suggestions, other.suggestions);
      }

      @Override
      public int hashCode() {
        return this.suggestions != null ? this.suggestions.hashCode() : 0;
      }

      @Override
      public String toString() {
        return "WithSuggestions(suggestions=" + this.suggestions + ")";
      }
    }
  }

  /**
   * The field types tie WithSuggestions to Answer.Suggestions and WithSearch to
   * Answer.SearchResults, so a mismatched pairing cannot be constructed.
   */
  public static abstract class AnswerState extends AskState {

    public AnswerState() {
    }

    public static final class WithSuggestions extends AnswerState {

      public final Ask ask;
      public final Answer.Suggestions answer;
      public final FocusMode focusMode;

      public Ask getAsk() {
        return this.ask;
      }

      public Answer.Suggestions getAnswer() {
        return this.answer;
      }

      public FocusMode getFocusMode() {
        return this.focusMode;
      }

      /**
       * All three parts are required non-null, and each is stored by reference.
       */
      public WithSuggestions(Ask ask, Answer.Suggestions answer,
        FocusMode focusMode) {
        super();
        Intrinsics.checkNotNullParameter(ask, "ask");
        Intrinsics.checkNotNullParameter(answer, "answer");
        Intrinsics.checkNotNullParameter(focusMode, "focusMode");
        this.ask = ask;
        this.answer = answer;
        this.focusMode = focusMode;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof WithSuggestions)) {
          return false;
        }
        WithSuggestions other = (WithSuggestions) o;
        // Equality is deep: nested Ask and Answer values compare their own fields, so two states
        // built separately from equal parts are equal.
        return Intrinsics.areEqual(getAsk(), other.getAsk())
          && Intrinsics.areEqual(getAnswer(), other.getAnswer())
          && Intrinsics.areEqual(getFocusMode(), other.getFocusMode());
      }

      @Override
      public int hashCode() {
        // Combines the parts as (ask*31 + answer)*31 + focusMode, which covers the same three
        // values that equals compares.
        Ask currentAsk = getAsk();
        int result = currentAsk != null ? currentAsk.hashCode() : 0;
        Answer.Suggestions currentAnswer = getAnswer();
        result = result * 31 + (currentAnswer != null ? currentAnswer.hashCode() : 0);
        FocusMode currentFocusMode = getFocusMode();
        return result * 31 + (currentFocusMode != null ? currentFocusMode.hashCode() : 0);
      }

      @Override
      public String toString() {
        return "WithSuggestions(ask=" + getAsk() + ", answer=" + getAnswer() + ", focusMode="
          + getFocusMode() + ")";
      }
    }

    /**
     * Same shape as WithSuggestions but with search results. A WithSearch never equals a
     * WithSuggestions, even with the same ask and focus mode, because equals checks the exact
     * class.
     */
    public static final class WithSearch extends AnswerState {

      public final Ask ask;
      public final Answer.SearchResults answer;
      public final FocusMode focusMode;

      public Ask getAsk() {
        return this.ask;
      }

      public Answer.SearchResults getAnswer() {
        return this.answer;
      }

      public FocusMode getFocusMode() {
        return this.focusMode;
      }

      public WithSearch(Ask ask, Answer.SearchResults answer, FocusMode focusMode) {
        super();
        Intrinsics.checkNotNullParameter(ask, "ask");
        Intrinsics.checkNotNullParameter(answer, "answer");
        Intrinsics.checkNotNullParameter(focusMode, "focusMode");
        this.ask = ask;
        this.answer = answer;
        this.focusMode = focusMode;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof WithSearch)) {
          return false;
        }
        WithSearch other = (WithSearch) o;
        return Intrinsics.areEqual(getAsk(), other.getAsk())
          && Intrinsics.areEqual(getAnswer(), other.getAnswer())
          && Intrinsics.areEqual(getFocusMode(), other.getFocusMode());
      }

      @Override
      public int hashCode() {
        Ask currentAsk = getAsk();
        int result = currentAsk != null ? currentAsk.hashCode() : 0;
        Answer.SearchResults currentAnswer = getAnswer();
        result = result * 31 + (currentAnswer != null ? currentAnswer.hashCode() : 0);
        FocusMode currentFocusMode = getFocusMode();
        return result * 31 + (currentFocusMode != null ? currentFocusMode.hashCode() : 0);
      }

      @Override
      public String toString() {
        return "WithSearch(ask=" + getAsk() + ", answer=" + getAnswer() + ", focusMode="
          + getFocusMode() + ")";
      }
    }
  }
}
