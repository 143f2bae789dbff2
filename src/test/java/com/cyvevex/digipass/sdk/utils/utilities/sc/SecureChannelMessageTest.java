/*
 * Round-trips UtilitiesSDKSecureChannelMessage through the generator and the parser, then checks
 * which field errors yield which return codes. message fills a fixed message whose serial number
 * is alphanumeric and whose other text fields are hex strings. The generator returns a code and a
 * message string. The parser returns a code and the parsed message, which includes the raw input.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

import org.junit.Test;

public class SecureChannelMessageTest {

	private static UtilitiesSDKSecureChannelMessage message(byte protection) {
		UtilitiesSDKSecureChannelMessage m = new UtilitiesSDKSecureChannelMessage();
		m.protocolVersion = 1;
		m.messageType = 2;
		m.protectionType = protection;
		m.serialNumber = "XYZ0001234";
		m.nonce = "0123456789ABCDEF";
		m.body = "A1B2C3D4E5";
		m.authenticationTag = "FEDCBA9876543210";
		return m;
	}

	private static int generateCode(UtilitiesSDKSecureChannelMessage m) {
		return UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(m).getReturnCode();
	}

	@Test
	public void generateThenParseGivesSameFields() {
		// Only protection 1 sets encrypted. With 0, the tag is not carried, so it parses back as
		// null even though the input had one.
		for (byte protection : new byte[] {0, 1, 0x11}) {
			UtilitiesSDKSecureChannelMessage in = message(protection);
			UtilitiesSDKSecureChannelGenerateResponse gen = UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(in);
			assertEquals(0, gen.getReturnCode());
			UtilitiesSDKSecureChannelParseResponse parsed = UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(gen.getSecureChannelMessage());
			assertEquals(0, parsed.getReturnCode());
			UtilitiesSDKSecureChannelMessage out = parsed.getMessage();
			assertEquals(in.protocolVersion, out.protocolVersion);
			assertEquals(in.messageType, out.messageType);
			assertEquals(protection, out.protectionType);
			assertEquals(protection == 1, out.encrypted);
			assertEquals(in.serialNumber, out.serialNumber);
			assertEquals(in.nonce, out.nonce);
			assertEquals(in.body, out.body);
			assertEquals(protection == 0 ? null : in.authenticationTag, out.authenticationTag);
			// rawData holds the exact string that was parsed.
			assertEquals(gen.getSecureChannelMessage(), out.rawData);
		}
	}

	@Test
	public void badFieldsGiveTheirCodes() {
		// A null message gives -4213. Each case below starts from a fresh valid message and breaks
		// one field.
		assertEquals(-4213, generateCode(null));
		UtilitiesSDKSecureChannelMessage m = message((byte) 1);
		// protocolVersion 0x10 gives -4216, and a '#' in the serial number gives -4221.
		m.protocolVersion = 0x10;
		assertEquals(-4216, generateCode(m));
		m = message((byte) 1);
		m.serialNumber = "XY#0001234";
		assertEquals(-4221, generateCode(m));
		m = message((byte) 1);
		// A 15-character nonce gives -4223, a 3-character body gives -4226, and a non-hex 'G' in
		// the tag gives -4230.
		m.nonce = "0123456789ABCDE";
		assertEquals(-4223, generateCode(m));
		m = message((byte) 1);
		m.body = "A1B";
		assertEquals(-4226, generateCode(m));
		m = message((byte) 1);
		m.authenticationTag = "FEDCBA987654321G";
		assertEquals(-4230, generateCode(m));

		// A failed parse returns no message at all, only the code.
		UtilitiesSDKSecureChannelParseResponse parsed = UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage("10XYZ");
		assertEquals(-4214, parsed.getReturnCode());
		assertNull(parsed.getMessage());
		// "1081" gets past the check that rejects "10XYZ" and then fails with -4215.
		assertEquals(-4215, UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage("1081").getReturnCode());
	}
}
