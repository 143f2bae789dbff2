/*
 * Decodes a hexadecimal secure channel message into a message object. The string is turned into
 * bytes, then the header fields, the body and the tag are read in that order, because the body and
 * tag steps depend on the message and protection types that the header step stores. Fixed byte
 * offsets are 0 for the packed header, 2 for the serial prefix, 4 for the suffix, 7 for the
 * eight-byte nonce and 15 for the body. Validation failures return their negative code in the
 * response, and any other exception returns -4299.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

public class UtilitiesSDKSecureChannelMessageParser {

	public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(String messageData) {
		try {
			if(messageData == null) {
				throw new UtilitiesSDKException(-4213);
			}
			// Empty input passes this check, yields no bytes, and is then rejected by the length
			// check with -4215; an odd trailing character is dropped during conversion.
			if(!Util.isHexaDecimal(messageData)) {
				throw new UtilitiesSDKException(-4214);
			}
			UtilitiesSDKSecureChannelMessage message = new UtilitiesSDKSecureChannelMessage();
			message.rawData = messageData;
			byte[] bytesMessageData = Util.hexaToBytes(messageData);
			parseHeaderFields(bytesMessageData, message);
			parseBody(bytesMessageData, message);
			parseAuthenticationTag(bytesMessageData, message);
			return new UtilitiesSDKSecureChannelParseResponse(0, message);
		} catch (UtilitiesSDKException e) {
			return new UtilitiesSDKSecureChannelParseResponse(e.getReturnErrorCode());
		} catch (Exception e) {
			return new UtilitiesSDKSecureChannelParseResponse(-4299, e);
		}
	}
	
	/*
	 * Header:
	 * Protocol Version size: 4 bits
	 * Message Type size: 6 bits
	 * Protection Type size: 6 bits
	 * 
	 * Serial Number Prefix size: 2 bytes
	 * Serial Number Suffix size: 3 bytes
	 * 
	 * Nonce size: 8 bytes
	 */
	private static void parseHeaderFields(byte[] messageDataBytes, UtilitiesSDKSecureChannelMessage message) throws UtilitiesSDKException {
		// Fifteen bytes cover the header, the serial prefix and suffix, and the nonce.
		if(messageDataBytes.length < 15) {
			throw new UtilitiesSDKException(-4215);
		}
		int header = readUnsignedBytes(messageDataBytes, 0, 2);
		
		message.protocolVersion = (byte) ((header >> 12)	& 0xF);
		message.messageType = (byte) ((header >> 6) & 0x3F);
		message.protectionType = (byte) (header & 0x3F);
		// Only protection type 1 marks the message as encrypted, although type 0x11 also carries a
		// tag.
		message.encrypted = message.protectionType == 1;
		
		switch(message.messageType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			throw new UtilitiesSDKException(-4214);
		}
		
		int serialNumberPrefixInt = readUnsignedBytes(messageDataBytes, 2, 2);
		// Two bytes can reach 65535, past the 63999 of three base-40 digits.
		if(serialNumberPrefixInt > 63999) {
			throw new UtilitiesSDKException(-4214);
		}
		String serialNumberPrefix = toBase40Chars(serialNumberPrefixInt);
		// The prefix must decode to three letters or digits, so the space, &, = and % symbols are
		// rejected.
		if(!serialNumberPrefix.matches("[0-9A-Z]+") || serialNumberPrefix.length() != 3) {
			throw new UtilitiesSDKException(-4214);
		}
		int serialNumberSuffixLength = 7;
		int serialNumberSuffixInt = readUnsignedBytes(messageDataBytes, 4, 3);
		// Three bytes can reach 16777215, but only values up to 9999999 fit in seven decimal
		// digits.
		if(serialNumberSuffixInt < 0 || serialNumberSuffixInt > 9999999) {
			throw new UtilitiesSDKException(-4214);
		}
		String serialNumberSuffix = String.valueOf(serialNumberSuffixInt);
		StringBuilder serialNumberSuffixPadding = new StringBuilder();
		// Left-pads with zeros to seven digits, so 42 becomes "0000042".
		for(int i=0 ; i < (serialNumberSuffixLength - serialNumberSuffix.length()) ; i++) {
			serialNumberSuffixPadding.append("0");
		}
		if(!serialNumberSuffix.matches("[0-9]+") || (serialNumberSuffix.length() + serialNumberSuffixPadding.length()) != serialNumberSuffixLength) {
			throw new UtilitiesSDKException(-4214);
		}
		message.serialNumber = serialNumberPrefix + serialNumberSuffixPadding + serialNumberSuffix;
		
		byte[] nonce = new byte[8];
		System.arraycopy(messageDataBytes, 7, nonce, 0, 8);
		message.nonce = Util.bytesToHexa(nonce);
	}
	
	private static void parseBody(byte[] messageDataBytes, UtilitiesSDKSecureChannelMessage message) throws UtilitiesSDKException {
		int commonHeaderSize = 15;
		int extraHeaderSize = 0;
		int headerSize = 0;
		switch(message.messageType) {
		case 0:
			extraHeaderSize = 39;
			break;
		case 1:
			extraHeaderSize = 22;
			break;
		case 2:
			extraHeaderSize = 2;
			break;
		}
		if(message.protectionType == 1 || message.protectionType == 0x11) {
			headerSize = 8;
		}
		headerSize += commonHeaderSize + extraHeaderSize;
		if(messageDataBytes.length < headerSize) {
			throw new UtilitiesSDKException(-4215);
		}
		// Example: a 40-byte message of type 3 with protection type 1 gives a body of 40 - 15 - 8
		// = 17 bytes, starting right after the nonce and including any type-specific extra header
		// bytes.
		int authenticationTagSize = (message.protectionType == 0) ? 0 : 8;
		int bodySize = messageDataBytes.length - commonHeaderSize - authenticationTagSize;
		// The header sizes above leave out the tag of other protection types.
		if(bodySize < 0) {
			throw new UtilitiesSDKException(-4215);
		}
		byte[] body = new byte[bodySize];
		System.arraycopy(messageDataBytes, 15, body, 0, bodySize);
		message.body = Util.bytesToHexa(body);
	}
	
	private static void parseAuthenticationTag(byte[] messageDataBytes, UtilitiesSDKSecureChannelMessage message) {
		if(message.protectionType == 0) {
			return;
		}
		byte[] authenticationTag = new byte[8];
		// The tag is always the last eight bytes, and parseBody has already ensured the message
		// holds at least 23 bytes.
		System.arraycopy(messageDataBytes, (messageDataBytes.length - 8), authenticationTag, 0, 8);
		message.authenticationTag = Util.bytesToHexa(authenticationTag);
	}
	
	private static int readUnsignedBytes(byte[] uBytes, int start, int size) {
		int result = 0;
		for(int i=start ; i < (start + size) ; i++) {
			// Reads big-endian: adding 0x100 and then taking % 0x100 turns signed byte -1 into
			// 255, and bytes 0x10, 0x81 give (0x10<<8)+0x81 = 4225.
			result += (((0x100 + uBytes[i]) % 0x100) << (((size - i) + start - 1) * 8));
		}
		return result;
	}
	
	private static String toBase40Chars(int value) {
		// Splits the value into three base-40 digits with z most significant: 16452 gives y = 12,
		// tmpX = 411, x = 11 and z = 10, which reads "ABC".
		int y = value % 40;
		int tmpX = (value - y) / 40;
		int x = tmpX % 40;
		int z = (tmpX - x) / 40;
		char c1 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(z);
		char c2 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(x);
		char c3 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(y);
		return String.valueOf(new char[] {c1, c2, c3});
	}
	
}
