/*
 * Holds static constants only; the private constructor blocks instances, and the values are read
 * once, when the class loads.
 */
package com.cyvevex.dsapp.client.obfuscated;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The one SRP group every DSAPP call uses: the 2048-bit group of RFC 5054, and its source of randomness.
 */
public final class SRPGroup {

    public static final BigInteger MODULUS = SRP6StandardGroups.rfc5054_2048.getN();
    public static final BigInteger GENERATOR = SRP6StandardGroups.rfc5054_2048.getG();
    public static final SecureRandom RANDOM = new SecureRandom();

    private SRPGroup() {
    }
}
