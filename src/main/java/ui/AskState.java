/*
 * Three immutable states, each with value equality over all its fields, a matching hashCode and a
 * toString. AnswersOnly holds only article suggestions, AskOnly holds three flags and an agent
 * list, and AskAnswers holds suggestions, agents, two flags and a focus mode. AskOnly and
 * AskAnswers each build changed instances through copy, and through copyWithDefaults, where a
 * bitmask picks which fields keep the given instance's values and which take the arguments.
 */
package ui;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.ArticleUI;
import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import com.melvinia.beacon.model.FocusMode;

import java.util.List;

/**
 * Represents the AskState the user can be in.
 */
public abstract class AskState {

  public AskState() {}

  public static final class AnswersOnly extends AskState {

    public final List<ArticleUI> suggestions;

    public AnswersOnly(List<? extends ArticleUI> suggestions) {
      // A null list fails here with the parameter name, so suggestions is never null once
      // constructed.
      Intrinsics.checkNotNullParameter(suggestions, "suggestions");
      // The caller's list object itself is stored, so later changes the caller makes to that list
      // show through this state.
      this.suggestions = (List<ArticleUI>) suggestions;
    }

    public final List<ArticleUI> getSuggestions() {
      return this.suggestions;
    }

    public boolean equals(Object o) {
      // Same object returns true at once; otherwise only another AnswersOnly with an equal list
      // matches, and null fails the instanceof test.
      if (this != o) {
        if (o instanceof AnswersOnly) {
          AnswersOnly answersOnly = (AnswersOnly) o;
          if (Intrinsics.areEqual(this.suggestions, answersOnly.suggestions)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      List suggestionList = this.suggestions;
      // The hash is just the list's hash, so two states with equal lists hash alike, as equals
      // requires.
      return suggestionList != null ? suggestionList.hashCode() : 0;
    }

    public String toString() {
      return "AnswersOnly(suggestions=" + this.suggestions + ")";
    }
  }

  public static final class AskOnly extends AskState {

    public final boolean showPreviousMessages;
    public final boolean chatAgentsAvailable;
    public final boolean chatEnabled;
    public final List<BeaconAgent> agents;

    /**
     * Only agents is checked for null; the booleans need no check.
     */
    public AskOnly(
        boolean showPreviousMessages, boolean chatAgentsAvailable, boolean chatEnabled, List<BeaconAgent> agents) {
      Intrinsics.checkNotNullParameter(agents, "agents");
      this.showPreviousMessages = showPreviousMessages;
      this.chatAgentsAvailable = chatAgentsAvailable;
      this.chatEnabled = chatEnabled;
      this.agents = agents;
    }

    public final boolean isShowPreviousMessages() {
      return this.showPreviousMessages;
    }

    public final boolean isChatAgentsAvailable() {
      return this.chatAgentsAvailable;
    }

    public final boolean isChatEnabled() {
      return this.chatEnabled;
    }

    public final List<BeaconAgent> getAgents() {
      return this.agents;
    }

    // Each set bit of the mask takes the value from the given state instead of the argument
    public static AskOnly copyWithDefaults(
        AskOnly ask, boolean showPreviousMessages, boolean chatUnassigned, boolean chatEnabled, List agents,
        int mask, Object object) {
      // Bits 1, 2, 4 and 8 keep showPreviousMessages, chatAgentsAvailable, chatEnabled and agents
      // from ask. For example, mask 5 keeps the first and third from ask and takes the other two
      // from the arguments.
      if ((mask & 1) != 0) {
        showPreviousMessages = ask.showPreviousMessages;
      }
      if ((mask & 2) != 0) {
        chatUnassigned = ask.chatAgentsAvailable;
      }
      if ((mask & 4) != 0) {
        chatEnabled = ask.chatEnabled;
      }
      if ((mask & 8) != 0) {
        agents = ask.agents;
      }

      // Goes through copy, which checks agents again, so a null agents argument works only when
      // bit 8 replaces it.
      return ask.copy(showPreviousMessages, chatUnassigned, chatEnabled, agents);
    }

    public final AskOnly copy(boolean showPreviousMessages, boolean chatUnassigned, boolean chatEnabled, List<BeaconAgent> agents) {
      Intrinsics.checkNotNullParameter(agents, "agents");
      return new AskOnly(showPreviousMessages, chatUnassigned, chatEnabled, agents);
    }
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof AskOnly) {
          AskOnly ask = (AskOnly) object;
          // The three booleans are compared before the list.
          if ((this.showPreviousMessages == ask.showPreviousMessages && this.chatAgentsAvailable == ask.chatAgentsAvailable
              && this.chatEnabled == ask.chatEnabled) && Intrinsics.areEqual(this.agents, ask.agents)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    public int hashCode() {
      int isShowPreviousMessages = this.showPreviousMessages ? 1 : 0;
      // Each field is folded in and the running result multiplied by 31. For true, false, true
      // with agents hash h: 1*31 = 31, (31+0)*31 = 961, (961+1)*31 = 29822, giving 29822 + h.
      int out = isShowPreviousMessages * 31;

      int isChatAgentsAvailable = (out + (this.chatAgentsAvailable ? 1 : 0)) * 31;
      out = (isChatAgentsAvailable + (this.chatEnabled ? 1 : 0)) * 31;
      List agentList = this.agents;
      return out + (agentList != null ? agentList.hashCode() : 0);
    }

    public String toString() {
      return "AskOnly(showPreviousMessages=" + this.showPreviousMessages
          + ", chatAgentsAvailable=" + this.chatAgentsAvailable
          + ", chatEnabled=" + this.chatEnabled
          + ", agents=" + this.agents + ")";
    }
  }

  public static final class AskAnswers extends AskState {

    public final List<ArticleUI> suggestions;
    public final List<BeaconAgent> agents;
    public final boolean showPreviousMessages;
    public final boolean chatAgentsAvailable;
    public final FocusMode focusMode;

    public AskAnswers(
        List<? extends ArticleUI> suggestions,
        List<BeaconAgent> agents,
        boolean showPreviousMessages,
        boolean chatAgentsAvailable,
        FocusMode focusMode) {
      Intrinsics.checkNotNullParameter(suggestions, "suggestions");
      Intrinsics.checkNotNullParameter(agents, "agents");
      Intrinsics.checkNotNullParameter(focusMode, "focusMode");

      this.suggestions = (List<ArticleUI>) suggestions;
      this.agents = agents;
      this.showPreviousMessages = showPreviousMessages;
      this.chatAgentsAvailable = chatAgentsAvailable;
      this.focusMode = focusMode;
    }

    public final List<ArticleUI> getSuggestions() {
      return this.suggestions;
    }

    public final List<BeaconAgent> getAgents() {
      return this.agents;
    }

    public final boolean isShowPreviousMessages() {
      return this.showPreviousMessages;
    }

    public final boolean isChatAgentsAvailable() {
      return this.chatAgentsAvailable;
    }

    public final FocusMode getFocusMode() {
      return this.focusMode;
    }

    // Each set bit of the mask takes the value from the given state instead of the argument
    public static AskAnswers copyWithDefaults(
        AskAnswers ask, List suggestions, List agents, boolean showPreviousMessages, boolean chatUnassigned, FocusMode focusMode,
        int mask, Object ignored
    ) {
      // Bits 1, 2, 4, 8 and 16 keep suggestions, agents, showPreviousMessages, chatAgentsAvailable
      // and focusMode from ask; mask 31 returns a new state equal to ask.
      if ((mask & 1) != 0) {
        suggestions = ask.suggestions;
      }

      if ((mask & 2) != 0) {
        agents = ask.agents;
      }

      if ((mask & 4) != 0) {
        showPreviousMessages = ask.showPreviousMessages;
      }

      if ((mask & 8) != 0) {
        chatUnassigned = ask.chatAgentsAvailable;
      }

      if ((mask & 16) != 0) {
        focusMode = ask.focusMode;
      }

      // copy checks the three references again, so any null argument must have its bit set.
      return ask.copy(suggestions, agents, showPreviousMessages, chatUnassigned, focusMode);
    }

    public final AskAnswers copy(
        List<? extends ArticleUI> suggestions,
        List<BeaconAgent> agents,
        boolean showPreviousMessages,
        boolean chatAgentsAvailable,
        FocusMode focusMode) {

      Intrinsics.checkNotNullParameter(suggestions, "suggestions");
      Intrinsics.checkNotNullParameter(agents, "agents");
      Intrinsics.checkNotNullParameter(focusMode, "focusMode");

      return new AskAnswers(suggestions, agents, showPreviousMessages, chatAgentsAvailable, focusMode);
    }

    @Override
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof AskAnswers) {
          AskAnswers askAnswers = (AskAnswers) object;
          // All five fields must match.
          if (Intrinsics.areEqual(this.suggestions, askAnswers.suggestions)
              && Intrinsics.areEqual(this.agents, askAnswers.agents)
              && this.showPreviousMessages == askAnswers.showPreviousMessages
              && this.chatAgentsAvailable == askAnswers.chatAgentsAvailable
              && Intrinsics.areEqual(this.focusMode, askAnswers.focusMode)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      List list = this.suggestions;
      int result = (list != null ? list.hashCode() : 0) * 31;
      list = this.agents;
      result = (result + (list != null ? list.hashCode() : 0)) * 31;
      int previousMessagesHash = this.showPreviousMessages ? 1 : 0;
      // Folds the two booleans as 1 or 0 with the same multiply-by-31 pattern, then adds the focus
      // mode hash last.
      result = ((result + previousMessagesHash) * 31 + (this.chatAgentsAvailable ? 1 : 0)) * 31;
      FocusMode mode = this.focusMode;
      return result + (mode != null ? mode.hashCode() : 0);
    }

    @Override
    public String toString() {
      return "AskAnswers(suggestions=" + this.suggestions + ", agents=" + this.agents + ", showPreviousMessages=" + this.showPreviousMessages + ", chatAgentsAvailable=" + this.chatAgentsAvailable + ", focusMode=" + this.focusMode + ")";
    }
  }
}
