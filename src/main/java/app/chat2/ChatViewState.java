/*
 * Holds one immutable snapshot of the chat screen: the update that produced it, the event and
 * agent lists, the assigned agent, four flags and an optional reason the chat ended. The chatEnded
 * flag is not passed in; it is derived from chatEndedReason being non-null, so it cannot disagree
 * with the reason. New states come from copy$default, which keeps chosen fields from an existing
 * state by bit mask, or from the mask constructor, which fills chosen fields with defaults. EMPTY,
 * reached through Companion.getDefault, is the shared starting point, and ChatEndedReason nests
 * the variants for why a chat ended.
 */
package app.chat2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.BeaconAgent;

import java.util.List;

import kotlin.collections.CollectionsKt;

import app.chat3.AuthorUi;
import app.chat3.ChatEventUi;



public final class ChatViewState {

	public static final Factory Companion = new Factory();

	/**
	 * Mask 510 is 2+4+8+16+32+64+128+256, every bit except 1. All fields but the update take
	 * defaults: events and agents from CollectionsKt.emptyList(), assignedAgent and chatEndedReason null,
	 * every flag false. Bit 1 is never read there, so INITIAL has to be passed explicitly. The
	 * trailing null fills the unread marker.
	 */
	public static final ChatViewState EMPTY = new ChatViewState(ChatViewStateUpdate.INITIAL, null, null, null, false, false, false, false, null, 510, null);

	public final ChatViewStateUpdate chatViewStateUpdate;

	public final List<ChatEventUi> events;

	public final List<BeaconAgent> agents;

	public final AuthorUi assignedAgent;

	public final boolean enableAttachments;

	public final boolean isCreatingChat;

	public final boolean emailRequired;

	public final boolean isRatingChat;

	public final ChatEndedReason chatEndedReason;

	public final boolean chatEnded;

	public ChatViewState(ChatViewStateUpdate chatViewStateUpdate, List<? extends ChatEventUi> events, List<BeaconAgent> agents, AuthorUi assignedAgent, boolean enableAttachments, boolean isCreatingChat, boolean emailRequired, boolean isRatingChat, ChatEndedReason chatEndedReason) {
		super();
		this.chatViewStateUpdate = chatViewStateUpdate;
		// The cast only narrows the generic type at compile time; the list object is stored as
		// passed, with no copy and no runtime check.
		this.events = (List<ChatEventUi>) events;
		this.agents = agents;
		this.assignedAgent = assignedAgent;
		this.enableAttachments = enableAttachments;
		this.isCreatingChat = isCreatingChat;
		this.emailRequired = emailRequired;
		this.isRatingChat = isRatingChat;
		this.chatEndedReason = chatEndedReason;
		// A state with any reason reports ended, and one with a null reason reports not ended.
		// equals, hashCode and toString leave this flag out because the reason already decides it.
		this.chatEnded = chatEndedReason != null;
	}

	public final ChatViewStateUpdate getChatViewStateUpdate() {
		return this.chatViewStateUpdate;
	}

	public final List<ChatEventUi> getEvents() {
		return this.events;
	}

	public final List<BeaconAgent> getAgents() {
		return this.agents;
	}

	public final AuthorUi getAssignedAgent() {
		return this.assignedAgent;
	}

	public final boolean isEnableAttachments() {
		return this.enableAttachments;
	}

	public final boolean isCreatingChat() {
		return this.isCreatingChat;
	}

	public final boolean isEmailRequired() {
		return this.emailRequired;
	}

	public final boolean isRatingChat() {
		return this.isRatingChat;
	}

	public final ChatEndedReason getChatEndedReason() {
		return this.chatEndedReason;
	}

	public final boolean isChatEnded() {
		return this.chatEnded;
	}

	// Each bit set in mask takes that argument from the given state instead of the passed value.
	public static ChatViewState copy$default(ChatViewState state, ChatViewStateUpdate chatViewStateUpdate, List events, List agents, AuthorUi assignedAgent, boolean enableAttachments, boolean isCreatingChat, boolean emailRequired, boolean isRatingChat, ChatEndedReason chatEndedReason, int mask, Object unused) {
		// Example: mask 508 (4+8+16+32+64+128+256) keeps agents, assignedAgent, the four flags and
		// the reason from state, so only the passed update and events change. Mask 0 uses every
		// passed argument and ignores state. The result goes through the nine-argument
		// constructor, so chatEnded is recomputed from whichever reason ends up chosen. The
		// trailing Object is never read.
		return new ChatViewState((mask & 1) != 0 ? state.chatViewStateUpdate : chatViewStateUpdate,
				(mask & 2) != 0 ? state.events : events,
				(mask & 4) != 0 ? state.agents : agents,
				(mask & 8) != 0 ? state.assignedAgent : assignedAgent,
				(mask & 16) != 0 ? state.enableAttachments : enableAttachments,
				(mask & 32) != 0 ? state.isCreatingChat : isCreatingChat,
				(mask & 64) != 0 ? state.emailRequired : emailRequired,
				(mask & 128) != 0 ? state.isRatingChat : isRatingChat,
				(mask & 256) != 0 ? state.chatEndedReason : chatEndedReason);
	}

