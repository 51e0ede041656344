package com.brineto.gossip.helper;

import android.app.NotificationManager;
import android.content.Context;

import com.brineto.gossip.utils.App;

/**
 * Access to the system notification service. Notification ids are the push types.
 */
public class NotificationHelper {

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
