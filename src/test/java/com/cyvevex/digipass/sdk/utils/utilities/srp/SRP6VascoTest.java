/*
 * Runs a full SRP-6 exchange between SRP6VascoClient and SRP6VascoServer over Bouncy Castle's RFC
 * 5054 2048-bit group, for mechanisms 1 and 2. The server starts from a verifier made by
 * calculateV, and both sides then produce ephemeral keys. The client derives K and its evidence
 * M1, which the server checks with its own K. The server's M2 is then checked by the client.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.junit.Test;

public class SRP6VascoTest {

	@Test
	public void md5AndSha1ExchangesVerifyBothEvidences() throws Exception {
		BigInteger N = SRP6StandardGroups.rfc5054_2048.getN();
		BigInteger g = SRP6StandardGroups.rfc5054_2048.getG();
		byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.UTF_8);
		byte[] identity = "alice".getBytes(StandardCharsets.UTF_8);
		byte[] password = "correct-horse".getBytes(StandardCharsets.UTF_8);
		for (byte mechanism = 1; mechanism <= 2; mechanism++) {
			SRP6VascoServer server = new SRP6VascoServer();
			server.init(N, g, SRP6VascoUtils.calculateV(mechanism, N, g, salt, identity, password), mechanism, new SecureRandom());
			SRP6VascoClient client = new SRP6VascoClient();
			client.init(N, g, mechanism, new SecureRandom());
			BigInteger B = server.generateServerCredentials();
			BigInteger A = client.generateClientCredentials();

			byte[] K = client.calculateHashedSecret(B, A, client.getPrivA(), salt, identity, password).getOutputData();
			// K is 16 bytes for mechanism 1 and 20 for mechanism 2.
			assertEquals(mechanism == 1 ? 16 : 20, K.length);
			byte[] m1 = SRP6VascoUtils.calculateClientEvidenceMessage(mechanism, N, g, A, B, K, identity, salt).getOutputData();
			// The server derives K from B, its private b and A. M1 verifies only if both sides' K
			// agree, so this checks K without comparing it directly.
			assertTrue(server.verifyClientEvidenceMessage(m1, A, B, server.calculateHashedSecret(B, server.getPrivB(), A).getOutputData(), salt, identity));
			byte[] m2 = SRP6VascoUtils.calculateServerEvidenceMessage(mechanism, m1, A, K).getOutputData();
			assertTrue(client.verifyServerEvidenceMessage(m2, m1, A, K));
			// deriveKey must succeed on K of either length.
			assertEquals(0, SRP6VascoUtils.deriveKey(K, (byte) 0xB0).getReturnCode());
		}
	}
}
