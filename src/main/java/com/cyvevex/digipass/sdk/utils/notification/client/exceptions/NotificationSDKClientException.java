/*
 * Carries a numeric error code, with an optional cause, for failures of the notification client.
 * NotificationConfig raises it with -5450 when the app's meta-data cannot be read.
 */
package com.cyvevex.digipass.sdk.utils.notification.client.exceptions;

/**
 * Error of the notification client SDK. The error code tells what failed; the cause, when there
 * is one, is the exception that made it fail.
 */
public class NotificationSDKClientException extends Exception {

    private final int errorCode;

    public NotificationSDKClientException(int errorCode) {
        // A null cause leaves getCause() null.
        this(errorCode, null);
    }

    public NotificationSDKClientException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
