/*
 * Turns push data maps into typed chat notifications. Each data case (agent reply, chat ended,
 * chat inactivity) has a static factory whose parse reads fixed keys from the map and passes them
 * to the constructor, which then rejects nulls in the required fields. BeaconNotificationParser
 * picks which factory runs from the action value and falls back to the field-less unknown
 * singleton. The data cases compare and hash by every field, so two notifications parsed from
 * identical maps are equal.
 */
package app.notification;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.domain.model.BeaconNotification;

import java.util.Map;

public abstract class BeaconChatNotification implements BeaconNotification {

    public BeaconChatNotification() {
    }

    /**
     * Agent reply with seven string fields; action, chatId, eventId and body are required, while
     * title, agentName and agentPhotoUrl may be null when the map lacks them.
     */
    public static final class ChatReplyNotification extends BeaconChatNotification {

        public final String action;
        public final String chatId;
        public final String eventId;
        public final String title;
        public final String body;
        public final String agentName;
        public final String agentPhotoUrl;

        /**
         * One stateless factory per class; callers reach parse through this field instead of
         * building their own.
         */
        public static final ChatReplyFactory factory = new ChatReplyFactory();

        public ChatReplyNotification(
            String action,
            String chatId,
            String eventId,
            String title,
            String body,
            String agentName,
            String agentPhotoUrl
        ) {
            super();
            // Each required field throws here if null; title, agentName and agentPhotoUrl are not
            // checked and may stay null.
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(chatId, "chatId");
            Intrinsics.checkNotNullParameter(eventId, "eventId");
            Intrinsics.checkNotNullParameter(body, "body");
            this.action = action;
            this.chatId = chatId;
            this.eventId = eventId;
            this.title = title;
            this.body = body;
            this.agentName = agentName;
            this.agentPhotoUrl = agentPhotoUrl;
        }

        public final String getAgentName() {
            return agentName;
        }

        public final String getAgentPhotoUrl() {
            return agentPhotoUrl;
        }

        public final String getBody() {
            return body;
        }

        public final String getChatId() {
            return chatId;
        }

        public final String getEventId() {
            return eventId;
        }

