/*
 * Drives the SDK's offline and online activation, OTP, challenge, signature, password, key and
 * utility calls against a stub authentication server. Each output is checked on the server side,
 * and each refused input is checked by its return code. Each test provisions its own instance and
 * activates it through the activated helper, which DigipassSDKSecureChannelTest also calls. After
 * activation, tests keep passing the same static vector, while every call returns a new dynamic
 * vector that carries counters, attempts left and lock state. A test that expects such a change
 * must therefore pass the returned dynamic vector to the next call.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.obfuscated.StaticVector;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.stubs.server.AuthenticationServer;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class DigipassSDKTest {

    /**
     * This fingerprint is bound at activation, and DigipassSDKSecureChannelTest uses a different
     * one.
     */
    static final String FP = "fingerprint-1";
    static final String PASSWORD = "735194";
    static AuthenticationServer server;

    @BeforeClass
    public static void startServer() {
        server = new AuthenticationServer();
    }

    /** An instance of the server activated offline with PASSWORD; returns {sv, dv}. */
    static byte[][] activated(final AuthenticationServer.Instance in) {
        // All activation data comes from the provisioned instance, and the success assertion means
        // callers always receive usable vectors.
        final ActivationResponse r = DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword, PASSWORD, FP, null);
        assertEquals(0, r.getReturnCode());
        return new byte[][]{r.getStaticVector(), r.getDynamicVector()};
    }

    @Test
    public void offlineActivation() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // The two numbers after the password are the time shift in seconds and the application
        // index, as responseOnlyTimeShiftStepAndEvent shows.
        final GenerationResponse otp = DigipassSDK.generateResponseOnly(v[0], v[1], PASSWORD, 0, 1, FP);
        assertTrue(server.checkResponse(in.serialNumber, 1, otp.getResponse()));

        // key form
        final byte[] key = new byte[32];
        // The same provisioned instance is activated again in key form with a 32-byte key, and its
        // OTP is made and checked on application 2.
        final ActivationResponse withKey = DigipassSDK.activateOfflineWithKey(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword, key, null);
        final GenerationResponse keyOtp = DigipassSDK.generateResponseOnlyWithKey(withKey.getStaticVector(), withKey.getDynamicVector(), key, 0, 2, FP);
        assertTrue(server.checkResponse(in.serialNumber, 2, keyOtp.getResponse()));

        // a mistyped activation code, a wrong activation password, passwords the policy refuses
        final char[] code = in.activationCode.toCharArray();
        // Moves the sixth character one digit up, wrapping 9 to 0, so it always changes: for
        // example 7 becomes 8 and 9 becomes 0.
        code[5] = (char) ('0' + (code[5] - '0' + 1) % 10);
        // The mistyped code, an activation password with an extra 9, the four-character password
        // 7351, the password 123456 and a 4-byte key each give a distinct code.
        assertEquals(-4008, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, new String(code), in.erc,
                in.activationPassword, PASSWORD, FP, null).getReturnCode());
        assertEquals(-4010, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword + "9", PASSWORD, FP, null).getReturnCode());
        assertEquals(-4012, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword, "7351", FP, null).getReturnCode());
        assertEquals(-4014, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword, "123456", FP, null).getReturnCode());
        assertEquals(-4017, DigipassSDK.activateOfflineWithKey(in.staticVector, in.serialNumber, in.activationCode, in.erc,
                in.activationPassword, new byte[4], null).getReturnCode());
    }

    @Test
    public void onlineActivation() {
        final AuthenticationServer.Instance in = server.provision();
        // Online activation takes the xfad and xerc strings with the nonce instead of a serial and
        // codes, and returns a device code the server must accept.
        final ActivationResponse r = DigipassSDK.activateOnlineWithFingerprint(in.xfad, in.xerc, in.activationPassword, in.nonce, PASSWORD, FP, null);
        assertEquals(0, r.getReturnCode());
        assertTrue(server.checkOnlineActivation(in.serialNumber, r.getDeviceCode()));
        final GenerationResponse otp = DigipassSDK.generateResponseOnly(r.getStaticVector(), r.getDynamicVector(), PASSWORD, 0, 1, FP);
        assertTrue(server.checkResponse(in.serialNumber, 1, otp.getResponse()));

        // This is the key form with a 16-byte key, while offline activation above took 32 bytes.
        final byte[] key = new byte[16];
        final ActivationResponse withKey = DigipassSDK.activateOnlineWithKey(in.xfad, in.xerc, in.activationPassword, in.nonce, key, null);
        assertTrue(server.checkOnlineActivation(in.serialNumber, withKey.getDeviceCode()));
        assertEquals(0, DigipassSDK.generateResponseOnlyWithKey(withKey.getStaticVector(), withKey.getDynamicVector(), key, 0, 1, FP).getReturnCode());

        final char[] damaged = in.xfad.toCharArray();
        // Switching the character at index 40 between A and B always changes it, and the damaged
        // xfad is refused.
        damaged[40] = damaged[40] == 'A' ? 'B' : 'A';
        assertEquals(-4021, DigipassSDK.activateOnlineWithFingerprint(new String(damaged), in.xerc, in.activationPassword, in.nonce,
                PASSWORD, FP, null).getReturnCode());
        // A wrong activation password gives the same code as in offline activation.
        assertEquals(-4010, DigipassSDK.activateOnlineWithFingerprint(in.xfad, in.xerc, "000000", in.nonce, PASSWORD, FP, null).getReturnCode());
    }

    @Test
    public void responseOnlyTimeShiftStepAndEvent() {
        final StaticVector template = AuthenticationServer.defaultTemplate();
        // Before provisioning, application 1 of the default template is replaced with a
        // response-only kind that has a 60 second step; application 2 stays as the template
        // defines it.
        template.applications.set(0, new StaticVector.Application(1, StaticVector.KIND_RESPONSE_ONLY, 6, 60));
        final AuthenticationServer.Instance in = server.provision(template);
        final byte[][] v = activated(in);

        // client time set 20 s into a 60 s step one day ahead
        final long now = System.currentTimeMillis() / 1000;
        // With now 1000, now + 86400 is 87400, which floorDiv by 60 turns into 1456; times 60 this
        // is 87360, and adding 20 gives 87380.
        final long clientTime = Math.floorDiv(now + 86400, 60) * 60 + 20;
        // The shift clientTime - now moves generation a day ahead. The server refuses the OTP at
        // its own time and accepts it at clientTime + 35, which is second 55 of the same step. At
        // clientTime + 60, the next step, it refuses again.
        final GenerationResponse otp = DigipassSDK.generateResponseOnly(v[0], v[1], PASSWORD, clientTime - now, 1, FP);
        assertFalse(server.checkResponse(in.serialNumber, 1, otp.getResponse()));
        assertTrue(server.checkResponse(in.serialNumber, 1, otp.getResponse(), clientTime + 35));
        assertFalse(server.checkResponse(in.serialNumber, 1, otp.getResponse(), clientTime + 60));

        // event-based application 2: the counter moves in the returned DV
        final GenerationResponse first = DigipassSDK.generateResponseOnly(v[0], v[1], PASSWORD, 0, 2, FP);
        // The second call starts from first's dynamic vector, which is where the moved counter is
        // kept.
        final GenerationResponse second = DigipassSDK.generateResponseOnly(v[0], first.getDynamicVector(), PASSWORD, 0, 2, FP);
        assertEquals(8, first.getResponse().length());
        assertNotEquals(first.getResponse(), second.getResponse());
        // After two generations, application 2, the second entry of getApplications, reports event
        // counter 2.
        assertEquals(2, DigipassSDK.getDigipassProperties(v[0], second.getDynamicVector()).getApplications().get(1).getEventCounter());
        // The server accepts first and then second, but refuses first afterwards because it lies
        // behind the last response it accepted.
        assertTrue(server.checkResponse(in.serialNumber, 2, first.getResponse()));
        assertTrue(server.checkResponse(in.serialNumber, 2, second.getResponse()));
        assertFalse(server.checkResponse(in.serialNumber, 2, first.getResponse()));
    }

    @Test
    public void challengeResponseAndSignature() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final GenerationResponse cr = DigipassSDK.generateResponseFromChallenge(v[0], v[1], "48213", PASSWORD, 0, 1, FP);
        assertTrue(server.checkChallengeResponse(in.serialNumber, 1, "48213", cr.getResponse()));
        assertFalse(server.checkChallengeResponse(in.serialNumber, 1, "48214", cr.getResponse()));
        // The response depends on the challenge: the server refuses it for 48214, and the SDK
        // gives a different response for that challenge.
        assertNotEquals(cr.getResponse(), DigipassSDK.generateResponseFromChallenge(v[0], v[1], "48214", PASSWORD, 0, 1, FP).getResponse());

        final String[] fields = {"BE71096123456769", "250.00"};
        final GenerationResponse sig = DigipassSDK.generateSignature(v[0], v[1], fields, PASSWORD, 0, 1, FP);
        assertTrue(server.checkSignature(in.serialNumber, 1, fields, sig.getResponse()));
        // The signature covers all fields, so changing one field's amount makes the server refuse
        // it.
        assertFalse(server.checkSignature(in.serialNumber, 1, new String[]{"BE71096123456769", "251.00"}, sig.getResponse()));
    }

    @Test
    public void esAndScoreVariants() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final String pk = server.getServerPublicKey();
        // The ES variants take the server public key string and return encrypted data next to the
        // response. The server checks both, together with the challenge or, for signatures, the
        // fields.
        final GenerationResponse cr = DigipassSDK.generateResponseFromChallengeES(v[0], v[1], "777", PASSWORD, 0, 1, pk, FP);
        assertTrue(server.checkEncryptedData(in.serialNumber, "777", null, cr.getResponse(), cr.getEncryptedData()));
        assertFalse(server.checkEncryptedData(in.serialNumber, "778", null, cr.getResponse(), cr.getEncryptedData()));
        final String[] fields = {"42"};
        // Password validation returns the key that the WithKey signature uses.
        final byte[] key = DigipassSDK.validatePasswordWithFingerprint(v[0], v[1], PASSWORD, FP).getEncryptionKey();
        final GenerationResponse sig = DigipassSDK.generateSignatureESWithKey(v[0], v[1], fields, key, 0, 1, pk, FP);
        assertTrue(server.checkEncryptedData(in.serialNumber, null, fields, sig.getResponse(), sig.getEncryptedData()));
        // The string 00AB given as the public key is refused.
        assertEquals(-4035, DigipassSDK.generateResponseOnlyES(v[0], v[1], PASSWORD, 0, 1, "00AB", FP).getReturnCode());

        // a score of 0 is still a score
        final GenerationResponse scoredSig = DigipassSDK.generateSignatureWithScore(v[0], v[1], fields, PASSWORD, 0, 1, FP, (byte) 0);
        assertTrue(server.check(in.serialNumber, 1, 3, null, fields, (byte) 0, scoredSig.getResponse(), System.currentTimeMillis() / 1000, 1));
    }

    @Test
    public void derivationCode() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // The derivation data 1234567 goes last; the server accepts the code for it but not for
        // 1234568. Null data is refused with the same code as an empty challenge.
        final GenerateDerivationCodeResponse r = DigipassSDK.generateDerivationCode(v[0], v[1], PASSWORD, 0, 1, FP, "1234567");
        assertTrue(server.checkDerivationCode(in.serialNumber, 1, "1234567", r.getDerivationCode()));
        assertFalse(server.checkDerivationCode(in.serialNumber, 1, "1234568", r.getDerivationCode()));
        assertEquals(-4033, DigipassSDK.generateDerivationCode(v[0], v[1], PASSWORD, 0, 1, FP, null).getReturnCode());
    }

    @Test
    public void weakPasswords() {
        for (String weak : new String[]{"123", "1111", "1234", "9876", "1000", "0001", "abcd", "1357"}) {
            assertTrue(weak, DigipassSDK.isPasswordWeak(weak));
            // The string and byte forms must agree for every sample; the byte form receives the
            // UTF-8 bytes and the character count, which are equal for these ASCII samples.
            assertTrue(weak, DigipassSDK.isBytePasswordWeak(weak.getBytes(StandardCharsets.UTF_8), weak.length()));
        }
        for (String strong : new String[]{"0100", "1243", "735194"}) {
            assertFalse(strong, DigipassSDK.isPasswordWeak(strong));
            assertFalse(strong, DigipassSDK.isBytePasswordWeak(strong.getBytes(StandardCharsets.UTF_8), strong.length()));
        }
        // A missing password counts as weak in both forms, with length 0 in the byte form.
        assertTrue(DigipassSDK.isPasswordWeak(null));
        assertTrue(DigipassSDK.isBytePasswordWeak(null, 0));
    }

    @Test
    public void validatePasswordAttemptsAndLock() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final ValidationResponse ok = DigipassSDK.validatePasswordWithFingerprint(v[0], v[1], PASSWORD, FP);
        // A correct password gives status 1 with 3 attempts left, and it returns the key that
        // replaces the password in WithKey calls.
        assertEquals(1, ok.getStatus());
        assertEquals(3, ok.getAttemptLeft());
        final GenerationResponse keyOtp = DigipassSDK.generateResponseOnlyWithKey(v[0], ok.getDynamicVector(), ok.getEncryptionKey(), 0, 1, FP);
        assertTrue(server.checkResponse(in.serialNumber, 1, keyOtp.getResponse()));
        // another fingerprint is another key
        assertEquals(-4015, DigipassSDK.validatePassword(v[0], v[1], PASSWORD).getReturnCode());

        // Each wrong try returns a dynamic vector with one attempt fewer, and a failed
        // generateResponseOnly counts as a try too; the count drops only because each call
        // receives the previous result's vector.
        final ValidationResponse wrong1 = DigipassSDK.validatePasswordWithFingerprint(v[0], v[1], "999999", FP);
        assertEquals(-4015, wrong1.getReturnCode());
        assertEquals(2, wrong1.getAttemptLeft());
        final GenerationResponse wrong2 = DigipassSDK.generateResponseOnly(v[0], wrong1.getDynamicVector(), "999999", 0, 1, FP);
        assertEquals(1, wrong2.getAttemptLeft());
        final ValidationResponse wrong3 = DigipassSDK.validatePasswordWithFingerprint(v[0], wrong2.getDynamicVector(), "999999", FP);
        // The third wrong try returns the locked code, whose message is checked in utilities, and
        // status 2.
        assertEquals(-4016, wrong3.getReturnCode());
        assertEquals(2, wrong3.getStatus());
        final byte[] locked = wrong3.getDynamicVector();
        // From the locked vector, the right password, the key, a password change and enabling an
        // application are all refused with that code. Properties can still be read and report
        // status 2.
        assertEquals(-4016, DigipassSDK.validatePasswordWithFingerprint(v[0], locked, PASSWORD, FP).getReturnCode());
        assertEquals(-4016, DigipassSDK.generateSignature(v[0], locked, new String[]{"1"}, PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(-4016, DigipassSDK.generateResponseOnlyWithKey(v[0], locked, ok.getEncryptionKey(), 0, 1, FP).getReturnCode());
        assertEquals(-4016, DigipassSDK.changePasswordWithFingerprint(v[0], locked, PASSWORD, "582046", FP).getReturnCode());
        assertEquals(-4016, DigipassSDK.enableApplication(v[0], locked, 1).getReturnCode());
        assertEquals(2, DigipassSDK.getDigipassProperties(v[0], locked).getStatus());
    }

    @Test
    public void changePasswordAndKey() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // The change returns a dynamic vector that holds the new password, so the old password
        // fails on it and the new one validates.
        final GenericResponse changed = DigipassSDK.changePasswordWithFingerprint(v[0], v[1], PASSWORD, "582046", FP);
        assertEquals(0, changed.getReturnCode());
        assertEquals(-4015, DigipassSDK.validatePasswordWithFingerprint(v[0], changed.getDynamicVector(), PASSWORD, FP).getReturnCode());
        final ValidationResponse ok = DigipassSDK.validatePasswordWithFingerprint(v[0], changed.getDynamicVector(), "582046", FP);
        assertEquals(0, ok.getReturnCode());
        // The password 000000 is refused with the same code as 123456 in offline activation.
        assertEquals(-4014, DigipassSDK.changePasswordWithFingerprint(v[0], v[1], PASSWORD, "000000", FP).getReturnCode());

        final byte[] newKey = new byte[32];
        newKey[0] = 1;
        // The key is changed from the one returned by validation to a new 32-byte key. Afterwards
        // the old key is refused with the same code as a wrong password, and the new key makes an
        // OTP the server accepts.
        final GenericResponse rekeyed = DigipassSDK.changeEncryptionKey(v[0], ok.getDynamicVector(), ok.getEncryptionKey(), newKey);
        assertEquals(0, rekeyed.getReturnCode());
        assertEquals(-4015, DigipassSDK.generateResponseOnlyWithKey(v[0], rekeyed.getDynamicVector(), ok.getEncryptionKey(), 0, 1, FP).getReturnCode());
        final GenerationResponse otp = DigipassSDK.generateResponseOnlyWithKey(v[0], rekeyed.getDynamicVector(), newKey, 0, 1, FP);
        assertTrue(server.checkResponse(in.serialNumber, 1, otp.getResponse()));
    }

    @Test
    public void properties() {
        final AuthenticationServer.Instance in = server.provision();
        // Properties can be read from the xfad alone before activation, with status 0, and after
        // offline activation the status is 1.
        final DigipassPropertiesResponse fromXfad = DigipassSDK.getDigipassPropertiesFromXFAD(in.xfad);
        assertEquals(0, fromXfad.getReturnCode());
        assertEquals(in.serialNumber, fromXfad.getSerialNumber());
        assertEquals(0, fromXfad.getStatus());
        final byte[][] v = activated(in);
        final DigipassPropertiesResponse p = DigipassSDK.getDigipassProperties(v[0], v[1]);
        assertEquals(in.serialNumber, p.getSerialNumber());
        assertEquals(1, p.getStatus());
        assertEquals(3, p.getAttemptLeft());
        // The minimum length is 6, and the four-character password refused in offlineActivation
        // falls below it.
        assertEquals(6, p.getPasswordMinLength());
        assertTrue(p.isMultiDevice());
        // The template's first application signs and its second is event-based, and
        // vectorAndInputErrors finds signing on application 2 refused.
        assertEquals(2, p.getApplications().size());
        assertTrue(p.getApplications().get(0).isSignature());
        assertTrue(p.getApplications().get(1).isEventBased());
        // Replacing the last two characters with 00 gives the same code as the damaged xfad in
        // onlineActivation.
        assertEquals(-4021, DigipassSDK.getDigipassPropertiesFromXFAD(in.xfad.substring(0, in.xfad.length() - 2) + "00").getReturnCode());
    }

    @Test
    public void enableAndDisableApplication() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        // Disabling application 1 shows in properties and makes generation on it fail while
        // application 2 still works; enabling it again brings back an OTP the server accepts.
        final byte[] disabled = DigipassSDK.disableApplication(v[0], v[1], 1).getDynamicVector();
        assertFalse(DigipassSDK.getDigipassProperties(v[0], disabled).getApplications().get(0).isEnabled());
        assertEquals(-4031, DigipassSDK.generateResponseOnly(v[0], disabled, PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(0, DigipassSDK.generateResponseOnly(v[0], disabled, PASSWORD, 0, 2, FP).getReturnCode());
        final byte[] enabled = DigipassSDK.enableApplication(v[0], disabled, 1).getDynamicVector();
        assertTrue(server.checkResponse(in.serialNumber, 1, DigipassSDK.generateResponseOnly(v[0], enabled, PASSWORD, 0, 1, FP).getResponse()));
        // Index 9 is refused like index 3 in vectorAndInputErrors, since the instance has two
        // applications.
        assertEquals(-4030, DigipassSDK.disableApplication(v[0], v[1], 9).getReturnCode());
    }

    @Test
    public void utilities() {
        final CryptoResponse hash = DigipassSDK.sha256Hash("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, hash.getReturnCode());
        // 0xBA is the first byte of the standard SHA-256 digest of abc, and null input is refused.
        assertEquals((byte) 0xBA, hash.getOutputData()[0]);
        assertEquals(-4055, DigipassSDK.sha256Hash(null).getReturnCode());
        final byte[] key = new byte[16];
        final byte[] iv = new byte[16];
        final CryptoResponse enc = DigipassSDK.encrypt((byte) 3, (byte) 2, key, iv, new byte[32]);
        // Encrypting 32 bytes and decrypting the result gives back the input.
        assertArrayEquals(new byte[32], DigipassSDK.decrypt((byte) 3, (byte) 2, key, iv, enc.getOutputData()).getOutputData());
        // Five bytes are refused with the code whose message says the length is invalid for the
        // mode.
        assertEquals(-4059, DigipassSDK.encrypt((byte) 3, (byte) 2, key, iv, new byte[5]).getReturnCode());
        assertEquals(-4054, DigipassSDK.decrypt((byte) 3, (byte) 4, new byte[5], iv, new byte[5]).getReturnCode());
        assertEquals("The Digipass instance is locked", DigipassSDK.getMessageForReturnCode(-4016));
        assertEquals("The input data length is invalid for this mode", DigipassSDK.getMessageForReturnCode(-4059));
        // With a server time an hour ahead the shift is about 3600, and one second of slack covers
        // the clock ticking between the two reads of the current time.
        final long shift = DigipassSDK.computeClientServerTimeShiftFromServerTime(System.currentTimeMillis() / 1000 + 3600);
        assertTrue(Math.abs(shift - 3600) <= 1);
    }

    @Test
    public void vectorAndInputErrors() {
        final AuthenticationServer.Instance in = server.provision();
        final byte[][] v = activated(in);
        final byte[] damaged = v[1].clone();
        // Flipping one bit at byte 12 damages the dynamic vector, while other supplies a valid
        // dynamic vector that belongs to another instance.
        damaged[12] ^= 1;
        final byte[][] other = activated(server.provision());
        final byte[] badSv = v[0].clone();
        // Flipping one bit at byte 3 damages the static vector.
        badSv[3] ^= 1;
        // A null static vector, a damaged static vector, a damaged dynamic vector and another
        // instance's dynamic vector each give a distinct code.
        assertEquals(-4001, DigipassSDK.generateResponseOnly(null, v[1], PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(-4002, DigipassSDK.generateResponseOnly(badSv, v[1], PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(-4004, DigipassSDK.generateResponseOnly(v[0], damaged, PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(-4005, DigipassSDK.generateResponseOnly(v[0], other[1], PASSWORD, 0, 1, FP).getReturnCode());
        // Next come a null password, application 3 when there are two, signing on application 2,
        // an empty challenge and an empty field array.
        assertEquals(-4011, DigipassSDK.generateResponseOnly(v[0], v[1], null, 0, 1, FP).getReturnCode());
        assertEquals(-4030, DigipassSDK.generateResponseOnly(v[0], v[1], PASSWORD, 0, 3, FP).getReturnCode());
        assertEquals(-4032, DigipassSDK.generateSignature(v[0], v[1], new String[]{"1"}, PASSWORD, 0, 2, FP).getReturnCode());
        assertEquals(-4033, DigipassSDK.generateResponseFromChallenge(v[0], v[1], "", PASSWORD, 0, 1, FP).getReturnCode());
        assertEquals(-4034, DigipassSDK.generateSignature(v[0], v[1], new String[0], PASSWORD, 0, 1, FP).getReturnCode());
        // The serial number ABC1234567 and the erc 12 are each refused in offline activation.
        assertEquals(-4006, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, "ABC1234567", in.activationCode, in.erc,
                in.activationPassword, PASSWORD, FP, null).getReturnCode());
        assertEquals(-4009, DigipassSDK.activateOfflineWithFingerprint(in.staticVector, in.serialNumber, in.activationCode, "12",
                in.activationPassword, PASSWORD, FP, null).getReturnCode());
    }
}
