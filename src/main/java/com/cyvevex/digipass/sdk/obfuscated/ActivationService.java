/*
 * Turns either an activation code and ERC, or an XFAD and XERC, back into the instance seed, and
 * builds fresh vectors around that seed. Both activate overloads check their inputs in a fixed
 * order and unmask the seed. They verify its check and then hand it to finish, which creates a
 * not-activated dynamic vector and has ValidationManager protect the seed in it. Every failure
 * travels as a ReturnCodes.Failure and ends up as the code of an ActivationResponse; any other
 * runtime exception becomes an internal error. offlineCodes and xfad write the same formats in the
 * other direction, so each reader and its writer must change together.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Offline and online activation. The instance seed (16 bytes) travels masked: offline in the
 * activation code (decimal digits and a check digit), the mask from the static key, the ERC's salt
 * and the activation password; online in the XFAD, the mask from the XERC, the XFAD's salt and the
 * activation password. The ERC (salt and check) and the XFAD's check tell a wrong activation
 * password. Online, the response's device code proves the seed and the server's nonce.
 */
public final class ActivationService {

    /**
     * toCode and fromCode also use this as the activation code's byte count: 16 bytes give 39
     * decimal digits plus the check digit, so a valid activation code has 40 characters.
     */
    public static final int SEED_LENGTH = 16;
    // what follows the static vector in an XFAD: salt, masked seed, check and the XFAD's own check
    private static final int TAIL_LENGTH = 8 + SEED_LENGTH + 8 + 8;

    private ActivationService() {
    }