	// Each bit set in mask replaces that argument with its default value.
	public ChatViewState(ChatViewStateUpdate chatViewStateUpdate, List events, List agents, AuthorUi assignedAgent, boolean enableAttachments, boolean isCreatingChat, boolean emailRequired, boolean isRatingChat, ChatEndedReason chatEndedReason, int mask, DefaultConstructorMarker marker) {
		// chatViewStateUpdate passes through as given whatever the mask, so a null here stays
		// null. The marker argument is never read.
		this(chatViewStateUpdate,
				(mask & 2) != 0 ? CollectionsKt.emptyList() : events,
				(mask & 4) != 0 ? CollectionsKt.emptyList() : agents,
				(mask & 8) != 0 ? null : assignedAgent,
				(mask & 16) != 0 ? false : enableAttachments,
				(mask & 32) != 0 ? false : isCreatingChat,
				(mask & 64) != 0 ? false : emailRequired,
				(mask & 128) != 0 ? false : isRatingChat,
				(mask & 256) != 0 ? null : chatEndedReason);
	}

	@Override
	public String toString() {
		return "ChatViewState(chatViewStateUpdate=" + this.chatViewStateUpdate + ", events=" + this.events + ", agents=" + this.agents + ", assignedAgent=" + this.assignedAgent + ", enableAttachments=" + this.enableAttachments + ", isCreatingChat=" + this.isCreatingChat + ", emailRequired=" + this.emailRequired + ", isRatingChat=" + this.isRatingChat + ", chatEndedReason=" + this.chatEndedReason + ")";
	}

