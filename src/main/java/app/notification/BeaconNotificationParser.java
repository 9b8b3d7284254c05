/*
 * Routes a push data map to a notification factory by its twi_action value. It returns the shared
 * unknown instance when the key is absent or holds any value other than the three chat actions.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class BeaconNotificationParser {
    public final BeaconChatNotification parse(Map<String, String> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        String action = data.get("twi_action");
        if (action != null) {
            // String switch: the hash code selects a case and equals confirms the exact text, so a
            // different string whose hash collides breaks out to the fallback. A matched factory
            // can still throw if its other required keys are missing.
            switch (action.hashCode()) {
                case -1404909440:
                    if (action.equals("BEACON_CHAT_INACTIVITY")) {
                        return BeaconChatNotification.ChatInactivityNotification.factory.parse(data);
                    }
                    break;
                case -1115135538:
                    if (action.equals("BEACON_CHAT_ENDED")) {
                        return BeaconChatNotification.ChatEndedNotification.factory.parse(data);
                    }
                    break;
                case 1946001700:
                    if (action.equals("BEACON_CHAT_AGENT_REPLY")) {
                        return BeaconChatNotification.ChatReplyNotification.factory.parse(data);
                    }
                    break;
            }
        }
        return BeaconChatNotification.UnknownChatNotification.INSTANCE;
    }
}
