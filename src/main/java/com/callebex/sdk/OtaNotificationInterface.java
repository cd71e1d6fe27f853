package com.callebex.sdk;

import android.app.Notification;

/**
 * Implemented by an app that gives its own notification for the service while it runs in the foreground.
 */
public interface OtaNotificationInterface {
    Notification getNotification();
}
