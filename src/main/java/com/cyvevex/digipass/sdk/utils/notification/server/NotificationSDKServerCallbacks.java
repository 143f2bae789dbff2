/*
 * Receives the outcome of each asynchronous send from NotificationSender. NotificationSender posts
 * these calls to the instance's executor, or runs them on the calling thread when the executor
 * rejects the task.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

/**
 * Tells the outcome of each send, on a thread of the instance's pool. Both calls carry the
 * notification's tracking identifier and the notification identifier it was sent to.
 */
public interface NotificationSDKServerCallbacks {

    void onSendNotificationSuccess(int trackingIdentifier, String vascoNotificationIdentifier);

    void onSendNotificationError(int trackingIdentifier, String vascoNotificationIdentifier,
            NotificationSDKServerException exception);
}