	@Override
	public int hashCode() {
		ChatViewStateUpdate update = this.chatViewStateUpdate;
		// A 31-multiplier chain over the nine stored fields in declaration order, where null
		// references add 0. Equal states always hash alike, because equals checks exactly these
		// nine fields.
		int result = (update != null ? update.hashCode() : 0) * 31;
		List<ChatEventUi> eventList = this.events;
		result = (result + (eventList != null ? eventList.hashCode() : 0)) * 31;
		List<BeaconAgent> agentList = this.agents;
		result = (result + (agentList != null ? agentList.hashCode() : 0)) * 31;
		AuthorUi agent = this.assignedAgent;
		result = (result + (agent != null ? agent.hashCode() : 0)) * 31;
		int flag = this.enableAttachments ? 1 : 0;
		// Adds 1 for true and 0 for false; the same holds for the three flags that follow.
		result = (result + (flag != 0 ? 1 : flag)) * 31;
		flag = this.isCreatingChat ? 1 : 0;
		result = (result + (flag != 0 ? 1 : flag)) * 31;
		flag = this.emailRequired ? 1 : 0;
		result = (result + (flag != 0 ? 1 : flag)) * 31;
		flag = this.isRatingChat ? 1 : 0;
		result = (result + (flag != 0 ? 1 : flag)) * 31;
		ChatEndedReason reason = this.chatEndedReason;
		return result + (reason != null ? reason.hashCode() : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (!(o instanceof ChatViewState)) {
				return false;
			}

			ChatViewState other = (ChatViewState)o;
			// Lists compare by List.equals, so the same events in another order make the states
			// unequal. Each object field compares null-safely through Intrinsics.areEqual.
			if (!Intrinsics.areEqual(this.chatViewStateUpdate, other.chatViewStateUpdate)
					|| !Intrinsics.areEqual(this.events, other.events)
					|| !Intrinsics.areEqual(this.agents, other.agents)
					|| !Intrinsics.areEqual(this.assignedAgent, other.assignedAgent)
					|| this.enableAttachments != other.enableAttachments
					|| this.isCreatingChat != other.isCreatingChat
					|| this.emailRequired != other.emailRequired
					|| this.isRatingChat != other.isRatingChat
					|| !Intrinsics.areEqual(this.chatEndedReason, other.chatEndedReason)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each variant gives a reason the chat ended; a null reason in ChatViewState means the chat
	 * has not ended.
	 */
	public abstract static class ChatEndedReason {

		public ChatEndedReason() {
		}

		public static final class UserClosedChatNotInProgress extends ChatViewState.ChatEndedReason {

			public final boolean fromBack;

			public final boolean getFromBack() {
				return this.fromBack;
			}

			public UserClosedChatNotInProgress(boolean fromBack) {
				super();
				this.fromBack = fromBack;
			}

			@Override
			public String toString() {
				return "UserClosedChatNotInProgress(fromBack=" + this.fromBack + ")";
			}

			@Override
			public int hashCode() {
				// Hashes to 1 for true and 0 for false, matching equals, which compares only
				// fromBack.
				int flag = this.fromBack ? 1 : 0;
				int hash = flag;
				if (flag != 0) {
					hash = 1;
				}

				return hash;
			}

			@Override
			public boolean equals(Object o) {
				if (this != o) {
					if (!(o instanceof UserClosedChatNotInProgress) || this.fromBack != ((UserClosedChatNotInProgress) o).fromBack) {
						return false;
					}
				}

				return true;
			}
		}

		/**
		 * The chat ended on an error that can't be recovered from.
		 */
		public static final class UnrecoverableError extends ChatViewState.ChatEndedReason {

			/**
			 * Equality of this reason falls to the equals of the Throwable, which Throwable itself
			 * does not override. Unless the exception class overrides it, only the very same
			 * exception object gives an equal reason.
			 */
			public final Throwable exception;

			public Throwable getException() {
				return this.exception;
			}

			public UnrecoverableError(Throwable exception) {
				super();
				this.exception = exception;
			}

			@Override
			public String toString() {
				return "UnrecoverableError(exception=" + this.getException() + ")";
			}

			@Override
			public int hashCode() {
				Throwable error = this.getException();
				return error != null ? error.hashCode() : 0;
			}

			@Override
			public boolean equals(Object o) {
				if (this != o) {
					if (!(o instanceof UnrecoverableError)) {
						return false;
					}
					UnrecoverableError other = (UnrecoverableError)o;
					if (!Intrinsics.areEqual(this.getException(), other.getException())) {
						return false;
					}
				}

				return true;
			}
		}

		public static final class Unknown extends ChatViewState.ChatEndedReason {

			/**
			 * Unknown and Closed keep Object's equals, so a reason matches only when it is the
			 * shared instance. A fresh new Closed() is unequal to Closed.instance.
			 */
			public static final Unknown instance = new Unknown();

			public Unknown() {
				super();
			}
		}

		public static final class Closed extends ChatViewState.ChatEndedReason {

			public static final Closed instance = new Closed();

			public Closed() {
				super();
			}
		}

		public static final class Default extends ChatViewState.ChatEndedReason {

			public final boolean showEmailTranscriptMessage;

			public final boolean showViewConversationButton;

			public final boolean getShowEmailTranscriptMessage() {
				return this.showEmailTranscriptMessage;
			}

			public final boolean getShowViewConversationButton() {
				return this.showViewConversationButton;
			}

			public Default(boolean showEmailTranscriptMessage, boolean showViewConversationButton) {
				super();
				this.showEmailTranscriptMessage = showEmailTranscriptMessage;
				this.showViewConversationButton = showViewConversationButton;
			}

			@Override
			public String toString() {
				return "Default(showEmailTranscriptMessage=" + this.showEmailTranscriptMessage + ", showViewConversationButton=" + this.showViewConversationButton + ")";
			}

			@Override
			public int hashCode() {
				int emailFlag = this.showEmailTranscriptMessage ? 1 : 0;
				int hash = emailFlag;
				if (emailFlag != 0) {
					hash = 1;
				}

				// The hash is email*31 + button. Example: (true,false) gives 31, (false,true)
				// gives 1, (true,true) gives 32 and (false,false) gives 0, so no two flag pairs
				// collide.
				hash *= 31;
				int buttonFlag = this.showViewConversationButton ? 1 : 0;
				int buttonHash = buttonFlag;
				if (buttonFlag != 0) {
					buttonHash = 1;
				}

				return hash + buttonHash;
			}

			@Override
			public boolean equals(Object o) {
				if (this != o) {
					if (!(o instanceof Default)) {
						return false;
					}

					Default other = (Default)o;
					// Equal only when both flags match.
					if (this.showEmailTranscriptMessage != other.showEmailTranscriptMessage || this.showViewConversationButton != other.showViewConversationButton) {
						return false;
					}
				}

				return true;
			}
		}
	}

	public static final class Factory {

		/**
		 * Returns the same shared EMPTY object on every call. Its fields are final and its lists
		 * come from CollectionsKt.emptyList, so the shared state is never altered through them.
		 */
		public final ChatViewState getDefault() {
			return ChatViewState.EMPTY;
		}

		public Factory() {
		}
	}
}
