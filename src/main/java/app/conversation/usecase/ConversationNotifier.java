package app.conversation.usecase;

import app.notification.ConversationNotificationDisplayer;

import cc.Intrinsics;

import te.t_2;

public final class ConversationNotifier {
    public final ConversationNotificationDisplayer displayer;

    public ConversationNotifier(ConversationNotificationDisplayer conversationNotificationDisplayer) {
        Intrinsics.e(conversationNotificationDisplayer, "conversationNotificationDisplayer");
        this.displayer = conversationNotificationDisplayer;
    }

    public final void notifyConversation(String conversationId) {
        Intrinsics.e(conversationId, "conversationId");
        // Ids for which t_2.w is true are dropped. The displayer only sees the other ids.
        String str = !t_2.w(conversationId) ? conversationId : null;
        if (str != null) {
            displayer.display(str);
        }
    }
}
