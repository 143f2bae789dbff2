/*
 * Presents the utilities secure channel message as the SDK's own model type, either empty or
 * filled from an existing utilities message, so that SDK callers get this type back.
 */
package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * A secure channel message: the utilities message under the SDK's name. Header (protocol
 * version, message type, protection type), serial number, nonce, body and authentication tag;
 * the hex fields are uppercase as parsed.
 */
public class SecureChannelMessage extends UtilitiesSDKSecureChannelMessage {

    public SecureChannelMessage() {
    }

    /**
     * Copies the fields of a utilities message.
     */
    public SecureChannelMessage(UtilitiesSDKSecureChannelMessage message) {
        // Fields are assigned one by one, so the new message refers to the same objects as the
        // source rather than to copies of them.
        protocolVersion = message.protocolVersion;
        messageType = message.messageType;
        protectionType = message.protectionType;
        encrypted = message.encrypted;
        serialNumber = message.serialNumber;
        nonce = message.nonce;
        body = message.body;
        authenticationTag = message.authenticationTag;
        rawData = message.rawData;
    }
}
