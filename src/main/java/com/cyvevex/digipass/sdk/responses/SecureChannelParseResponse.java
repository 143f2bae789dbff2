/*
 * Holds a parsed SecureChannelMessage next to a return code, with no instance state. The error
 * form leaves the message null, so a caller checks the code before reading it.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * A response containing a parsed secure channel message.
 */
public class SecureChannelParseResponse extends GenericResponse {

    private final SecureChannelMessage message;

    public SecureChannelParseResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.message = null;
    }

    public SecureChannelParseResponse(int returnCode, SecureChannelMessage message) {
        super(returnCode);
        this.message = message;
    }

    public SecureChannelMessage getMessage() {
        return message;
    }
}