    public static ActivationResponse activate(final String staticVector, final String serialNumber, final String activationCode, final String erc,
                                              final CharSequence activationPassword, final byte[] password, final int passwordAsStringLength,
                                              final byte[] encryptionKey, final boolean useEncryptionKey, final boolean reserved,
                                              final String platformFingerprint, final byte[] dynamicVector) {
        // reserved is false in every call and has no effect
        try {
            final StaticVector sv = StaticVector.parse(staticVector);
            // The serial number must equal the one inside the static vector exactly; a null serial
            // number fails here, before the activation code is looked at.
            if (serialNumber == null || !serialNumber.equals(sv.serialNumber)) {
                throw new ReturnCodes.Failure(ReturnCodes.SERIAL_NUMBER_INVALID);
            }
            if (activationCode == null) {
                throw new ReturnCodes.Failure(ReturnCodes.ACTIVATION_CODE_NULL);
            }
            // fromCode returns null for a wrong length, a non-digit, a wrong check digit or a
            // value above 128 bits.
            final byte[] masked = ByteUtils.fromCode(activationCode, SEED_LENGTH);
            if (masked == null) {
                throw new ReturnCodes.Failure(ReturnCodes.ACTIVATION_CODE_INVALID);
            }
            // The ERC is 32 hex characters: bytes 0 to 7 are the salt used for both the mask and
            // the check, and bytes 8 to 15 are the expected check of the seed.
            final byte[] ercBytes = ByteUtils.unhex(erc);
            if (ercBytes == null || ercBytes.length != 16) {
                throw new ReturnCodes.Failure(ReturnCodes.ERC_INVALID);
            }
            final byte[] salt = Arrays.copyOf(ercBytes, 8);
            // Offline, the mask is keyed by the static vector's key; online, below, it is keyed by
            // the XERC bytes instead.
            final byte[] seed = unmask(masked, sv.staticKey, salt, activationPassword, Arrays.copyOfRange(ercBytes, 8, 16));
            return finish(sv, seed, password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint, dynamicVector, null);
        } catch (ReturnCodes.Failure f) {
            return new ActivationResponse(f.code, f.status, null, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            return new ActivationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static ActivationResponse activate(final String xfad, final String xerc, final CharSequence activationPassword, final String nonce,
                                              final byte[] password, final int passwordAsStringLength, final byte[] encryptionKey,
                                              final boolean useEncryptionKey, final boolean reserved, final String platformFingerprint,
                                              final byte[] dynamicVector) {
        try {
            // The XFAD is read and verified first, so a damaged XFAD is reported even when the
            // XERC or the nonce is also bad.
            final byte[] data = readXfad(xfad);
            final byte[] xercBytes = ByteUtils.unhex(xerc);
            if (xercBytes == null || xercBytes.length != 16) {
                throw new ReturnCodes.Failure(ReturnCodes.XERC_INVALID);
            }
            // The nonce may be any non-empty hex of even length; it only feeds the device code.
            final byte[] nonceBytes = ByteUtils.unhex(nonce);
            if (nonceBytes == null) {
                throw new ReturnCodes.Failure(ReturnCodes.NONCE_INVALID);
            }
            final StaticVector sv = staticVectorOf(data);
            // tailStart marks the salt. The masked seed follows at +8, its check at +24 and the
            // XFAD's own 8-byte check at +32; for a 143-byte XFAD, tailStart is 103.
            final int tailStart = data.length - TAIL_LENGTH;
            final byte[] seed = unmask(Arrays.copyOfRange(data, tailStart + 8, tailStart + 8 + SEED_LENGTH), xercBytes,
                    Arrays.copyOfRange(data, tailStart, tailStart + 8), activationPassword, Arrays.copyOfRange(data, tailStart + 8 + SEED_LENGTH, tailStart + 16 + SEED_LENGTH));
            return finish(sv, seed, password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint, dynamicVector,
                    onlineDeviceCode(seed, sv.serialNumber, nonceBytes));
        } catch (ReturnCodes.Failure f) {
            return new ActivationResponse(f.code, f.status, null, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            return new ActivationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    private static ActivationResponse finish(final StaticVector sv, final byte[] seed, final byte[] password, final int passwordAsStringLength,
                                             final byte[] encryptionKey, final boolean useEncryptionKey, final String platformFingerprint,
                                             final byte[] dynamicVector, final String deviceCode) throws ReturnCodes.Failure {
        if (dynamicVector != null) {
            // an earlier vector of this instance (e.g. a locked one) is replaced; it must belong to it
            DynamicVector.parse(dynamicVector, sv);
        }
        // The new vector always starts with full attempts, all applications enabled and zero
        // counters; nothing of an earlier vector is carried over, because that vector was parsed
        // only to prove it belongs here.
        final DynamicVector dv = DynamicVector.create(sv, DynamicVector.STATUS_NOT_ACTIVATED);
        // protect is given dv before dv is serialised, so whatever protect records in dv is part
        // of the returned vector.
        ValidationManager.protect(sv, dv, seed, password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint);
        return new ActivationResponse(ReturnCodes.SUCCESS, dv.status, sv.toBytes(), dv.toBytes(), dv.attemptsLeft, deviceCode);
    }

    /**
     * The XFAD's bytes after checking them: version 1, static vector length (2) and bytes, salt
     * (8), masked seed (16), check (8); then 8 bytes of SHA-256 of all that.
     */
    static byte[] readXfad(final String xfad) throws ReturnCodes.Failure {
        final byte[] bytes = ByteUtils.unhex(xfad);
        // At least 43 bytes are needed: three header bytes plus the 40-byte tail. This check also
        // makes bytes[1] and bytes[2] safe to read below.
        if (bytes == null || bytes.length < 3 + TAIL_LENGTH) {
            throw new ReturnCodes.Failure(ReturnCodes.XFAD_INVALID);
        }
        final int end = bytes.length - 8;
        // The static vector length is two big-endian bytes, and the total must then be exactly 3 +
        // svLength + 40 bytes; for example, a 100-byte static vector gives a 143-byte XFAD.
        final int svLength = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        if (bytes[0] != 1 || bytes.length != 3 + svLength + TAIL_LENGTH
                || !ByteUtils.same(Arrays.copyOf(ByteUtils.sha256(Arrays.copyOf(bytes, end)), 8), Arrays.copyOfRange(bytes, end, bytes.length))) {
            throw new ReturnCodes.Failure(ReturnCodes.XFAD_DAMAGED);
        }
        return bytes;
    }

    /**
     * Static vector carried by the bytes of a read XFAD.
     */
    static StaticVector staticVectorOf(final byte[] xfad) throws ReturnCodes.Failure {
        // Only valid on bytes returned by readXfad, whose length check guarantees that this range
        // is not negative.
        return StaticVector.parse(Arrays.copyOfRange(xfad, 3, xfad.length - TAIL_LENGTH));
    }

    private static byte[] unmask(final byte[] masked, final byte[] key, final byte[] salt, final CharSequence activationPassword,
                                 final byte[] check) throws ReturnCodes.Failure {
        // A wrong activation password gives a different mask and so a different seed, whose
        // recomputed check no longer matches the stored one.
        final byte[] seed = xor(masked, mask(key, salt, activationPassword));
        if (!ByteUtils.same(check(seed, salt), check)) {
            throw new ReturnCodes.Failure(ReturnCodes.ACTIVATION_PASSWORD_WRONG);
        }
        return seed;
    }

    // The parts below are the format that the authentication server builds.

    private static byte[] mask(final byte[] key, final byte[] salt, final CharSequence activationPassword) {
        // HMAC over the word, the salt and the password's UTF-8, cut to 16 bytes. A null password
        // counts as empty, so null and "" give the same mask.
        return Arrays.copyOf(ByteUtils.hmac(key, "activation", salt, activationPassword != null ? activationPassword : ""), SEED_LENGTH);
    }

    private static byte[] check(final byte[] seed, final byte[] salt) {
        // Keyed by the seed itself, so only the right seed reproduces these 8 bytes.
        return Arrays.copyOf(ByteUtils.hmac(seed, "check", salt), 8);
    }

    private static byte[] xor(final byte[] a, final byte[] b) {
        // The output has a's length; b must be at least as long, as it always is here, where mask
        // and seed are both 16 bytes.
        final byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /**
     * Offline: activation code (masked seed as decimal digits and a check digit) and ERC (hex of
     * salt and check), in that order.
     */
    public static String[] offlineCodes(final StaticVector sv, final byte[] seed, final CharSequence activationPassword) {
        // A fresh random salt per call means two calls for the same seed give different code
        // pairs, and each activation code works only with its own ERC.
        final byte[] salt = ByteUtils.random(8);
        return new String[]{ByteUtils.toCode(xor(seed, mask(sv.staticKey, salt, activationPassword))), ByteUtils.hex(ByteUtils.concat(salt, check(seed, salt)))};
    }

    /**
     * Online: the XFAD for a seed, masked under the XERC's bytes.
     */
    public static String xfad(final StaticVector sv, final byte[] seed, final byte[] xerc, final CharSequence activationPassword) {
        final byte[] svBytes = sv.toBytes();
        final byte[] salt = ByteUtils.random(8);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version byte 1, then the static vector length as two big-endian bytes, which is the
        // layout readXfad expects.
        out.writeBytes(new byte[]{1, (byte) (svBytes.length >> 8), (byte) svBytes.length});
        out.writeBytes(svBytes);
        out.writeBytes(ByteUtils.concat(salt, xor(seed, mask(xerc, salt, activationPassword)), check(seed, salt)));
        final byte[] content = out.toByteArray();
        // The trailing 8 bytes are the start of SHA-256 over everything before them, and readXfad
        // recomputes them.
        return ByteUtils.hex(ByteUtils.concat(content, Arrays.copyOf(ByteUtils.sha256(content), 8)));
    }

    public static String onlineDeviceCode(final byte[] seed, final String serialNumber, final byte[] nonce) {
        // HMAC keyed by the seed over the word, the nonce and the serial number's UTF-8; the first
        // 16 bytes become 32 hex characters, which tie the response to both this seed and this
        // nonce.
        return ByteUtils.hex(Arrays.copyOf(ByteUtils.hmac(seed, "online", nonce, serialNumber), 16));
    }
}
