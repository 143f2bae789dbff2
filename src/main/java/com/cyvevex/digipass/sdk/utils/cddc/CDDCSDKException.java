/*
 * Carries the numeric error code of the CDDC SDK. The message holds nothing but the code, for
 * example "CDDC SDK error -5537", so the code is the part to test.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

/**
 * Thrown by the CDDC SDK with one of its negative error codes, e.g. -5537 for a missing or
 * malformed BehavioSec field.
 */
public class CDDCSDKException extends Exception {

    private final int errorCode;

    public CDDCSDKException(int errorCode) {
        super("CDDC SDK error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