        public final String getTitle() {
            return title;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ChatReplyNotification)) {
                return false;
            }
            ChatReplyNotification replyNotification = (ChatReplyNotification) other;
            // Null-tolerant comparison of all seven fields, needed because the optional fields may
            // be null on either side.
            return Intrinsics.areEqual(action, replyNotification.action)
                && Intrinsics.areEqual(chatId, replyNotification.chatId)
                && Intrinsics.areEqual(eventId, replyNotification.eventId)
                && Intrinsics.areEqual(title, replyNotification.title)
                && Intrinsics.areEqual(body, replyNotification.body)
                && Intrinsics.areEqual(agentName, replyNotification.agentName)
                && Intrinsics.areEqual(agentPhotoUrl, replyNotification.agentPhotoUrl);
        }

        @Override
        public int hashCode() {
            String actionValue = action;
            // Folds all seven fields in declaration order with the usual multiply-by-31 step, a
            // null field adding 0. For example, if action hashed to 1 and chatId to 2, result
            // becomes 1*31+2 = 33 at the next line before eventId is folded in. Int overflow wraps
            // around, as Java defines, and the hash stays consistent with equals.
            int result = actionValue != null ? actionValue.hashCode() : 0;
            String chatIdValue = chatId;
            result = (result * 31) + (chatIdValue != null ? chatIdValue.hashCode() : 0);
            String eventIdValue = eventId;
            result = (result * 31) + (eventIdValue != null ? eventIdValue.hashCode() : 0);
            String titleValue = title;
            result = (result * 31) + (titleValue != null ? titleValue.hashCode() : 0);
            String bodyValue = body;
            result = (result * 31) + (bodyValue != null ? bodyValue.hashCode() : 0);
            String agentNameValue = agentName;
            result = (result * 31) + (agentNameValue != null ? agentNameValue.hashCode() : 0);
            String photoValue = agentPhotoUrl;
            return (result * 31) + (photoValue != null ? photoValue.hashCode() : 0);
        }

        @Override
        public String toString() {
            // String concatenation prints null optional fields as the text "null".
            return "BeaconChatReplyNotification(action=" + action + ", chatId=" + chatId + ", eventId=" + eventId + ", title=" + title + ", body=" + body + ", agentName=" + agentName + ", agentPhotoUrl=" + agentPhotoUrl + ")";
        }

        public static final class ChatReplyFactory {

            public ChatReplyFactory() {
            }

            /**
             * Required keys use getValue, which throws NoSuchElementException when twi_action,
             * chatId, eventId or twi_body is absent. Optional keys use get, which yields null for
             * a missing twi_title, agentDisplayName or agentPhotoUrl. A required key that is
             * present but mapped to null passes getValue and then fails the constructor's null
             * check.
             */
            public final ChatReplyNotification parse(Map<String, String> data) {
                Intrinsics.checkNotNullParameter(data, "data");
                return new ChatReplyNotification(
                    MapsKt.getValue(data, "twi_action"),
                    MapsKt.getValue(data, "chatId"),
                    MapsKt.getValue(data, "eventId"),
                    data.get("twi_title"),
                    MapsKt.getValue(data, "twi_body"),
                    data.get("agentDisplayName"),
                    data.get("agentPhotoUrl")
                );
            }
        }
    }

    /**
     * Chat-ended notice with only action, chatId and body, all three required.
     */
    public static final class ChatEndedNotification extends BeaconChatNotification {

        public final String action;
        public final String chatId;
        public final String body;

        public static final ChatEndedFactory factory = new ChatEndedFactory();

        public ChatEndedNotification(
            String action,
            String chatId,
            String body
        ) {
            super();
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(chatId, "chatId");
            Intrinsics.checkNotNullParameter(body, "body");
            this.action = action;
            this.chatId = chatId;
            this.body = body;
        }

        public final String getBody() {
            return body;
        }

        public final String getChatId() {
            return chatId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ChatEndedNotification)) {
                return false;
            }
            ChatEndedNotification endedNotification = (ChatEndedNotification) other;
            // Equality and hash cover the same three fields, in the order the constructor takes
            // them.
            return Intrinsics.areEqual(action, endedNotification.action)
                && Intrinsics.areEqual(chatId, endedNotification.chatId)
                && Intrinsics.areEqual(body, endedNotification.body);
        }

        @Override
        public int hashCode() {
            String actionValue = action;
            int result = actionValue != null ? actionValue.hashCode() : 0;
            String chatIdValue = chatId;
            result = (result * 31) + (chatIdValue != null ? chatIdValue.hashCode() : 0);
            String bodyValue = body;
            return (result * 31) + (bodyValue != null ? bodyValue.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "BeaconChatEndedNotification(action=" + action + ", chatId=" + chatId + ", body=" + body + ")";
        }

        public static final class ChatEndedFactory {
            public ChatEndedFactory() {
            }

            /**
             * Reads all three keys with getValue, so the map must contain twi_action, chatId and
             * twi_body. Any other entries, such as eventId or twi_title, are ignored.
             */
            public final ChatEndedNotification parse(Map<String, String> data) {
                Intrinsics.checkNotNullParameter(data, "data");
                return new ChatEndedNotification(
                    MapsKt.getValue(data, "twi_action"),
                    MapsKt.getValue(data, "chatId"),
                    MapsKt.getValue(data, "twi_body")
                );
            }
        }
    }

    /**
     * Same fields and key rules as ChatEndedNotification. Because equals checks for this exact
     * class, an inactivity notice never equals an ended one that carries identical values.
     */
    public static final class ChatInactivityNotification extends BeaconChatNotification {

        public final String action;
        public final String chatId;
        public final String body;

        public static final ChatInactivityFactory factory = new ChatInactivityFactory();

        public ChatInactivityNotification(
            String action,
            String chatId,
            String body
        ) {
            super();
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(chatId, "chatId");
            Intrinsics.checkNotNullParameter(body, "body");
            this.action = action;
            this.chatId = chatId;
            this.body = body;
        }

        public final String getBody() {
            return body;
        }

        public final String getChatId() {
            return chatId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ChatInactivityNotification)) {
                return false;
            }
            ChatInactivityNotification inactivityNotification = (ChatInactivityNotification) other;
            return Intrinsics.areEqual(action, inactivityNotification.action)
                && Intrinsics.areEqual(chatId, inactivityNotification.chatId)
                && Intrinsics.areEqual(body, inactivityNotification.body);
        }

        @Override
        public int hashCode() {
            String actionValue = action;
            int result = actionValue != null ? actionValue.hashCode() : 0;
            String chatIdValue = chatId;
            result = (result * 31) + (chatIdValue != null ? chatIdValue.hashCode() : 0);
            String bodyValue = body;
            return (result * 31) + (bodyValue != null ? bodyValue.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "BeaconChatInactivityNotification(action=" + action + ", chatId=" + chatId + ", body=" + body + ")";
        }

        public static final class ChatInactivityFactory {
            public ChatInactivityFactory() {
            }

            /**
             * Needs the same three keys as the ended factory. A missing key throws
             * NoSuchElementException; it does not fall back to the unknown notification.
             */
            public final ChatInactivityNotification parse(Map<String, String> data) {
                Intrinsics.checkNotNullParameter(data, "data");
                return new ChatInactivityNotification(
                    MapsKt.getValue(data, "twi_action"),
                    MapsKt.getValue(data, "chatId"),
                    MapsKt.getValue(data, "twi_body")
                );
            }
        }
    }

    /**
     * Fallback for a missing or unrecognised action. It has no fields and keeps identity equality,
     * so callers can compare it against INSTANCE.
     */
    public static final class UnknownChatNotification extends BeaconChatNotification {
        public static final UnknownChatNotification INSTANCE = new UnknownChatNotification();

        public UnknownChatNotification() {
            super();
        }
    }
}
