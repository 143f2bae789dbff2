/*
 * Turns message text into a SecureChannelMessage through the utilities parser, mapping the
 * parser's return codes onto the engine's own.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;

/**
 * Parses a secure channel message with the utilities parser and translates its codes.
 */
public final class SecureChannelParser {

    private SecureChannelParser() {
    }

    public static SecureChannelParseResponse parse(final String message) {
        final UtilitiesSDKSecureChannelParseResponse parsed = UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(message);
        // Only three parser codes have their own mapping: 0 wraps the parsed message, -4213
        // becomes MESSAGE_NULL and -4299 becomes INTERNAL_ERROR. Every other code, known or not,
        // becomes MESSAGE_INVALID, and the parser's cause is kept.
        switch (parsed.getReturnCode()) {
            case 0:
                return new SecureChannelParseResponse(ReturnCodes.SUCCESS, new SecureChannelMessage(parsed.getMessage()));
            case -4213:
                return new SecureChannelParseResponse(ReturnCodes.MESSAGE_NULL, parsed.getCause());
            case -4299:
                return new SecureChannelParseResponse(ReturnCodes.INTERNAL_ERROR, parsed.getCause());
            default:
                return new SecureChannelParseResponse(ReturnCodes.MESSAGE_INVALID, parsed.getCause());
        }
    }
}
