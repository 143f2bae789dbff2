package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.util.BigIntegers;

/**
 * <p>
 * Implements the server side SRP-6 protocol. Note that this class is stateful, and therefore NOT threadsafe.
 * This implementation of SRP is based on the optimized message sequence put forward by Thomas Wu in the paper
 * "SRP-6: Improvements and Refinements to the Secure Remote Password Protocol, 2002"
 * </p>
 * <p>
 * This SRP server is initialized with the parameters <var>N</var> (a safe prime - see {@link BigInteger#isProbablePrime(int)}),
 * <var>g</var> (a generator of the group $Z_N$) and <var>v</var> (the password verifier), a hash mechanism and a source of
 * secure randomness. The hash mechanism, <var>N</var> and <var>g</var> must match the values used by the password verifier creator (at the client)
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
 *  x = H(s, p)                 (user enters password)
 *  S = (B - kg^x) ^ (a + ux)       (computes session key)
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
 * The values <var>g</var>, <var>N</var>, <var>v</var>, <var>s</var>, <var>B</var>, <var>H(.)</var> are publicly known, while <var>x</var>, <var>a</var>, <var>b</var>,
 * <var>I</var>, <var>p</var> are private.
 * </p>
 */
public class SRP6VascoServer extends SRP6Server {
    /**
     * Set only after all checks and super.init succeed. Operations test it and fail with -4260 (or
     * null) while it is false.
     */
    private boolean initialized = false;

