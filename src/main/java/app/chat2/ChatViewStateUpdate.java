/*
 * Values held in ChatViewState.chatViewStateUpdate; the shared EMPTY state starts at INITIAL.
 */
package app.chat2;

public enum ChatViewStateUpdate {
	INITIAL,
	MESSAGE,
	CHAT_CREATION_UPDATE,
	AGENTS_LOADED,
	MISSING_EMAIL,
	ON_REMOTE,
	AWAITING_AGENT,
	AGENT_LEFT,
	AGENT_ASSIGNED,
	ENDED,
	RATE_CHAT;

	private ChatViewStateUpdate() {

	}
}
