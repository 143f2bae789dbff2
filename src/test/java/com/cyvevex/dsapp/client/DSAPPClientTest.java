/*
 * Checks DSAPPClient's hex-string SRP calls against SRP6VascoServer as the peer, always with
 * mechanism 3. The server gives B from the salt and password. The client makes an ephemeral key
 * pair, and generateSRPSessionKey then yields the session key and M1. The server checks M1, the
 * client checks M2, and the client then decrypts data that the JDK encrypted with keys derived
 * from K. Failures surface as DSAPPException error codes.
 */
package com.cyvevex.dsapp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoServer;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.junit.Test;

public class DSAPPClientTest {

    /**
     * The session key is compared as an uppercase hex string, so the client must emit uppercase.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final BigInteger N = SRP6StandardGroups.rfc5054_2048.getN();
    private static final BigInteger G = SRP6StandardGroups.rfc5054_2048.getG();
    private static final String USER = "alice@example";

    /** The server peer: verifier from the password, then B. */
    private static SRP6VascoServer server(byte[] salt, String password) throws Exception {
        // Mechanism 3 must match the byte the tests later pass to calculateServerEvidenceMessage.
        BigInteger v = SRP6VascoUtils.calculateV((byte) 3, N, G, salt, USER.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        SRP6VascoServer server = new SRP6VascoServer();
        server.init(N, G, v, (byte) 3, new SecureRandom());
        return server;
    }

    /**
     * A normal return hits fail. Any exception other than DSAPPException becomes an
     * AssertionError, and the trailing return is never reached.
     */
    private static int code(ThrowingRunnable r) {
        try {
            r.run();
        } catch (DSAPPException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no DSAPPException");
        return 0;
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void srpSessionWithServerPeer() throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        SRP6VascoServer server = server(salt, "correct-horse");
        BigInteger B = server.generateServerCredentials();

        SRPClientEphemeralKeyResponse eph = DSAPPClient.generateSRPClientEphemeralKey();
        String ea = eph.getClientEphemeralPublicKey();
        // The client's hex A is parsed back because the server API takes BigInteger values.
        BigInteger A = new BigInteger(ea, 16);
        // B.toString(16) is lowercase with no leading zeros, and the client accepts it in that
        // form.
        SRPSessionKeyResponse session = DSAPPClient.generateSRPSessionKey(ea, eph.getClientEphemeralPrivateKey(),
                B.toString(16), USER, "correct-horse", HEX.formatHex(salt));

        byte[] K = server.calculateHashedSecret(B, server.getPrivB(), A).getOutputData();
        // Equal strings prove both sides derived the same K.
        assertEquals(HEX.formatHex(K), session.getSessionKey());
        byte[] m1 = HEX.parseHex(session.getClientEvidenceMessage());
        assertTrue(server.verifyClientEvidenceMessage(m1, A, B, K, salt, USER.getBytes(StandardCharsets.UTF_8)));
        byte[] m2 = SRP6VascoUtils.calculateServerEvidenceMessage((byte) 3, m1, A, K).getOutputData();
        // Completes only when M2 matches; a mismatch throws, as wrongPasswordFailsEvidence shows.
        DSAPPClient.verifySRPServerEvidenceMessage(ea, session.getClientEvidenceMessage(), HEX.formatHex(m2), session.getSessionKey());

        // The server encrypts with the derived keys, JDK side: AES-CTR under 0xB0, HMAC-SHA-256 under 0xB2.
        byte[] kenc = SRP6VascoUtils.deriveKey(K, (byte) 0xB0).getOutputData();
        byte[] kmac = SRP6VascoUtils.deriveKey(K, (byte) 0xB2).getOutputData();
        // The 8-byte counter fills the first half of the 16-byte CTR IV, and the rest stays zero.
        byte[] counter = HEX.parseHex("0000000000000007");
        byte[] nonce = new byte[16];
        System.arraycopy(counter, 0, nonce, 0, 8);
        byte[] plain = "transaction data for the app".getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kenc, "AES"), new IvParameterSpec(nonce));
        byte[] ct = aes.doFinal(plain);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(kmac, "HmacSHA256"));
        // The tag is HMAC-SHA-256 over the ciphertext followed by the counter.
        mac.update(ct);
        String tag = HEX.formatHex(mac.doFinal(counter));

        // From the session key alone, decryptSRPData rebuilds both derived keys, checks the tag
        // and returns the plaintext.
        assertArrayEquals(plain, DSAPPClient.decryptSRPData(session.getSessionKey(), HEX.formatHex(ct), HEX.formatHex(counter), tag));
        // Changing the first hex digit always alters the tag, and the rejection gives -5737.
        String badTag = (tag.charAt(0) == 'A' ? "B" : "A") + tag.substring(1);
        assertEquals(-5737, code(() -> DSAPPClient.decryptSRPData(session.getSessionKey(), HEX.formatHex(ct), HEX.formatHex(counter), badTag)));
    }

    @Test
    public void wrongPasswordFailsEvidence() throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        SRP6VascoServer server = server(salt, "correct-horse");
        BigInteger B = server.generateServerCredentials();
        SRPClientEphemeralKeyResponse eph = DSAPPClient.generateSRPClientEphemeralKey();
        String ea = eph.getClientEphemeralPublicKey();
        BigInteger A = new BigInteger(ea, 16);
        SRPSessionKeyResponse session = DSAPPClient.generateSRPSessionKey(ea, eph.getClientEphemeralPrivateKey(),
                B.toString(16), USER, "wrong-horse", HEX.formatHex(salt));

        byte[] K = server.calculateHashedSecret(B, server.getPrivB(), A).getOutputData();
        byte[] m1 = HEX.parseHex(session.getClientEvidenceMessage());
        // With the wrong password the client's K differs, so the server rejects M1.
        assertFalse(server.verifyClientEvidenceMessage(m1, A, B, K, salt, USER.getBytes(StandardCharsets.UTF_8)));
        byte[] m2 = SRP6VascoUtils.calculateServerEvidenceMessage((byte) 3, m1, A, K).getOutputData();
        // M2 built from the server's K fails the client's check with -5736.
        assertEquals(-5736, code(() -> DSAPPClient.verifySRPServerEvidenceMessage(ea, session.getClientEvidenceMessage(), HEX.formatHex(m2), session.getSessionKey())));
    }

    @Test
    public void passwordChecksum() throws Exception {
        // "1234" expands to the digits 4,9,5,0,5,1,5,2, whose Luhn check digit is 6.
        DSAPPClient.validateSRPUserPasswordChecksum("12346");
        // A changed password digit and a changed check digit both give -4528.
        assertEquals(-4528, code(() -> DSAPPClient.validateSRPUserPasswordChecksum("12446")));
        assertEquals(-4528, code(() -> DSAPPClient.validateSRPUserPasswordChecksum("12347")));
        // The 3-character "126" fails with -5707 rather than a checksum error.
        assertEquals(-5707, code(() -> DSAPPClient.validateSRPUserPasswordChecksum("126")));
    }
}
