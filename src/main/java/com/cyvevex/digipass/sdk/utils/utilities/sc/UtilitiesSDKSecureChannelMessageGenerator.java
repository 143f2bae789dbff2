/*
 * Builds a secure channel message as one uppercase hexadecimal string by appending, in order, a
 * two-byte packed header, a base-40 serial prefix, a numeric serial suffix, the nonce, the body
 * and, for protection types 1 and 0x11, an authentication tag. Each append step validates its own
 * field and throws an exception carrying a negative code. The public entry point turns that code,
 * or -4299 for any other exception, into a response instead of throwing.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

public class UtilitiesSDKSecureChannelMessageGenerator {

	public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(UtilitiesSDKSecureChannelMessage secureChannelMessage) {
		try {
			if(secureChannelMessage == null) {
				throw new UtilitiesSDKException(-4213);
			}
			StringBuilder b = new StringBuilder();
			appendHeaderFields(secureChannelMessage, b);
			appendBody(secureChannelMessage, b);
			appendAuthenticationTag(secureChannelMessage, b);
			// Uppercasing here also normalizes any lowercase hex supplied in the nonce, body or
			// tag.
			return new UtilitiesSDKSecureChannelGenerateResponse(0, b.toString().toUpperCase());
		} catch (UtilitiesSDKException e) {
			return new UtilitiesSDKSecureChannelGenerateResponse(e.getReturnErrorCode());
		} catch (Exception e) {
			return new UtilitiesSDKSecureChannelGenerateResponse(-4299, e);
		}
	}

	private static void appendHeaderFields(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		appendHeader(message, b);
		appendSerialNumber(message, b);
		appendNonce(message, b);
	}
	
	private static void appendHeader(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		if(message.protocolVersion < 0 || message.protocolVersion > 0xf) {
			throw new UtilitiesSDKException(-4216);
		}
		if(message.messageType < 0 || message.messageType > 0x3f) {
			throw new UtilitiesSDKException(-4217);
		}
		if(message.protectionType < 0 || message.protectionType > 0x3f) {
			throw new UtilitiesSDKException(-4218);
		}
		// Packs 4+6+6 bits into 16: version 1, type 2 and protection 1 give 4096+128+1 = 4225 =
		// 0x1081, written as "1081".
		int header = (message.protocolVersion << 12) + (message.messageType << 6) + (message.protectionType);
		byte[] headerBytes = new byte[2];
		headerBytes[0] = (byte) ((header >> 8) & 0xFF);
		headerBytes[1] = (byte) (header & 0xFF);
		b.append(Util.bytesToHexa(headerBytes));
	}

	private static void appendSerialNumber(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		if(message.serialNumber == null) {
			throw new UtilitiesSDKException(-4219);
		}
		if(message.serialNumber.length() != 10) {
			throw new UtilitiesSDKException(-4220);
		}
		appendSerialPrefix(message.serialNumber, b);
		appendSerialSuffix(message.serialNumber, b);
	}

	private static void appendSerialPrefix(String serialNumber, StringBuilder b) throws UtilitiesSDKException {
		String prefix = serialNumber.substring(0, 3);
		char c1 = prefix.charAt(0);
		char c2 = prefix.charAt(1);
		char c3 = prefix.charAt(2);
		// Each character's index in this 40-character alphabet is one base-40 digit; a character
		// outside it yields -1.
		int x = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(c1);
		int y = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(c2);
		int z = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(c3);
		if(x == -1 || y == -1 || z == -1) {
			throw new UtilitiesSDKException(-4221);
		}
		// Three base-40 digits reach at most 63999, so four hex digits are enough: "ABC" gives
		// 10*1600+11*40+12 = 16452 = 0x4044.
		String hexaPrefix = Integer.toHexString((x * 1600) + (y * 40) + z);
		StringBuilder hexaPrefixB = new StringBuilder(hexaPrefix);
		while(hexaPrefixB.length() < 4) {
			hexaPrefixB.insert(0, "0");
		}
		b.append(hexaPrefixB);
	}

	private static void appendSerialSuffix(String serialNumber, StringBuilder b) throws UtilitiesSDKException {
		// The length check above leaves exactly seven characters here, so isDecimal's acceptance
		// of empty input does not apply.
		String suffix = serialNumber.substring(3);
		if(!Util.isDecimal(suffix)) {
			throw new UtilitiesSDKException(-4221);
		}
		// Seven decimal digits reach at most 9999999 (0x98967F), which fits in six hex digits:
		// "1234567" becomes "12d687".
		String hexaSuffix = Integer.toHexString(Integer.parseInt(suffix));
		StringBuilder hexaSuffixB = new StringBuilder(hexaSuffix);
		while(hexaSuffixB.length() < 6) {
			hexaSuffixB.insert(0, "0");
		}
		b.append(hexaSuffixB);
	}
	
	private static void appendNonce(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		if(message.nonce == null) {
			throw new UtilitiesSDKException(-4222);
		}
		// Sixteen hex characters encode the eight-byte nonce.
		if(message.nonce.length() != 16) {
			throw new UtilitiesSDKException(-4223);
		}
		if(!Util.isHexaDecimal(message.nonce)) {
			throw new UtilitiesSDKException(-4224);
		}
		b.append(message.nonce);
	}

	private static void appendBody(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		if(message.body == null) {
			throw new UtilitiesSDKException(-4225);
		}
		// The body must be 1 to 512 whole bytes, that is, 2 to 1024 hex characters of even length.
		if(message.body.length() == 0 || message.body.length() > 1024 || (message.body.length() % 2) != 0) {
			throw new UtilitiesSDKException(-4226);
		}
		if(!Util.isHexaDecimal(message.body)) {
			throw new UtilitiesSDKException(-4227);
		}
		b.append(message.body);
	}

	private static void appendAuthenticationTag(UtilitiesSDKSecureChannelMessage message, StringBuilder b) throws UtilitiesSDKException {
		// Other protection types carry no tag, so any tag set on the message is left out.
		if(message.protectionType != 1 && message.protectionType != 0x11) {
			return;
		}
		if(message.authenticationTag == null) {
			throw new UtilitiesSDKException(-4228);
		}
		if(message.authenticationTag.length() != 16) {
			throw new UtilitiesSDKException(-4229);
		}
		if(!Util.isHexaDecimal(message.authenticationTag)) {
			throw new UtilitiesSDKException(-4230);
		}
		b.append(message.authenticationTag);
	}

}
