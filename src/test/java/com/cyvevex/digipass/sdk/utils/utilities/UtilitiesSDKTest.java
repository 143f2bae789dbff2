/*
 * Compares UtilitiesSDK's hash, HMAC and AES functions against the JDK's MessageDigest, Mac and
 * Cipher on the same inputs, then maps bad inputs to return codes. Every call returns a
 * UtilitiesSDKCryptoResponse holding a return code, 0 on success, and the output bytes. Mechanisms
 * 1 to 3 select MD5, SHA-1 and SHA-256. Algorithm 3 is AES, with modes 1 to 4 selecting ECB, CBC,
 * CFB and CTR.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class UtilitiesSDKTest {

	/**
	 * Seeding Random with n means each length always yields the same bytes, so a failure repeats
	 * exactly.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void hashAndHmacMatchTheJdk() throws Exception {
		String[] names = {"MD5", "SHA-1", "SHA-256"};
		byte[] data = bytes(100);
		byte[] key = bytes(32);
		for (byte mech = 1; mech <= 3; mech++) {
			String name = names[mech - 1];
			UtilitiesSDKCryptoResponse hash = UtilitiesSDK.hash(mech, data);
			assertEquals(0, hash.getReturnCode());
			assertArrayEquals(MessageDigest.getInstance(name).digest(data), hash.getOutputData());
			// The JDK HMAC name drops the hyphen: "SHA-256" becomes "HmacSHA256".
			Mac mac = Mac.getInstance("Hmac" + name.replace("-", ""));
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
			assertArrayEquals(mac.doFinal(data), UtilitiesSDK.hmac(mech, data, key).getOutputData());
		}
	}

	@Test
	public void aesModesMatchTheJdk() throws Exception {
		String[] modes = {"ECB", "CBC", "CFB", "CTR"};
		byte[] iv = bytes(16);
		for (int keyLength : new int[] {16, 32}) {
			byte[] key = bytes(keyLength);
			for (byte mode = 1; mode <= 4; mode++) {
				// The stream modes take any length, the block modes whole blocks.
				byte[] data = bytes(mode <= 2 ? 48 : 45);
				Cipher jdk = Cipher.getInstance("AES/" + modes[mode - 1] + "/NoPadding");
				// Only ECB takes no IV. The SDK still receives iv for mode 1, and its ECB output
				// must match anyway.
				if (mode == 1) {
					jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				} else {
					jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				}
				byte[] expected = jdk.doFinal(data);
				UtilitiesSDKCryptoResponse enc = UtilitiesSDK.encrypt((byte) 3, mode, key, iv, data);
				assertEquals(0, enc.getReturnCode());
				assertArrayEquals(expected, enc.getOutputData());
				// Decrypting the JDK ciphertext must return the original data, which checks the
				// decrypt direction too.
				assertArrayEquals(data, UtilitiesSDK.decrypt((byte) 3, mode, key, iv, expected).getOutputData());
			}
		}
	}

	@Test
	public void eachErrorCode() {
		byte[] key = bytes(16);
		byte[] iv = bytes(16);
		byte[] data = bytes(32);
		// The bad inputs are unknown selectors (hash 4, hmac 0, algorithm 1 with mode 4), giving
		// -4201. Mode 5 gives -4202. A null or empty key gives -4203, and a 15-byte AES key gives
		// -4204.
		assertEquals(-4201, UtilitiesSDK.hash((byte) 4, data).getReturnCode());
		assertEquals(-4201, UtilitiesSDK.hmac((byte) 0, data, key).getReturnCode());
		assertEquals(-4201, UtilitiesSDK.encrypt((byte) 1, (byte) 4, key, iv, data).getReturnCode());
		assertEquals(-4202, UtilitiesSDK.decrypt((byte) 3, (byte) 5, key, iv, data).getReturnCode());
		assertEquals(-4203, UtilitiesSDK.encrypt((byte) 3, (byte) 4, null, iv, data).getReturnCode());
		assertEquals(-4203, UtilitiesSDK.hmac((byte) 3, data, new byte[0]).getReturnCode());
		assertEquals(-4204, UtilitiesSDK.encrypt((byte) 3, (byte) 4, bytes(15), iv, data).getReturnCode());
		// Null or empty data gives -4205. An 8-byte or null IV gives -4206. 30 bytes under ECB,
		// which is not a whole number of 16-byte blocks, gives -4207.
		assertEquals(-4205, UtilitiesSDK.hash((byte) 3, null).getReturnCode());
		assertEquals(-4205, UtilitiesSDK.hmac((byte) 3, null, key).getReturnCode());
		assertEquals(-4205, UtilitiesSDK.decrypt((byte) 3, (byte) 4, key, iv, new byte[0]).getReturnCode());
		assertEquals(-4206, UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, bytes(8), data).getReturnCode());
		assertEquals(-4206, UtilitiesSDK.decrypt((byte) 3, (byte) 4, key, null, data).getReturnCode());
		assertEquals(-4207, UtilitiesSDK.encrypt((byte) 3, (byte) 1, key, null, bytes(30)).getReturnCode());
	}
}
