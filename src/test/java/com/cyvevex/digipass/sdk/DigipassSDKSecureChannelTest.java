/*
 * Exercises the secure channel flow against a stub authentication server. Each test provisions its
 * own instance, parses the server's hex messages, activates the license and then the instance, and
 * checks on the server side what the SDK produced. The helpers chain: parse asserts success,
 * licensed builds on parse, and activated builds on licensed, returning the static and dynamic
 * vectors as {sv, dv}. Failure cases change one input at a time and assert the negative return
 * code the SDK gives for it.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;
import com.cyvevex.stubs.server.AuthenticationServer;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class DigipassSDKSecureChannelTest {

    /**
     * Calls must pass the fingerprint used at activation; the cases with "other" show a different
     * value being refused.
     */
    static final String FP = "fingerprint-2";
    static final String PASSWORD = "735194";
    /**
     * One stub server is shared by the class, and each test provisions its own instance from it.
     */
    static AuthenticationServer server;

    @BeforeClass
    public static void startServer() {
        server = new AuthenticationServer();
    }

    /**
     * Asserts success, so it is used only on messages expected to parse; the malformed inputs in
     * parseMessage call parseSecureChannelMessage directly to read the error code.
     */
    static SecureChannelMessage parse(final String message) {
        final SecureChannelParseResponse r = DigipassSDK.parseSecureChannelMessage(message);
        assertEquals(0, r.getReturnCode());
        return r.getMessage();
    }

    /** Last hex digit of a message changed: its tag is damaged. */
    static String damaged(final String message) {
        // Replacing the final character with 1 when it was 0, and with 0 otherwise, always changes
        // it: for example ...AB7 becomes ...AB0 and ...AB0 becomes ...AB1.
        return message.substring(0, message.length() - 1) + (message.endsWith("0") ? "1" : "0");
    }

    /** License activated and accepted by the server; returns {sv, dv}. */
    static byte[][] licensed(final AuthenticationServer.Instance in) {
        // Starts from the provisioned static vector each time, and the asserted device code check
        // makes the server's acceptance a precondition for any later step.
        final MultiDeviceLicenseActivationResponse r = DigipassSDK.multiDeviceActivateLicense(
                parse(server.licenseActivationMessage(in.serialNumber)), in.staticVector, FP, (byte) 1, 0);
        assertEquals(0, r.getReturnCode());
        assertTrue(server.checkDeviceCode(in.serialNumber, r.getDeviceCode()));
        return new byte[][]{r.getStaticVector(), r.getDynamicVector()};
    }

    /** Licensed, then the instance activated with PASSWORD; returns {sv, dv}. */
    static byte[][] activated(final AuthenticationServer.Instance in) {
        final byte[][] v = licensed(in);
        // Instance activation needs the vectors returned by licensing, not the provisioned ones,
        // plus a new activation message from the server.
        final ActivationResponse r = DigipassSDK.multiDeviceActivateInstance(v[0], v[1], parse(server.instanceActivationMessage(in.serialNumber)), PASSWORD, FP);
        assertEquals(0, r.getReturnCode());
        return new byte[][]{r.getStaticVector(), r.getDynamicVector()};
    }

    @Test
    public void parseMessage() {
        final AuthenticationServer.Instance in = server.provision();
        final String text = server.transactionMessage(in.serialNumber, "Pay 10.00", false);
        final SecureChannelMessage m = parse(text);
        // A transaction message built with encryption off parses to protocol 1, type 2 and
        // protection 0; the body stays as the hex of the UTF-8 text and rawData keeps the whole
        // input.
        assertEquals(1, m.protocolVersion);
        assertEquals(2, m.messageType);
        assertEquals(0, m.protectionType);
        assertFalse(m.encrypted);
        assertEquals(in.serialNumber, m.serialNumber);
        assertEquals(16, m.nonce.length());
        assertEquals(Util.bytesToHexa("Pay 10.00".getBytes(StandardCharsets.UTF_8)), m.body);
        assertEquals(text, m.rawData);
        // A null message, a non-hex string and a message cut to its first 20 characters are
        // refused at parse time; null has its own code and the other two share one.
        assertEquals(-4060, DigipassSDK.parseSecureChannelMessage(null).getReturnCode());
        assertEquals(-4061, DigipassSDK.parseSecureChannelMessage("10ZZ").getReturnCode());
        assertEquals(-4061, DigipassSDK.parseSecureChannelMessage(text.substring(0, 20)).getReturnCode());
    }

    @Test
    public void licenseActivation() {
        final AuthenticationServer.Instance in = server.provision();
        final MultiDeviceLicenseActivationResponse r = DigipassSDK.multiDeviceActivateLicense(
                parse(server.licenseActivationMessage(in.serialNumber)), in.staticVector, FP, (byte) 1, 0);
        assertEquals(0, r.getReturnCode());
        // Licensing alone reports status 3, and the OTP call below shows the instance cannot
        // generate yet.
        assertEquals(3, r.getStatus());
        // Dropping the first character and appending 0 keeps the length but changes the code,
        // which the server refuses.
        assertFalse(server.checkDeviceCode(in.serialNumber, r.getDeviceCode().substring(1) + "0"));
        assertTrue(server.checkDeviceCode(in.serialNumber, r.getDeviceCode()));
        assertEquals(1, in.getJailbreakStatus());
        // before the instance activation no OTP can be made
        assertEquals(-4024, DigipassSDK.generateResponseOnly(r.getStaticVector(), r.getDynamicVector(), PASSWORD, 0, 1, FP).getReturnCode());

        final AuthenticationServer.Instance other = server.provision();
        // A license message for another serial, used with this instance's static vector, is
        // refused; a damaged message and a transaction message given in place of a license message
        // each get their own code.
        assertEquals(-4063, DigipassSDK.multiDeviceActivateLicense(parse(server.licenseActivationMessage(other.serialNumber)),
                in.staticVector, FP, (byte) 0, 0).getReturnCode());
        assertEquals(-4064, DigipassSDK.multiDeviceActivateLicense(parse(damaged(server.licenseActivationMessage(in.serialNumber))),
                in.staticVector, FP, (byte) 0, 0).getReturnCode());
        assertEquals(-4062, DigipassSDK.multiDeviceActivateLicense(parse(server.transactionMessage(in.serialNumber, "Hi", false)),
                in.staticVector, FP, (byte) 0, 0).getReturnCode());
    }

    @Test
    public void instanceActivation() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final GenerationResponse otp = DigipassSDK.generateResponseOnly(v[0], v[1], PASSWORD, 0, 1, FP);
        // The server accepts an OTP on application 1, so the activated vectors are complete.
        assertTrue(server.checkResponse(in.serialNumber, 1, otp.getResponse()));

        // key form
        final byte[][] k = licensed(in);
        // licensed(in) restarts from the provisioned static vector, so the same instance can be
        // activated again, this time in key form with a 16-byte key.
        final byte[] key = new byte[16];
        final ActivationResponse withKey = DigipassSDK.multiDeviceActivateInstanceWithKey(k[0], k[1],
                parse(server.instanceActivationMessage(in.serialNumber)), key, FP);
        // The static vector comes from licensing and the dynamic vector from the key activation;
        // the server accepts the resulting OTP.
        final GenerationResponse keyOtp = DigipassSDK.generateResponseOnlyWithKey(k[0], withKey.getDynamicVector(), key, 0, 1, FP);
        assertTrue(server.checkResponse(in.serialNumber, 1, keyOtp.getResponse()));

        // another fingerprint, a damaged tag, an instance already active
        final byte[][] m = licensed(in);
        final String message = server.instanceActivationMessage(in.serialNumber);
        // With freshly licensed vectors, a different fingerprint and a damaged tag are refused,
        // and the already activated vectors v refuse a second instance activation.
        assertEquals(-4019, DigipassSDK.multiDeviceActivateInstance(m[0], m[1], parse(message), PASSWORD, "other").getReturnCode());
        assertEquals(-4064, DigipassSDK.multiDeviceActivateInstance(m[0], m[1], parse(damaged(message)), PASSWORD, FP).getReturnCode());
        assertEquals(-4025, DigipassSDK.multiDeviceActivateInstance(v[0], v[1], parse(message), PASSWORD, FP).getReturnCode());
    }

    @Test
    public void decryptBody() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // The final true asks for an encrypted body, which parse reports through the encrypted
        // flag.
        final String text = server.transactionMessage(in.serialNumber, "Transfer 250.00 EUR", true);
        final SecureChannelMessage m = parse(text);
        assertTrue(m.encrypted);
        // Decryption needs the activated vectors and the same fingerprint, and it returns the body
        // as hex of the UTF-8 text, the form parse shows for an unencrypted body.
        final SecureChannelDecryptionResponse r = DigipassSDK.decryptSecureChannelMessageBody(v[0], v[1], m, FP);
        assertEquals(0, r.getReturnCode());
        assertEquals(Util.bytesToHexa("Transfer 250.00 EUR".getBytes(StandardCharsets.UTF_8)), r.getMessageBody());
        // A damaged tag gives the same code as in license activation, and another fingerprint
        // gives the same code as in instance activation.
        assertEquals(-4064, DigipassSDK.decryptSecureChannelMessageBody(v[0], v[1], parse(damaged(text)), FP).getReturnCode());
        assertEquals(-4019, DigipassSDK.decryptSecureChannelMessageBody(v[0], v[1], m, "other").getReturnCode());
    }

    @Test
    public void signatureFromMessage() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final SecureChannelMessage m = parse(server.transactionMessage(in.serialNumber, "Transfer 250.00 EUR", true));
        final GenerationResponse sig = DigipassSDK.generateSignatureFromSecureChannelMessage(v[0], v[1], m, PASSWORD, 0, 1, FP);
        // The signature covers the message body: the server accepts it for the sent text and
        // refuses it for a text with a changed amount.
        assertTrue(server.checkTransactionSignature(in.serialNumber, 1, "Transfer 250.00 EUR", sig.getResponse()));
        assertFalse(server.checkTransactionSignature(in.serialNumber, 1, "Transfer 251.00 EUR", sig.getResponse()));

        // The key returned by password validation takes the password's place in the WithKey call,
        // here on an unencrypted message.
        final byte[] key = DigipassSDK.validatePasswordWithFingerprint(v[0], v[1], PASSWORD, FP).getEncryptionKey();
        final SecureChannelMessage plain = parse(server.transactionMessage(in.serialNumber, "Login", false));
        final GenerationResponse keySig = DigipassSDK.generateSignatureFromSecureChannelMessageWithKey(v[0], v[1], plain, key, 0, 1, FP);
        assertTrue(server.checkTransactionSignature(in.serialNumber, 1, "Login", keySig.getResponse()));

        final GenerationResponse scored = DigipassSDK.generateSignatureFromSecureChannelMessageWithScore(v[0], v[1], m, PASSWORD, 0, 1, FP, (byte) 5);
        // The score byte 5 and the body as hex are passed to the server check, which accepts the
        // scored signature.
        final String[] fields = {Util.bytesToHexa("Transfer 250.00 EUR".getBytes(StandardCharsets.UTF_8))};
        assertTrue(server.check(in.serialNumber, 1, 3, null, fields, (byte) 5, scored.getResponse(), System.currentTimeMillis() / 1000, 1));
        // A license activation message has another type, so signing from it is refused with the
        // same code as licensing from a transaction message.
        assertEquals(-4062, DigipassSDK.generateSignatureFromSecureChannelMessage(v[0], v[1],
                parse(server.licenseActivationMessage(in.serialNumber)), PASSWORD, 0, 1, FP).getReturnCode());
    }

    @Test
    public void informationMessages() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // Protections 0, 1 and 0x11 are each requested; the parsed message must carry the
        // requested protection and the server must read the payload back.
        for (byte protection : new byte[]{0, 1, 0x11}) {
            final SecureChannelGenerateResponse r = DigipassSDK.generateSecureChannelInformationMessage(v[0], v[1], "C0FFEE01", protection, FP);
            assertEquals(0, r.getReturnCode());
            assertEquals(protection, parse(r.getSecureChannelMessage()).protectionType);
            assertEquals("C0FFEE01", server.readInformationMessage(in.serialNumber, r.getSecureChannelMessage()));
            // The damage check is run only for protected messages, where the server returns null
            // for an altered one.
            if (protection != 0) {
                assertNull(server.readInformationMessage(in.serialNumber, damaged(r.getSecureChannelMessage())));
            }
        }
        // With protection 1 the payload hex does not appear anywhere in the produced message.
        assertFalse(DigipassSDK.generateSecureChannelInformationMessage(v[0], v[1], "C0FFEE01", (byte) 1, FP).getSecureChannelMessage().contains("C0FFEE01"));
        // Protection 2 is refused, and so is a payload that is not hex digits.
        assertEquals(-4065, DigipassSDK.generateSecureChannelInformationMessage(v[0], v[1], "C0FFEE01", (byte) 2, FP).getReturnCode());
        assertEquals(-4066, DigipassSDK.generateSecureChannelInformationMessage(v[0], v[1], "XYZ", (byte) 0, FP).getReturnCode());
        // Vectors from DigipassSDKTest's offline activation of the same instance, made with that
        // class's fingerprint, give a separate error code here.
        final byte[][] offline = DigipassSDKTest.activated(in);
        assertEquals(-4067, DigipassSDK.generateSecureChannelInformationMessage(offline[0], offline[1], "C0FFEE01", (byte) 1, FP).getReturnCode());
    }
}
