/*
 * Checks and changes the secret that protects an instance's seed. validate and both change calls
 * go through unlock, which parses the static vector, reads the dynamic vector through open,
 * derives the encryption key, derives the storage key from it and unseals the seed. change then
 * hands the same seed and the same DynamicVector object to protect, which reseals the seed under
 * the new secret. The public methods never throw: each Failure or RuntimeException becomes a
 * response. A Failure can carry a dynamic vector with fewer attempts or a locked status, and the
 * caller has to store it.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;

/**
 * Password and key checks. The encryption key is the password's key (from the password, the
 * platform fingerprint and the vector's salt) or the key of the *WithKey calls; the storage key
 * that seals the seed comes from it. A wrong one lowers the attempts left; at zero the instance is
 * locked.
 */
public final class ValidationManager {

    private ValidationManager() {
    }

    /**
     * An instance opened with its password or key.
     */
    static final class Unlocked {
        final StaticVector sv;
        final DynamicVector dv;
        /**
         * The plain seed as unsealed, which change passes on to protect for resealing.
         */
        final byte[] seed;
        /**
         * The encryption key that was derived or given, not the storage key made from it; validate
         * hands this key back in its response.
         */
        final byte[] encryptionKey;

        Unlocked(final StaticVector sv, final DynamicVector dv, final byte[] seed, final byte[] encryptionKey) {
            this.sv = sv;
            this.dv = dv;
            this.seed = seed;
            this.encryptionKey = encryptionKey;
        }
    }

