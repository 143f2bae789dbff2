package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * A secure channel message: the utilities message under the SDK's name, with getters. Header
 * (protocol version, message type, protection type), serial number, nonce, body and
 * authentication tag; the hex fields are uppercase as parsed.
 */
public class SecureChannelMessage extends UtilitiesSDKSecureChannelMessage {

    public SecureChannelMessage() {
    }

    /**
     * Copies the fields of a utilities message.
     */
    public SecureChannelMessage(UtilitiesSDKSecureChannelMessage message) {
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

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public byte getMessageType() {
        return messageType;
    }

    public byte getProtectionType() {
        return protectionType;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNonce() {
        return nonce;
    }

    public String getBody() {
        return body;
    }

    public String getAuthenticationTag() {
        return authenticationTag;
    }

    public String getRawData() {
        return rawData;
    }
}
