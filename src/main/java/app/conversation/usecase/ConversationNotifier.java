/*
 * Passes a conversation id to ConversationNotificationDisplayer.display, skipping ids that are
 * empty or only whitespace; a null id fails the parameter check before that.
 */
package app.conversation.usecase;

import app.notification.ConversationNotificationDisplayer;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ConversationNotifier {
    public final ConversationNotificationDisplayer displayer;

    public ConversationNotifier(ConversationNotificationDisplayer conversationNotificationDisplayer) {
        Intrinsics.checkNotNullParameter(conversationNotificationDisplayer, "conversationNotificationDisplayer");
        this.displayer = conversationNotificationDisplayer;
    }

    public final void notifyConversation(String conversationId) {
        Intrinsics.checkNotNullParameter(conversationId, "conversationId");
        // Blank ids (StringsKt.isBlank) are dropped. The displayer only sees the other ids.
        String str = !StringsKt.isBlank(conversationId) ? conversationId : null;
        if (str != null) {
            // For example "42" reaches display, while "" and "  " return without a call.
            displayer.display(str);
        }
    }
}
