/*
 * Plain data holder: every field is public and mutable, nothing checks the hex strings, and fields
 * stay 0, false or null until a caller sets them.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

/**
 * A secure-channel message: header (protocol version, message type, protection type), serial
 * number, nonce, body and authentication tag, all hex strings but the header fields.
 */
public class UtilitiesSDKSecureChannelMessage {

	public byte protocolVersion;
	public byte messageType;
	public byte protectionType;
	public boolean encrypted;
	public String serialNumber;
	public String nonce;
	public String body;
	public String authenticationTag;
	public String rawData;
}
