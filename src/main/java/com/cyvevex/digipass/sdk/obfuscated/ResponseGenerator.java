/*
 * Produces one-time passwords, challenge responses, signatures and derivation codes from an
 * unlocked instance. Each call first has ValidationManager unlock the vectors with the password or
 * key, then resolves the application and validates the optional inputs. It then computes the
 * moving factor and MAC and returns the code together with the rewritten dynamic vector. The
 * caller must store that vector to keep the advanced counter and the last use time.
 * applicationKey, mac, otp, derivationCode and esData fix byte formats that the server recomputes,
 * so changing any of them changes every generated value.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Responses, challenge responses, signatures and derivation codes. The OTP is HMAC-SHA-256 under
 * the application key of the output kind, the moving factor (time step of client time plus
 * clientServerTimeShift, or the event counter), and the challenge, data fields and score where
 * given, truncated to the application's digits. The ES variants add that data encrypted to the
 * server's RSA public key (hex of its X.509 encoding) with OAEP SHA-256.
 */
public final class ResponseGenerator {

    /**
     * Counted in chars; mac stores the length in one byte, which 64 fits.
     */
    public static final int MAX_CHALLENGE_LENGTH = 64;
    public static final int MAX_DATA_FIELDS = 8;
    /**
     * Lengths up to 1024 chars need two length bytes, which mac writes.
     */
    public static final int MAX_DATA_FIELD_LENGTH = 1024;
    /**
     * Fixes SHA-256 for both the OAEP digest and MGF1, rather than leaving them to the provider's
     * defaults for this transformation.
     */
    public static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private ResponseGenerator() {
    }

