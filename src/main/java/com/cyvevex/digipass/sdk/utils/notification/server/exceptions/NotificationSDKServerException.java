/*
 * Carries a numeric error code with either a message or a cause. The senders report a failed send
 * with it, either by throwing it or through the error callback.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.exceptions;

/**
 * Error of the notification server SDK. The error code tells what failed.
 */
public class NotificationSDKServerException extends Exception {

    private final int errorCode;

    public NotificationSDKServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public NotificationSDKServerException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
