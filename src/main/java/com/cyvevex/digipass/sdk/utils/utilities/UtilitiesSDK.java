/*
 * Static wrappers over the JCA MessageDigest, Mac and Cipher that never throw. Each call returns a
 * UtilitiesSDKCryptoResponse with code 0 and output, or a negative code and null output. Arguments
 * are checked in a fixed order, so when several are wrong the first failing check picks the code.
 * Any exception from the provider becomes -4299. encrypt and decrypt share one cipher routine that
 * differs only in direction.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash, HMAC and AES operations behind one set of return codes.
 * Hash and HMAC mechanisms: 1 MD5, 2 SHA-1, 3 SHA-256. Cipher mechanism: 3 AES.
 * Modes: 1 ECB, 2 CBC, 3 CFB, 4 CTR, all without padding.
 */
public class UtilitiesSDK {

	/**
	 * Indexed by mechanism minus one; for example, mechanism 3 gives SHA-256.
	 */
	private static final String[] DIGESTS = {"MD5", "SHA-1", "SHA-256"};
	private static final String[] MODES = {"ECB", "CBC", "CFB", "CTR"};

	public static UtilitiesSDKCryptoResponse hash(byte mechanism, byte[] dataIn) {
		if (mechanism < 1 || mechanism > 3) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}
		if (dataIn == null) {
			return new UtilitiesSDKCryptoResponse(-4205);
		}
		try {
			// Only null data is rejected, so an empty array hashes normally.
			return new UtilitiesSDKCryptoResponse(0, MessageDigest.getInstance(DIGESTS[mechanism - 1]).digest(dataIn));
		} catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}

	public static UtilitiesSDKCryptoResponse hmac(byte mechanism, byte[] data, byte[] key) {
		if (mechanism < 1 || mechanism > 3) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}
		// The key is checked before the data, so a null key with null data gives -4203.
		if (key == null || key.length == 0) {
			return new UtilitiesSDKCryptoResponse(-4203);
		}
		if (data == null) {
			return new UtilitiesSDKCryptoResponse(-4205);
		}
		try {
			// Dashes are dropped to form the Mac name; for example, mechanism 2 gives HmacSHA1.
			String algorithm = "Hmac" + DIGESTS[mechanism - 1].replace("-", "");
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return new UtilitiesSDKCryptoResponse(0, mac.doFinal(data));
		} catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}

	public static UtilitiesSDKCryptoResponse encrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
		return cipher(Cipher.ENCRYPT_MODE, mechanism, mode, key, initialVector, dataIn);
	}

	public static UtilitiesSDKCryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
		return cipher(Cipher.DECRYPT_MODE, mechanism, mode, key, initialVector, dataIn);
	}

	private static UtilitiesSDKCryptoResponse cipher(int direction, byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
		if (mechanism != 3) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}
		if (mode < 1 || mode > 4) {
			return new UtilitiesSDKCryptoResponse(-4202);
		}
		if (key == null) {
			return new UtilitiesSDKCryptoResponse(-4203);
		}
		// The key must be 16, 24 or 32 bytes, the AES-128, AES-192 and AES-256 key sizes.
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			return new UtilitiesSDKCryptoResponse(-4204);
		}
		// Unlike hash and hmac, an empty array is rejected here.
		if (dataIn == null || dataIn.length == 0) {
			return new UtilitiesSDKCryptoResponse(-4205);
		}
		// ECB takes no initial vector; the other modes take one block.
		if (mode != 1 && (initialVector == null || initialVector.length != 16)) {
			return new UtilitiesSDKCryptoResponse(-4206);
		}
		// Without padding, the block modes need whole blocks.
		if (mode <= 2 && dataIn.length % 16 != 0) {
			return new UtilitiesSDKCryptoResponse(-4207);
		}
		try {
			// Mode indexes MODES; for example, mode 4 gives AES/CTR/NoPadding. CFB and CTR take
			// any length, so 5 bytes in give 5 bytes out.
			Cipher cipher = Cipher.getInstance("AES/" + MODES[mode - 1] + "/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			if (mode == 1) {
				// ECB ignores any initialVector passed in.
				cipher.init(direction, keySpec);
			} else {
				cipher.init(direction, keySpec, new IvParameterSpec(initialVector));
			}
			return new UtilitiesSDKCryptoResponse(0, cipher.doFinal(dataIn));
		} catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}
}