    /**
     * Initialises the server to accept a login attempt from a client.
     *
     * @param N The safe prime associated with the client's verifier. Not <code>null</code>.
     * @param g The group parameter associated with the client's verifier. Not <code>null</code>.
     * @param v The client's verifier. Not <code>null</code>.
     * @param mechanism The hash mechanism to use (1 = MD5, 2 = SHA-1, 3 = SHA-256).
     * @param random The source of secure randomness to use with the protocol. Not <code>null</code>.
     */
    public void init(BigInteger N, BigInteger g, BigInteger v, byte mechanism, SecureRandom random) throws UtilitiesSDKException {
        try{
            SRP6VascoUtils.validateModulus(N);
            SRP6VascoUtils.validateGenerator(g);
            validateVerifier(v);
            SRP6VascoUtils.validateMechanism(mechanism);

            if(random == null) throw new UtilitiesSDKException(-4258);

            super.init(N, g, v, SRP6VascoUtils.createDigest(mechanism), random);
            initialized = true;

        }catch ( UtilitiesSDKException e ) {
            throw e;
        }catch ( Exception e ) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * {@inheritDoc}
     * Returns <code>null</code> if the server is not initialized.
     */
    @Override
    public BigInteger generateServerCredentials() {
        // When uninitialized this returns null instead of throwing, so callers must test the
        // result.
        if ( !initialized )
            return null;
        return super.generateServerCredentials();
    }


    /**
     * Returns the private value <var>b</var>
     */
    public BigInteger getPrivB(){return b;}

    /**
     * Calculates the hashed secret; <code>K = H(S)</code>.
     * <br><br>
     * Where <code>S = (A * v^u) ^ b</code> shared
     *
     * @param B The server's public credentials - Key <code>B</code> from server. Not <code>null</code>.
     * @param privB The server's private key <code>b</code>. Not <code>null</code>.
     * @param A The client's public credentials - Key <code>A</code> sent from client. Not <code>null</code>.
     * @return The hash of the shared secret, or the error code. Will not be <code>null</code>.
     * @see {@link SRP6VascoClient#calculateHashedSecret(BigInteger, BigInteger, BigInteger, byte[], byte[], byte[])}
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger B, BigInteger privB, BigInteger A) {
        try {
            if (!initialized) throw new UtilitiesSDKException(-4260);

            SRP6VascoUtils.validateServerPublicValue(B, N);
            // Server private-value codes are -4236 to -4238, distinct from the client's -4242 to
            // -4244.
            validatePrivateValue(privB, N);
            SRP6VascoUtils.validatePublicValueModN(A, N);

            // The inherited calculateSecret reads b, B and the v from init. u is taken from A and
            // B, so both fields must be set before the call below.
            this.b = privB;
            this.B = B;

            // A is checked again by the inherited code. A CryptoException from it is reported as
            // -4299.
            this.calculateSecret(A);

            // The result is K = H(S) with the mechanism from init. Errors are returned as codes,
            // not thrown.
            return new UtilitiesSDKCryptoResponse(0, SRP6VascoUtils.digestNumber(digest, S));
        }catch (UtilitiesSDKException e){
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }catch(CryptoException e){
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }
    /**
     * Verifies the client evidence message against the given values.<br>
     * Uses {@link SRP6VascoUtils#calculateClientEvidenceMessage(byte, BigInteger, BigInteger, BigInteger, BigInteger, byte[], byte[], byte[]) }
     *
     * @param clientEvidenceMessage The client evidence message <code>M1</code>. Not <code>null</code>.
     * @param A The client public value. Not <code>null</code>.
     * @param B The server public value. Not <code>null</code>.
     * @param K The shared key. Not <code>null</code>.
     * @param salt The server salt value. Not <code>null</code>.
     * @param identity The identity string. Not <code>null</code>.
     * @return <code>true</code> if the received <code>M1</code> matches the computed one.
     * @throws UtilitiesSDKException If the server is not initialized or a parameter is invalid.
     * @see {@link SRP6VascoClient#verifyServerEvidenceMessage(byte[], byte[], BigInteger, byte[])}
     */
    public boolean verifyClientEvidenceMessage(byte[] clientEvidenceMessage, BigInteger A, BigInteger B, byte[] K, byte[] salt, byte[] identity) throws UtilitiesSDKException {
        try{
            if (!initialized) throw new UtilitiesSDKException(-4260);

            SRP6VascoUtils.validateClientEvidence(clientEvidenceMessage);
            SRP6VascoUtils.validatePublicValueModN(A, N);
            SRP6VascoUtils.validateServerPublicValue(B, N);
            SRP6VascoUtils.validateSessionKey(K);
            SRP6VascoUtils.validateSalt(salt);
            SRP6VascoUtils.validateIdentity(identity);

            // The helper takes identity before salt, the reverse of this method's parameter order.
            UtilitiesSDKCryptoResponse evidenceMessage = SRP6VascoUtils.calculateClientEvidenceMessage(SRP6VascoUtils.getMechanism(digest), N, g, A, B, K, identity, salt);
            if (evidenceMessage.getReturnCode() != 0)
                throw new UtilitiesSDKException(evidenceMessage.getReturnCode());

            // Returns false on any mismatch, including a different length.
            return Arrays.equals(clientEvidenceMessage, evidenceMessage.getOutputData());
        }catch (UtilitiesSDKException e){
            throw e;
        }catch(Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Validates the given private value <code>b</code>
     */
    private static void validatePrivateValue(BigInteger privB, BigInteger N) throws UtilitiesSDKException {
        if (privB == null)
            throw new UtilitiesSDKException(-4237);
        // Rejects zero and any multiple of N, so b mod N is never zero.
        if (BigInteger.ZERO.equals(privB) || privB.mod(N).equals(BigInteger.ZERO))
            throw new UtilitiesSDKException(-4236);
        if (BigIntegers.asUnsignedByteArray(privB).length > 256)
            throw new UtilitiesSDKException(-4238);
    }

    /**
     * Validates the given verifier <code>v</code>
     */
    private static void validateVerifier(BigInteger v) throws UtilitiesSDKException {
        // Null and zero share code -4256. Unlike the other checks, v is not tested against N.
        if ( v == null || BigInteger.ZERO.equals(v))
            throw new UtilitiesSDKException(-4256);
        // The unsigned encoding may be at most 256 bytes (2048 bits).
        if ( BigIntegers.asUnsignedByteArray(v).length > 256 )
            throw new UtilitiesSDKException(-4257);
    }
}
