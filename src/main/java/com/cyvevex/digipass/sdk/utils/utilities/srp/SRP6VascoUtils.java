package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;

/**
 * Static helpers shared by the client and server. Mechanism numbers are 1, 2 and 3 throughout.
 */
public final class SRP6VascoUtils extends SRP6Util {

    static Digest createDigest(byte mechanism) throws UtilitiesSDKException {
        // Validation runs first, so the default branch is reached only for 3. It exists so every
        // path returns a Digest.
        validateMechanism(mechanism);
        switch(mechanism){
            case 1:
                return new MD5Digest();
            case 2:
                return new SHA1Digest();
            case 3:
            default:
                return new SHA256Digest();
        }
    }

    /**
     * The reverse of createDigest. Any other Digest type gets -4201, the same code as an invalid
     * mechanism number.
     */
    static byte getMechanism(Digest digest) throws UtilitiesSDKException {
        if (digest instanceof MD5Digest )
            return 1;
        if (digest instanceof SHA1Digest )
            return 2;
        if (digest instanceof SHA256Digest )
            return 3;

        throw new UtilitiesSDKException(-4201);
    }

    static void validateMechanism(byte mechanism) throws UtilitiesSDKException {
        switch(mechanism) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new UtilitiesSDKException(-4201);
        }
    }

    static void validateGenerator(BigInteger g) throws UtilitiesSDKException {
        if ( g == null || BigInteger.ZERO.equals(g) )
            throw new UtilitiesSDKException(-4245);
    }

    static void validateModulus(BigInteger N) throws UtilitiesSDKException {
        if ( N == null || BigInteger.ZERO.equals(N) )
            throw new UtilitiesSDKException(-4246);
    }


	/**
     * <code>Identity</code> validation
     *
     * @param identity The user's identity <code>I</code>. Not <code>null</code>.
     */
    static void validateIdentity(byte[] identity) throws UtilitiesSDKException {
    	if ( Util.isNullOrEmpty(identity))
    		throw new UtilitiesSDKException(-4247);
    	// Accepted lengths are 4 to 64 bytes inclusive; 3 or 65 bytes give -4248.
    	if (identity.length > 64 || identity.length < 4)
    		throw new UtilitiesSDKException(-4248);
    }

    /**
     * <code>Password</code> validation
     *
     * @param password The user's password <code>P</code>. Not <code>null</code>.
     */
    static void validatePassword(byte[] password) throws UtilitiesSDKException {
        if ( Util.isNullOrEmpty(password))
            throw new UtilitiesSDKException(-4254);
        if (password.length > 64 || password.length < 4)
            throw new UtilitiesSDKException(-4255);
    }

    /**
     * <code>Salt</code> validation
     *
     * @param salt The common salt. Not <code>null</code>.
     */
    static void validateSalt(byte[] salt) throws UtilitiesSDKException {
    	if ( Util.isNullOrEmpty(salt))
            throw new UtilitiesSDKException(-4211);
    	// Exactly 16 bytes (128 bits); any other non-empty length gives -4249.
    	if (salt.length != 16)
    		throw new UtilitiesSDKException(-4249);	
    }

    /**
    * Validates the given "public value A"
    *
    * @param A The public value. Not <code>null</code>.
    */
    static void validatePublicValue(BigInteger A) throws UtilitiesSDKException {
        if (A == null )
            throw new UtilitiesSDKException(-4240);
        if (BigInteger.ZERO.equals(A))
            throw new UtilitiesSDKException(-4239);
        if (BigIntegers.asUnsignedByteArray(A).length > 256)
        	throw new UtilitiesSDKException(-4241);
    }

    /**
     * Validates the given "public value A" modulo N
     *
     * @param A The public value. Not <code>null</code>.
     * @param N The safe prime
     */
    static void validatePublicValueModN(BigInteger A, BigInteger N) throws UtilitiesSDKException {
    	validatePublicValue(A);
        // A multiple of N gets -4239, the same code as zero.
        if (A.mod(N).equals(BigInteger.ZERO))
        	throw new UtilitiesSDKException(-4239);
    }

    /**
     * Validates the given "public value B"
     *
     * @param B The public value. Not <code>null</code>.
     * @param N The safe prime
     */
    static void validateServerPublicValue(BigInteger B, BigInteger N) throws UtilitiesSDKException {
    	if ( B == null )
    		throw new UtilitiesSDKException(-4234);
    	// Length is checked before zero and mod N, so an oversized multiple of N reports -4235.
    	if (BigIntegers.asUnsignedByteArray(B).length > 256)
    		throw new UtilitiesSDKException(-4235);
        if (BigInteger.ZERO.equals(B) || B.mod(N).equals(BigInteger.ZERO))
            throw new UtilitiesSDKException(-4233);
    }

    /**
     * Validates the given session key <code>K</code>
     *
     * @param K The session key. Not <code>null</code>.
     */
    static void validateSessionKey(byte[] K) throws UtilitiesSDKException {
        if (Util.isNullOrEmpty(K) )
            throw new UtilitiesSDKException(-4203);
        // The length of an MD5, SHA-1 or SHA-256 hash; any other non-empty length gives -4204.
        if (!isHashLength(K.length))
        	throw new UtilitiesSDKException(-4204);
    }

    /**
     * Validates the given client evidence <code>M1</code>
     *
     * @param M1 The client evidence message. Not <code>null</code>.
     */
    static void validateClientEvidence(byte[] M1) throws UtilitiesSDKException {
        if (M1 == null )
            throw new UtilitiesSDKException(-4250);
        // The length of a hash; null gives -4250 and any other length -4251.
        if (!isHashLength(M1.length))
        	throw new UtilitiesSDKException(-4251);
     }

    /** 16, 20 or 32 bytes: the hash of mechanism 1, 2 or 3. */
    static boolean isHashLength(int length) {
        return length == 16 || length == 20 || length == 32;
    }
    
	private static byte[] hashData(byte mechanism, byte[] data) throws UtilitiesSDKException {
		// Hashing goes through UtilitiesSDK.hash. A non-zero return code is rethrown as an
		// exception carrying that same code.
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(mechanism, data);
		if(response.getReturnCode() == 0)
			return response.getOutputData();
		throw new UtilitiesSDKException(response.getReturnCode());
	}

    private static byte[] digestData(Digest digest, byte[] data) throws UtilitiesSDKException {
        return hashData(getMechanism(digest), data);
    }

    private static byte[] hashNumber(byte mechanism, BigInteger value) throws UtilitiesSDKException {
        // The unsigned encoding drops the sign byte. For example, 128 encodes as {0x80} rather
        // than {0x00, 0x80}, so both peers must encode the same way.
        return hashData(mechanism, BigIntegers.asUnsignedByteArray(value));
    }

    static byte[] digestNumber(Digest digest, BigInteger value) throws UtilitiesSDKException {
        return digestData(digest, BigIntegers.asUnsignedByteArray(value));
    }

	private static byte[] xorBytes(byte[] b1, byte[] b2){
		// The result has the length of the shorter input. Hashes from one mechanism are equal in
		// length, so nothing is cut here.
		byte[] result = new byte[Math.min(b1.length, b2.length)];
		for ( int i = 0 ; i < result.length ; i++ ) {
			result[i] = (byte) (b1[i] ^ b2[i]);
		}
		return result;
	}

    /**
	 * Calculate the <code>verifier</code> value <code>v</code> from the
	 * group parameters, the salt and the user's credentials.
	 *
	 * @param mechanism
	 *            The hash algorithm <code>H(.)</code> (1 = MD5, 2 = SHA-1,
	 *            3 = SHA-256).
	 * @param N
	 *            The safe prime associated. Not <code>null</code>.
	 * @param g
	 *            The group parameter associated. Not <code>null</code>.
	 * @param salt
	 *            The common salt sent by the server. 128 bits. Not
	 *            <code>null</code>.
	 * @param identity
	 *            The user's <code>identity</code>. Not <code>null</code>.
	 * @param password
	 *            The user's <code>password</code>. Not <code>null</code>.
	 * @return The relative <code>verifier</code> value <code>v</code> as a
	 *         BigInteger object.
	 */
    public static BigInteger calculateV(byte mechanism, BigInteger N, BigInteger g, byte[] salt, byte[] identity, byte[] password) throws UtilitiesSDKException{
        try {
            validateMechanism(mechanism);
            validateModulus(N);
            validateGenerator(g);
            validateSalt(salt);
            validateIdentity(identity);
            validatePassword(password);
            SRP6VerifierGenerator vGen = new SRP6VerifierGenerator();
            // The library generator derives x from salt, identity and password with this digest.
            // It then returns v = g^x mod N.
            vGen.init(N, g, createDigest(mechanism));
            return vGen.generateVerifier(salt, identity, password);
        }catch (UtilitiesSDKException e){
            throw e;
        }catch(Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

	/**
	 * Calculates the client evidence message <code>M1</code>.<br>
	 * <br>
	 * 
	 * <code>M1 = H( H(N) XOR H(g) | H(I) | s | A | B | K )</code><br>
	 * Where <code>|</code> denotes concatenation.
	 * 
	 * @param mechanism
	 *            The hash algorithm <code>H(.)</code> (1 = MD5, 2 = SHA-1,
	 *            3 = SHA-256).
	 * @param N
	 *            The safe prime associated. Not <code>null</code>.
	 * @param g
	 *            The group parameter associated. Not <code>null</code>.
	 * @param A
	 *            The client public value. Not <code>null</code>.
	 * @param B
	 *            The server public value. Not <code>null</code>.
	 * @param K
	 *            The shared key. Not <code>null</code>.
	 * @param identity
	 *            The identity string. Not <code>null</code>.
	 * @param salt
	 *            The server salt value. Not <code>null</code>.
	 */
	public static UtilitiesSDKCryptoResponse calculateClientEvidenceMessage(byte mechanism, BigInteger N, BigInteger g,
			BigInteger A, BigInteger B, byte[] K, byte[] identity, byte[] salt) {
        try {
            validateMechanism(mechanism);
            validateModulus(N);
            validateGenerator(g);
            validatePublicValueModN(A, N);
            validateServerPublicValue(B, N);
            validateSessionKey(K);
            validateIdentity(identity);
            validateSalt(salt);
            // Writing to ByteArrayOutputStream through write(byte[]) declares IOException, which
            // the catch-all below maps to -4299.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The first field is H(N) XOR H(g), not H(N) followed by H(g).
            bos.write(xorBytes(hashNumber(mechanism, N), hashNumber(mechanism, g)));
            bos.write(hashData(mechanism, identity));
            bos.write(salt);
            // A and B are written as minimal unsigned bytes, not padded to the length of N. The
            // peer must use the same encoding or M1 will differ.
            bos.write(BigIntegers.asUnsignedByteArray(A));
            bos.write(BigIntegers.asUnsignedByteArray(B));
            bos.write(K);

            return new UtilitiesSDKCryptoResponse(0, hashData(mechanism, bos.toByteArray()));
        }catch (UtilitiesSDKException e){
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }catch(Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
	}

	/**
	 * Calculates the server evidence message <code>M2</code>.<br>
	 * <br>
	 * M2 = H( A | M1 | K)
	 * 
	 * @param mechanism
	 *            The hash algorithm <code>H(.)</code> (1 = MD5, 2 = SHA-1,
	 *            3 = SHA-256).
	 * @param clientEvidenceMessage
	 *            The client evidence message <code>M1</code>. Not <code>null</code>.
	 * @param A
	 *            The client public value. Not <code>null</code>.
	 * @param K
	 *            The shared key. Not <code>null</code>.
	 */
	public static UtilitiesSDKCryptoResponse calculateServerEvidenceMessage(byte mechanism, byte[] clientEvidenceMessage, BigInteger A,
			byte[] K) {
        try {
            validateMechanism(mechanism);
            validateClientEvidence(clientEvidenceMessage);
            // Only the plain public-value check applies, because N is not an input here and A
            // cannot be tested modulo N.
            validatePublicValue(A);
            validateSessionKey(K);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The order A, M1, K must match the peer's computation of M2.
            bos.write(BigIntegers.asUnsignedByteArray(A));
            bos.write(clientEvidenceMessage);
            bos.write(K);

            return new UtilitiesSDKCryptoResponse(0, hashData(mechanism, bos.toByteArray()));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
	}

	/**
	 * Derive an extended session key <code>EK</code> from an SRP-6 session key
	 * <code>K</code> using HMAC-SHA-256.<br>
	 * <br>
	 * EK = HMAC( K, 0x01 00 || label || 0x00 || 0x00 01 )
	 * 
	 * @param key
	 *            The shared key. Not <code>null</code>.
	 * @param label
	 *            Label byte added to the derivation input.
	 */
	public static UtilitiesSDKCryptoResponse deriveKey(byte[] key, byte label) {
		try {
			validateSessionKey(key);

			// The HMAC input is always 6 bytes. For label 0x05 it is 01 00 05 00 00 01.
			byte[] prefix = new byte[] { 0x01, 0x00 };
			byte[] suffix = new byte[] { 0x00, 0x01 };

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(prefix);
			// The byte is widened to int and write keeps the low 8 bits, so (byte) 0x80 is still
			// written as 0x80.
			bos.write(label);
			bos.write(0);
			bos.write(suffix);

			// HMAC is fixed at mechanism 3 whatever mechanism the exchange used. The key is the
			// K checked above.
			return UtilitiesSDK.hmac((byte) 3, bos.toByteArray(), key);
		}catch(UtilitiesSDKException e){
			return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}
}
