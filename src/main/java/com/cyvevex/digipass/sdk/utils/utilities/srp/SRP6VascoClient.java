package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.util.BigIntegers;

/**
 * <p>
 * Implements the client side SRP-6 protocol. Note that this class is stateful, and therefore NOT threadsafe. This
 * implementation of SRP is based on the optimized message sequence put forward by Thomas Wu in the paper
 * "SRP-6: Improvements and Refinements to the Secure Remote Password Protocol, 2002"
 * </p>
 * <p>
 * This SRP client is initialized with the parameters <var>N</var> (a safe prime - see {@link BigInteger#isProbablePrime(int)}),
 * <var>g</var> (a generator of the group $Z_N$), a hash mechanism and a source of secure randomness. The hash mechanism, <var>N</var>
 * and <var>g</var> must match the values used by the verifier (at the server).
 * </p>
 * <p>
 * The protocol exchanges are:
 *
 * <pre>
 * client &rarr; server: I, A = g^a
 * server &rarr; client: s, B = kv + g^b
 * </pre>
 *
 * The client key <var>S</var> is calculated thus:
 *
 * <pre>
 *  x = H(s, p)             (user enters password)
 *  S = (B - kg^x) ^ (a + ux)   (computes session key)
 *  K = H(S)
 * </pre>
 *
 * The server key <var>S</var> is calculated thus:
 *
 * <pre>
 *  v = g^x                     (computes password verifier)
 *  S = (Av^u) ^ b              (computes session key)
 *  K = H(S)
 * </pre>
 *
 * The values <var>g</var>, <var>N</var>, <var>s</var>, <var>B</var>, <var>H(.)</var> are publicly known, while <var>x</var>, <var>a</var>, <var>b</var>,
 * <var>I</var>, <var>p</var> are private.
 * </p>
 */
public class SRP6VascoClient extends SRP6Client {

