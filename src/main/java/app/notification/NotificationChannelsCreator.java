/*
 * Makes sure two notification channels, one for chat and one general, exist before notifications
 * are posted. Channel ids and names come from the localized string source. Each id is looked up
 * among the manager's existing channels, and a channel is created only when its id is absent, so
 * repeated calls add nothing.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.attachment.LocalizedStrings;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class NotificationChannelsCreator implements ConversationRequest {

    public final NotificationManager notificationManager;
    public final LocalizedStrings stringResolver;

    public NotificationChannelsCreator(
        NotificationManager notificationManager,
        LocalizedStrings stringResolver
    ) {
        Intrinsics.checkNotNullParameter(notificationManager, "notificationManager");
        Intrinsics.checkNotNullParameter(stringResolver, "stringResolver");
        this.notificationManager = notificationManager;
        this.stringResolver = stringResolver;
    }

    @Override
    public void createChannels() {
        // The chat channel is checked first, then the general one. The checks are independent, so
        // an existing chat channel does not stop the general one from being created.
        createChannelIfMissing(stringResolver.getChatNotificationChannelId(), stringResolver.getChatChannelName());
        createChannelIfMissing(stringResolver.getNotificationChannelId(), stringResolver.getNotificationChannelName());
    }

    public final void createChannelIfMissing(String channelId, String channelName) {
        List<NotificationChannel> existingChannels = notificationManager.getNotificationChannels();
        Intrinsics.checkNotNullExpressionValue(existingChannels, "notificationManager.notificationChannels");
        boolean hasChannel = false;
        for (NotificationChannel channel : existingChannels) {
            // Matches by id only, and a null entry counts as having a null id. A channel that
            // already exists under this id is left as it is, even if channelName now differs.
            if (Intrinsics.areEqual(channel != null ? channel.getId() : null, channelId)) {
                hasChannel = true;
                break;
            }
        }
        if (hasChannel) {
            return;
        }
        // 3 is NotificationManager.IMPORTANCE_DEFAULT
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, 3));
    }
}