    public static GenerationResponse generate(final byte[] staticVector, final byte[] dynamicVector, final long clientServerTimeShift,
                                              final int cryptoApplicationIndex, final byte[] password, final int passwordAsStringLength,
                                              final byte[] encryptionKey, final boolean useEncryptionKey, final String challenge,
                                              final boolean useChallenge, final String[] dataFields, final boolean useDataFields,
                                              final String platformFingerprint, final String serverPublicKey, final boolean useServerPublicKey,
                                              final byte score, final boolean useScore, final byte outputKind) {
        try {
            final ValidationManager.Unlocked u = ValidationManager.unlock(staticVector, dynamicVector, password, passwordAsStringLength,
                    encryptionKey, useEncryptionKey, platformFingerprint);
            // The application, kind, challenge, data field and server key checks all run before
            // the counter moves, so a call rejected by them does not consume an event counter
            // value.
            final int position = enabledPosition(u, cryptoApplicationIndex);
            final StaticVector.Application app = u.sv.applications.get(position);
            // outputKind 1, 2 or 3 selects bit 0, 1 or 2 of app.kinds, and the application must
            // allow that kind.
            if (outputKind < 1 || outputKind > 3 || (app.kinds & (1 << (outputKind - 1))) == 0) {
                throw new ReturnCodes.Failure(ReturnCodes.APPLICATION_KIND, u.dv);
            }
            if (useChallenge) {
                checkChallenge(challenge, u.dv);
            }
            if (useDataFields && !validDataFields(dataFields)) {
                throw new ReturnCodes.Failure(ReturnCodes.DATA_FIELDS_INVALID, u.dv);
            }
            final PublicKey serverKey = useServerPublicKey ? serverKey(serverPublicKey, u.dv) : null;
            final long now = System.currentTimeMillis() / 1000 + clientServerTimeShift;
            final long factor;
            // A positive time step makes the application time based: 1,000,000 s with a 30 s step
            // gives factor 33,333, and floorDiv keeps negative times on the lower step.
            if (app.timeStep > 0) {
                factor = Math.floorDiv(now, app.timeStep);
            } else {
                factor = u.dv.counters[position];
                // Event based: the current counter is used and the next one stored, wrapping from
                // 2^32 − 1 to 0, as the vector's four bytes require.
                u.dv.counters[position] = (factor + 1) & 0xFFFFFFFFL;
            }
            // lastUse records server-adjusted time, not local time.
            u.dv.lastUse = now;
            // The challenge and data fields enter the MAC only when their flags are set, even if
            // values are passed.
            final byte[] mac = mac(applicationKey(u.seed, app.index), outputKind, factor,
                    useChallenge ? challenge : null, useDataFields ? dataFields : null, score, useScore);
            final String encrypted = serverKey == null ? null
                    : ByteUtils.hex(encryptForServer(serverKey, esData(u.sv.serialNumber, app.index, outputKind, factor, mac)));
            // The advanced counter exists only in this returned vector.
            return new GenerationResponse(ReturnCodes.SUCCESS, u.dv.status, u.dv.toBytes(), u.dv.attemptsLeft, otp(mac, app.digits), encrypted);
        } catch (ReturnCodes.Failure f) {
            return new GenerationResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft, null, null);
        } catch (RuntimeException e) {
            return new GenerationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static GenerateDerivationCodeResponse generate(final byte[] staticVector, final byte[] dynamicVector, final long clientServerTimeShift,
                                                          final int cryptoApplicationIndex, final byte[] password, final int passwordAsStringLength,
                                                          final byte[] encryptionKey, final boolean useEncryptionKey, final String challenge,
                                                          final String platformFingerprint) {
        try {
            final ValidationManager.Unlocked u = ValidationManager.unlock(staticVector, dynamicVector, password, passwordAsStringLength,
                    encryptionKey, useEncryptionKey, platformFingerprint);
            final int position = enabledPosition(u, cryptoApplicationIndex);
            // Derivation always requires a challenge; there is no flag and no kind check, and the
            // counters stay unchanged.
            checkChallenge(challenge, u.dv);
            u.dv.lastUse = System.currentTimeMillis() / 1000 + clientServerTimeShift;
            final String code = derivationCode(applicationKey(u.seed, u.sv.applications.get(position).index), challenge);
            return new GenerateDerivationCodeResponse(ReturnCodes.SUCCESS, u.dv.status, u.dv.toBytes(), u.dv.attemptsLeft, code);
        } catch (ReturnCodes.Failure f) {
            return new GenerateDerivationCodeResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            return new GenerateDerivationCodeResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Position of an enabled application of the instance.
     */
    private static int enabledPosition(final ValidationManager.Unlocked u, final int index) throws ReturnCodes.Failure {
        final int position = u.sv.position(index);
        if (position < 0) {
            throw new ReturnCodes.Failure(ReturnCodes.APPLICATION_UNKNOWN, u.dv);
        }
        if (!u.dv.enabled[position]) {
            throw new ReturnCodes.Failure(ReturnCodes.APPLICATION_DISABLED, u.dv);
        }
        return position;
    }

    private static void checkChallenge(final String challenge, final DynamicVector dv) throws ReturnCodes.Failure {
        // Rejects null, empty and over-64-character challenges, with the vector attached so the
        // caller keeps its state.
        if (challenge == null || challenge.isEmpty() || challenge.length() > MAX_CHALLENGE_LENGTH) {
            throw new ReturnCodes.Failure(ReturnCodes.CHALLENGE_INVALID, dv);
        }
    }

    private static boolean validDataFields(final String[] dataFields) {
        // Between 1 and 8 fields, each of 1 to 1024 characters; a null field fails too.
        if (dataFields == null || dataFields.length == 0 || dataFields.length > MAX_DATA_FIELDS) {
            return false;
        }
        for (String field : dataFields) {
            if (field == null || field.isEmpty() || field.length() > MAX_DATA_FIELD_LENGTH) {
                return false;
            }
        }
        return true;
    }

    private static PublicKey serverKey(final String serverPublicKey, final DynamicVector dv) throws ReturnCodes.Failure {
        final byte[] encoded = ByteUtils.unhex(serverPublicKey);
        try {
            // The hex must be an X.509 encoding of an RSA key; a null from unhex, or any other key
            // type, ends in the catch below.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new ReturnCodes.Failure(ReturnCodes.SERVER_PUBLIC_KEY_INVALID, dv);
        }
    }

    // The parts below are the format that the authentication server recomputes.

    public static byte[] applicationKey(final byte[] seed, final int index) {
        // The index enters the HMAC as one byte, so each application gets its own key derived from
        // the one seed.
        return ByteUtils.hmac(seed, "application", index);
    }

    /**
     * HMAC of kind, moving factor (8 bytes) and, where given, challenge, data fields (each with its
     * length) and score.
     */
    public static byte[] mac(final byte[] applicationKey, final int outputKind, final long factor, final String challenge,
                             final String[] dataFields, final byte score, final boolean useScore) {
        // The factor is big-endian: 33,333 gives 00 00 00 00 00 00 82 35 after the kind byte.
        final byte[] factorBytes = ByteBuffer.allocate(8).putLong(factor).array();
        byte[] data = ByteUtils.concat(outputKind, factorBytes);
        if (challenge != null) {
            // Tag 1, then the length as one byte, then the text as UTF-8.
            data = ByteUtils.concat(data, 1, challenge.length(), challenge);
        }
        if (dataFields != null) {
            data = ByteUtils.concat(data, 2, dataFields.length);
            for (String field : dataFields) {
                // Tag 2 and the field count come first. Each field's length is then two big-endian
                // bytes, so a 300-char field writes 01 2C.
                data = ByteUtils.concat(data, field.length() >> 8, field.length(), field);
            }
        }
        if (useScore) {
            // Tag 3 and the score byte; with useScore false, the score does not enter the MAC at
            // all.
            data = ByteUtils.concat(data, 3, score);
        }
        return ByteUtils.hmac(applicationKey, data);
    }

    /**
     * Dynamic truncation to a number of digits (31 bits, left-padded with zeros).
     */
    public static String otp(final byte[] mac, final int digits) {
        // The last byte's low nibble picks an offset from 0 to 15, so offset + 3 stays inside the
        // 32-byte MAC.
        final int offset = mac[mac.length - 1] & 0x0F;
        // The top bit is masked to give a 31-bit value; for example, 1,234,567,890 with 6 digits
        // gives 567890.
        final long value = ((mac[offset] & 0x7FL) << 24) | ((mac[offset + 1] & 0xFFL) << 16) | ((mac[offset + 2] & 0xFFL) << 8) | (mac[offset + 3] & 0xFFL);
        final StringBuilder out = new StringBuilder(Long.toString(value % (long) Math.pow(10, digits)));
        // Left padding keeps the width: a value of 42 at 6 digits gives "000042".
        while (out.length() < digits) {
            out.insert(0, '0');
        }
        return out.toString();
    }

    public static String derivationCode(final byte[] applicationKey, final String challenge) {
        // The first 16 HMAC bytes, written as 32 hex characters.
        return ByteUtils.hex(Arrays.copyOf(ByteUtils.hmac(applicationKey, "derivation", challenge), 16));
    }

    /**
     * What the ES variants encrypt: serial number, application index, kind, moving factor and MAC.
     */
    private static byte[] esData(final String serialNumber, final int index, final int outputKind, final long factor, final byte[] mac) {
        // Serial number as UTF-8, index and kind as one byte each, the factor as 8 bytes and the
        // 32-byte MAC, which makes 42 bytes plus the serial number.
        return ByteUtils.concat(serialNumber, index, outputKind, ByteBuffer.allocate(8).putLong(factor).array(), mac);
    }

    private static byte[] encryptForServer(final PublicKey key, final byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP);
            // OAEP with SHA-256 limits the input to the key size less 66 bytes, which is 190 bytes
            // for a 2048-bit key.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any cipher failure becomes a runtime exception, which generate reports as an
            // internal error.
            throw new IllegalStateException(e);
        }
    }
}