    /**
     * Set only after every check and super.init succeed. Every public operation tests it first and
     * fails with -4259, so N, g and digest are never read while still unset.
     */
    private boolean initialized = false;
    /**
     * Initialises the client to calculate key agreement with a server using the given parameters.
     *
     * @param N The safe prime associated with the client's verifier. Not <code>null</code>.
     * @param g The group parameter associated with the client's verifier. Not <code>null</code>.
     * @param mechanism The hash mechanism to use (1 = MD5, 2 = SHA-1, 3 = SHA-256).
     * @param random The source of secure randomness to use with the protocol. Not <code>null</code>.
     */
    public void init(BigInteger N, BigInteger g, byte mechanism, SecureRandom random) throws UtilitiesSDKException {
        try{
            SRP6VascoUtils.validateModulus(N);
            SRP6VascoUtils.validateGenerator(g);
            SRP6VascoUtils.validateMechanism(mechanism);

            if(random == null) throw new UtilitiesSDKException(-4258);

            super.init(N, g, SRP6VascoUtils.createDigest(mechanism), random);

            initialized = true;
        }catch (UtilitiesSDKException e){
            throw e;
        }catch(Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Returns the private value <var>a</var>
     */
    public BigInteger getPrivA(){return a;}
    /**
     * Generates client's public value to be sent to the server.
     *
     * @return A public value to send to the server.
     */
    public BigInteger generateClientCredentials() throws UtilitiesSDKException{
        try {
            if(!initialized) throw new UtilitiesSDKException(-4259);

            // Each call draws a fresh a and replaces any earlier a and A held by this instance.
            a = this.selectPrivateValue();
            A = g.modPow(a, N);
            return A;
        }catch (UtilitiesSDKException e){
            throw e;
        }catch(Exception e) {
            throw new UtilitiesSDKException(-4299);
        }

    }

    /**
     * Calculates the hashed secret; <code>K = H(S)</code>.
     * <br><br>
     *
     * Where <code>S = (B - k * g^x) ^ (a + u * x)</code> shared
     *
     * @param B The server's public credentials - Key <code>B</code> sent from the server. Not <code>null</code>.
     * @param A The client's public credentials - Key <code>A</code> sent from the client. Not <code>null</code>.
     * @param privA The client's private key <code>a</code>. Not <code>null</code>.
     * @param salt The common salt. Must be 128 bit.
     * @param identity The user's identity <code>I</code>. Must be greater than 3 and lower than 65 bytes. Not <code>null</code>.
     * @param password The user's password <code>P</code>. Must be greater than 3 and lower than 65 bytes. Not <code>null</code>.
     * @return The hash of the shared secret, or the error code. Will not be <code>null</code>.
     * @see {@link SRP6VascoServer#calculateHashedSecret(BigInteger, BigInteger, BigInteger)}
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger B, BigInteger A, BigInteger privA, byte[] salt, byte[] identity, byte[] password) {
        try {
            if (!initialized) throw new UtilitiesSDKException(-4259);

            SRP6VascoUtils.validateServerPublicValue(B, N);
            SRP6VascoUtils.validatePublicValueModN(A, N);
            // Uses this class's own private-value check, whose error codes are the -424x range
            // rather than the server's.
            validatePrivateValue(privA, N);
            SRP6VascoUtils.validateSalt(salt);
            SRP6VascoUtils.validateIdentity(identity);
            SRP6VascoUtils.validatePassword(password);

            // The inherited calculateSecret reads a, A and x. All three must be assigned before it
            // runs. Taking a and A from the caller lets the secret be computed without having
            // called generateClientCredentials on this instance.
            this.a = privA;
            this.A = A;
            // x is derived from salt, identity and password with the digest chosen at init, so it
            // must use the same mechanism as the verifier.
            this.x = SRP6Util.calculateX(digest, N, salt, identity, password);

            this.calculateSecret(B);
            // S is hashed with the mechanism from init to give K. The output length follows that
            // mechanism.
            return new UtilitiesSDKCryptoResponse(0, SRP6VascoUtils.digestNumber(digest, S));
        }catch (UtilitiesSDKException e){
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }catch(CryptoException e){
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Verifies the server evidence message <code>M2</code> received from the server.<br>
     * <br>
     *
     * The expected value is <code>M2 = H( A | M1 | K )</code><br>
     * Where <code>|</code> denotes concatenation.
     *
     * @param serverEvidenceMessage The server evidence message <code>M2</code>. Not <code>null</code>.
     * @param clientEvidenceMessage The client evidence message <code>M1</code>. Not <code>null</code>.
     * @param A The client public value. Not <code>null</code>.
     * @param K The shared key. Not <code>null</code>.
     * @return <code>true</code> if the received <code>M2</code> matches the computed one.
     * @throws UtilitiesSDKException If the client is not initialized or a parameter is invalid.
     * @see {@link SRP6VascoServer#verifyClientEvidenceMessage(byte[], BigInteger, BigInteger, byte[], byte[], byte[])}
     */
    public boolean verifyServerEvidenceMessage(byte[] serverEvidenceMessage, byte[] clientEvidenceMessage, BigInteger A, byte[] K) throws UtilitiesSDKException {
        try{
            if (!initialized) throw new UtilitiesSDKException(-4259);

            // M2 must have the length of a hash, or -4253; null gives -4252.
            validateServerEvidence(serverEvidenceMessage);
            SRP6VascoUtils.validateClientEvidence(clientEvidenceMessage);
            SRP6VascoUtils.validatePublicValueModN(A, N);
            SRP6VascoUtils.validateSessionKey(K);

            // The mechanism is recovered from the digest set at init, so M2 is hashed with the
            // same algorithm as the key exchange.
            UtilitiesSDKCryptoResponse sEvidenceMessage = SRP6VascoUtils.calculateServerEvidenceMessage(SRP6VascoUtils.getMechanism(digest), clientEvidenceMessage, A, K);
            if (sEvidenceMessage.getReturnCode() != 0)
                throw new UtilitiesSDKException(sEvidenceMessage.getReturnCode());

            // A mismatch, including a length difference, gives false rather than an exception.
            return Arrays.equals(serverEvidenceMessage, sEvidenceMessage.getOutputData());
        }catch (UtilitiesSDKException e){
            throw e;
        }catch(Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Validates the given private value <code>a</code>
     *
     * @param privA The private value <var>a</var>
     * @param N The safe prime
     */
    private static void validatePrivateValue(BigInteger privA, BigInteger N) throws UtilitiesSDKException {
        if (privA == null)
            throw new UtilitiesSDKException(-4243);
        // Rejects zero and every multiple of N. For example, with N = 23 both 0 and 46 give -4242.
        if (BigInteger.ZERO.equals(privA) || privA.mod(N).equals(BigInteger.ZERO))
            throw new UtilitiesSDKException(-4242);
        // The unsigned encoding may be at most 256 bytes, which is 2048 bits.
        if (BigIntegers.asUnsignedByteArray(privA).length > 256)
            throw new UtilitiesSDKException(-4244);
    }

    /**
     * Validates the given server evidence <code>M2</code>
     *
     * @param M2 The server evidence message. Not <code>null</code>.
     */
    private static void validateServerEvidence(byte[] M2) throws UtilitiesSDKException {
        if (M2 == null )
            throw new UtilitiesSDKException(-4252);
        if (!SRP6VascoUtils.isHashLength(M2.length))
            throw new UtilitiesSDKException(-4253);
    }
}