    /**
     * On success, the returned vector has its attempts reset to the maximum and the response
     * carries the encryption key; on failure, no key is returned.
     */
    public static ValidationResponse validate(final byte[] staticVector, final byte[] dynamicVector, final byte[] password,
                                              final int passwordAsStringLength, final String platformFingerprint) {
        try {
            final Unlocked u = unlock(staticVector, dynamicVector, password, passwordAsStringLength, null, false, platformFingerprint);
            return new ValidationResponse(ReturnCodes.SUCCESS, u.dv.status, u.dv.toBytes(), u.dv.attemptsLeft, u.encryptionKey);
        } catch (ReturnCodes.Failure f) {
            // A wrong secret arrives here with the lowered count or the locked status inside the
            // failure's vector, so the caller must store that vector as well.
            return new ValidationResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            // Any other runtime exception becomes INTERNAL_ERROR with its cause, and the response
            // has no vector.
            return new ValidationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static GenericResponse changePassword(final byte[] staticVector, final byte[] dynamicVector, final byte[] oldPassword, final int oldLen,
                                                 final byte[] newPassword, final int newLen, final String platformFingerprint) {
        // Password path: useKey is false, so both the old and the new secret are passwords and the
        // key arguments stay null.
        return change(staticVector, dynamicVector, oldPassword, oldLen, null, false, newPassword, newLen, null, platformFingerprint);
    }

    public static GenericResponse changeEncryptionKey(final byte[] staticVector, final byte[] dynamicVector, final byte[] oldEncryptionKey,
                                                      final byte[] newEncryptionKey) {
        // Key path: the password, its length and the fingerprint are unused, because encryptionKey
        // ignores them when useKey is true.
        return change(staticVector, dynamicVector, null, 0, oldEncryptionKey, true, null, 0, newEncryptionKey, null);
    }

    /**
     * One useKey flag governs both the old and the new secret, so this path never switches an
     * instance between password and key protection.
     */
    private static GenericResponse change(final byte[] staticVector, final byte[] dynamicVector, final byte[] oldPassword, final int oldLen,
                                          final byte[] oldKey, final boolean useKey, final byte[] newPassword, final int newLen,
                                          final byte[] newKey, final String platformFingerprint) {
        try {
            final Unlocked u = unlock(staticVector, dynamicVector, oldPassword, oldLen, oldKey, useKey, platformFingerprint);
            // If the new secret is refused, protect throws before the sealed seed is replaced, so
            // the failure leaves the old protection in place.
            protect(u.sv, u.dv, u.seed, newPassword, newLen, newKey, useKey, platformFingerprint);
            return new GenericResponse(ReturnCodes.SUCCESS, u.dv.status, u.dv.toBytes(), u.dv.attemptsLeft);
        } catch (ReturnCodes.Failure f) {
            return new GenericResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft);
        } catch (RuntimeException e) {
            return new GenericResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Reads both vectors and fails with LOCKED when the instance is locked.
     */
    static DynamicVector open(final StaticVector sv, final byte[] dynamicVector) throws ReturnCodes.Failure {
        final DynamicVector dv = DynamicVector.parse(dynamicVector, sv);
        if (dv.status == DynamicVector.STATUS_LOCKED) {
            throw new ReturnCodes.Failure(ReturnCodes.LOCKED, dv);
        }
        return dv;
    }

    /**
     * Opens the seed with the password or key. A wrong one lowers the attempts left and, at zero,
     * locks the instance; the failure then carries the changed dynamic vector.
     */
    static Unlocked unlock(final byte[] staticVector, final byte[] dynamicVector, final byte[] password, final int passwordAsStringLength,
                           final byte[] encryptionKey, final boolean useEncryptionKey, final String platformFingerprint) throws ReturnCodes.Failure {
        final StaticVector sv = StaticVector.parse(staticVector);
        final DynamicVector dv = open(sv, dynamicVector);
        if (dv.status != DynamicVector.STATUS_ACTIVATED) {
            throw new ReturnCodes.Failure(ReturnCodes.NOT_ACTIVATED, dv);
        }
        final byte[] key = encryptionKey(sv, dv, password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint);
        final byte[] seed = ByteUtils.unseal(storageKey(key), dv.sealedSeed);
        if (seed == null) {
            // The count is clamped at 0. For example, with 3 attempts left, wrong secrets take it
            // to 2 and then 1, each answered with PASSWORD_WRONG; the third takes it to 0, sets
            // the locked status and answers LOCKED.
            dv.attemptsLeft = Math.max(0, dv.attemptsLeft - 1);
            if (dv.attemptsLeft == 0) {
                dv.status = DynamicVector.STATUS_LOCKED;
                throw new ReturnCodes.Failure(ReturnCodes.LOCKED, dv);
            }
            throw new ReturnCodes.Failure(ReturnCodes.PASSWORD_WRONG, dv);
        }
        // A right secret restores every attempt in dv; the caller keeps that only by storing the
        // returned vector.
        dv.attemptsLeft = sv.maxAttempts;
        return new Unlocked(sv, dv, seed, key);
    }

    /**
     * Seals the seed under a new password (checked against the policy) or key, and makes the
     * instance active with all its attempts.
     */
    static void protect(final StaticVector sv, final DynamicVector dv, final byte[] seed, final byte[] password, final int passwordAsStringLength,
                        final byte[] encryptionKey, final boolean useEncryptionKey, final String platformFingerprint) throws ReturnCodes.Failure {
        // Policy checks apply only to a new password, never to a key. A null password skips them
        // and is then refused with PASSWORD_NULL in encryptionKey.
        if (!useEncryptionKey && password != null) {
            // Both bounds use the caller's character count, not password.length, and both are
            // inclusive: with a minimum of 6 and a maximum of 8, lengths 6, 7 and 8 pass.
            if (passwordAsStringLength < sv.passwordMinLength) {
                throw new ReturnCodes.Failure(ReturnCodes.PASSWORD_TOO_SHORT);
            }
            if (passwordAsStringLength > sv.passwordMaxLength) {
                throw new ReturnCodes.Failure(ReturnCodes.PASSWORD_TOO_LONG);
            }
            if (sv.weakPasswordCheck && PasswordUtils.isWeak(password, passwordAsStringLength)) {
                throw new ReturnCodes.Failure(ReturnCodes.PASSWORD_WEAK);
            }
        }
        // The key and its checks run before the sealed seed is assigned, and status and attempts
        // are set after it, so a refused key leaves dv as it was.
        dv.sealedSeed = ByteUtils.seal(storageKey(encryptionKey(sv, dv, password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint)), seed);
        dv.status = DynamicVector.STATUS_ACTIVATED;
        dv.attemptsLeft = sv.maxAttempts;
    }

    /**
     * useEncryptionKey chooses the path, and each path needs its own bit in sv.protection or it
     * fails with PROTECTION_NOT_ALLOWED.
     */
    private static byte[] encryptionKey(final StaticVector sv, final DynamicVector dv, final byte[] password, final int passwordAsStringLength,
                                        final byte[] encryptionKey, final boolean useEncryptionKey, final String platformFingerprint) throws ReturnCodes.Failure {
        if (useEncryptionKey) {
            if ((sv.protection & StaticVector.PROTECTION_KEY) == 0) {
                throw new ReturnCodes.Failure(ReturnCodes.PROTECTION_NOT_ALLOWED);
            }
            // A given key must be 16 to 64 bytes inclusive; a 15-byte or a 65-byte key fails with
            // ENCRYPTION_KEY_INVALID.
            if (encryptionKey == null || encryptionKey.length < 16 || encryptionKey.length > 64) {
                throw new ReturnCodes.Failure(ReturnCodes.ENCRYPTION_KEY_INVALID);
            }
            // The clone keeps the Unlocked key, and the key returned by validate, apart from the
            // caller's array.
            return encryptionKey.clone();
        }
        if ((sv.protection & StaticVector.PROTECTION_PASSWORD) == 0) {
            throw new ReturnCodes.Failure(ReturnCodes.PROTECTION_NOT_ALLOWED);
        }
        if (password == null) {
            throw new ReturnCodes.Failure(ReturnCodes.PASSWORD_NULL);
        }
        // The password key mixes the vector's salt, a fixed label, the length, the password bytes
        // and the fingerprint. The same password therefore gives a different key under another
        // salt or fingerprint. A null fingerprint is passed as an empty string.
        return ByteUtils.hmac(dv.salt, "password", passwordAsStringLength, password, 0, platformFingerprint != null ? platformFingerprint : "");
    }

    private static byte[] storageKey(final byte[] encryptionKey) {
        // A second derivation, so the encryption key that validate returns is never itself the key
        // that seals the seed.
        return ByteUtils.hmac(encryptionKey, "storage");
    }
}
