/*
 * Wraps the platform notification manager to post, cancel and look up notifications by integer id.
 * Posting first checks that notifications are enabled, then asks the injected channel creator to
 * make sure channels exist, and only then calls notify, so the channels exist before the
 * notification that uses them. Lookup scans the notifications currently shown.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationPoster {

    public final NotificationManager notificationManager;
    public final ConversationRequest channelsCreator;

    public NotificationPoster(
        NotificationManager notificationManager,
        ConversationRequest notificationChannelsCreator
    ) {
        Intrinsics.checkNotNullParameter(notificationManager, "notificationManager");
        Intrinsics.checkNotNullParameter(notificationChannelsCreator, "notificationChannelsCreator");
        this.notificationManager = notificationManager;
        this.channelsCreator = notificationChannelsCreator;
    }

    /**
     * Cancels by id with no tag, which matches notifications posted through postNotification,
     * since that also uses no tag.
     */
    public final void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    public final void postNotification(int notificationId, Notification notification) {
        Intrinsics.checkNotNullParameter(notification, "notification");
        // When notifications are disabled, the call returns without doing anything: nothing is
        // posted and no channels are created. Channels are checked again on every post, which with
        // NotificationChannelsCreator means one read of the channel list per call.
        if (notificationsEnabled()) {
            channelsCreator.createChannels();
            notificationManager.notify(notificationId, notification);
        }
    }

    public final boolean notificationsEnabled() {
        // The enabled state can only be queried from API 24 on
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        return notificationManager.areNotificationsEnabled();
    }

    public final Notification getActiveNotification(int notificationId) {
        // Active notifications can only be read from API 23 on
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            Intrinsics.checkNotNullExpressionValue(activeNotifications, "notificationManager.activeNotifications");
            int length = activeNotifications.length;
            int index = 0;
            StatusBarNotification match = null;
            // Returns the first active notification with a matching id, whatever its tag. Null
            // comes back both when nothing matches and below API 23, so callers cannot tell those
            // two cases apart.
            while (true) {
                if (index >= length) {
                    break;
                }
                StatusBarNotification candidate = activeNotifications[index];
                Intrinsics.checkNotNullExpressionValue(candidate, "it");
                if (candidate.getId() == notificationId) {
                    match = candidate;
                    break;
                }
                index++;
            }
            if (match != null) {
                return match.getNotification();
            }
        }
        return null;
    }
}
