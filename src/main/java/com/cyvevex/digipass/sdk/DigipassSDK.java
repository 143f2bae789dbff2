/*
 * Exposes the SDK's operations as static methods that hold no state, so callers pass the static
 * and dynamic vectors on every call. Most methods forward their arguments to an internal service
 * (ActivationService, ResponseGenerator, ValidationManager, DigipassManager, SecureChannelManager,
 * SecureChannelParser or UtilitiesSDK) and return that service's response. Most operations come in
 * three forms. A byte-password form forwards directly. A CharSequence form encodes the password,
 * calls the byte form and then wipes the encoded bytes. A key form passes an encryption key in
 * place of a password. Two methods do more than forward: isPasswordWeak is computed in this class,
 * and the crypto helpers translate the utilities' return codes.
 */
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.ActivationService;
import com.cyvevex.digipass.sdk.obfuscated.DigipassManager;
import com.cyvevex.digipass.sdk.obfuscated.PasswordEncoder;
import com.cyvevex.digipass.sdk.obfuscated.PasswordUtils;
import com.cyvevex.digipass.sdk.obfuscated.ResponseGenerator;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelManager;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelParser;
import com.cyvevex.digipass.sdk.obfuscated.ValidationManager;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * The entry point for Digipass SDK application.
 *
 * <p>This class contains the methods used to manage Digipass instances: activation (online and offline), generation
 * of cryptographic data (responses, challenge responses and signatures), password management, secure channel
 * handling and crypto utilities.</p>
 */
public final class DigipassSDK {

    /**
     * Version of the SDK.
     */
    public static final String VERSION = "4.39.0";

    //region Activation

    /**
     * Activates a Digipass instance (offline activation).
     */
    public static ActivationResponse activateOfflineWithFingerprintAndBytePassword(final String staticVector, final String serialNumber,
                                                                                   final String activationCode, final String erc, final CharSequence activationPassword,
                                                                                   final byte[] password, final int passwordAsStringLength,
                                                                                   final String platformFingerprint, final byte[] dynamicVector) {
        // This is the offline overload of ActivationService.activate, which takes the serial
        // number, activation code and erc as separate strings. The password bytes travel together
        // with the password's character count. The key slot is null and its flag is false, which
        // selects password protection. The false that follows is passed by every activation call
        // in this class.
        return ActivationService.activate(staticVector, serialNumber, activationCode, erc, activationPassword,
                password, passwordAsStringLength, null, false, false, platformFingerprint, dynamicVector);
    }

    /**
     * Converts the CharSequence password to bytes and delegates to the byte-password form.
     * passwordAsStringLength is the character count of the CharSequence. It is kept apart from the
     * encoded array, whose length PasswordEncoder decides.
     */
    public static ActivationResponse activateOfflineWithFingerprint(final String staticVector, final String serialNumber,
                                                                    final String activationCode, final String erc, final CharSequence activationPassword,
                                                                    final CharSequence password, final String platformFingerprint, final byte[] dynamicVector) {
        // A null password stays null and gets length 0, the same pair the key forms pass. A null
        // password is therefore forwarded to the service rather than rejected here.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // The response is kept in a local so that the encoded password can be wiped before the
        // response is returned.
        final ActivationResponse response = activateOfflineWithFingerprintAndBytePassword(
                staticVector, serialNumber, activationCode, erc, activationPassword, passwordBytes, passwordLength, platformFingerprint, dynamicVector);
        // Wipes this method's temporary byte copy of the password once the delegated call has
        // returned. The caller's CharSequence is not touched.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Offline key form: the password slot gets null and 0, the encryption key is passed with its
     * flag set to true, and no fingerprint is sent. This method does not wipe encryptionKey.
     */
    public static ActivationResponse activateOfflineWithKey(final String staticVector, final String serialNumber, final String activationCode,
                                                            final String erc, final CharSequence activationPassword, final byte[] encryptionKey,
                                                            final byte[] dynamicVector) {
        return ActivationService.activate(staticVector, serialNumber, activationCode, erc, activationPassword,
                null, 0, encryptionKey, true, false, null, dynamicVector);
    }

    /**
     * Activates a Digipass instance (online activation).
     */
    public static ActivationResponse activateOnlineWithFingerprintAndBytePassword(final String xfad, final String xerc,
                                                                                  final CharSequence activationPassword, final String nonce, final byte[] password,
                                                                                  final int passwordAsStringLength, final String platformFingerprint, final byte[] dynamicVector) {
        // This is the online overload of activate: xfad, xerc and nonce take the place of the
        // offline serial number, activation code and erc. The password, key and fingerprint
        // arguments follow in the same order and with the same flags as in the offline form.
        return ActivationService.activate(xfad, xerc, activationPassword, nonce,
                password, passwordAsStringLength, null, false, false, platformFingerprint, dynamicVector);
    }

    /**
     * Online counterpart of activateOfflineWithFingerprint. It encodes the password, delegates to
     * the online byte form and wipes the temporary bytes afterwards.
     */
    public static ActivationResponse activateOnlineWithFingerprint(final String xfad, final String xerc,
                                                                   final CharSequence activationPassword, final String nonce, final CharSequence password,
                                                                   final String platformFingerprint, final byte[] dynamicVector) {
        // As in the other wrappers, a null password is forwarded as null with length 0.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final ActivationResponse response = activateOnlineWithFingerprintAndBytePassword(
                xfad, xerc, activationPassword, nonce, passwordBytes, passwordLength, platformFingerprint, dynamicVector);
        // Wipes the encoded copy after the activation call has produced its response.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Online key form: the password pair is null and 0, the key is passed with flag true, and the
     * fingerprint is null.
     */
    public static ActivationResponse activateOnlineWithKey(final String xfad, final String xerc, final CharSequence activationPassword,
                                                           final String nonce, final byte[] encryptionKey, final byte[] dynamicVector) {
        return ActivationService.activate(xfad, xerc, activationPassword, nonce,
                null, 0, encryptionKey, true, false, null, dynamicVector);
    }

    //endregion

    //region Cryptographic Data Generation

    /**
     * Generates a response.
     */
    public static GenerationResponse generateResponseOnlyWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final byte[] password,
                                                                          final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                          final String platformFingerprint) {
        // Each generation call uses one 18-argument generate signature, in which every optional
        // input is a value followed by a boolean flag. Here the key, challenge, data fields,
        // server public key and score are all absent. The final byte is 1, the value every
        // response-only call in this class passes; challenge calls pass 2 and signature calls pass
        // 3.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, null, false, null, false, platformFingerprint,
                null, false, (byte) 0, false, (byte) 1);
    }

    /**
     * Wraps generateResponseOnlyWithBytePassword: it encodes the password, records its character
     * count, delegates and wipes the bytes.
     */
    public static GenerationResponse generateResponseOnly(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password,
                                                          final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        // A null password leads to a null array and length 0 rather than an exception at this
        // point.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateResponseOnlyWithBytePassword(
                staticVector, dynamicVector, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);
        // The wipe runs only after generate has returned, because the bytes are still needed
        // during the call.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Key form of the response-only call. The password pair is null and 0, and the key is passed
     * with flag true. All other slots, including the final byte 1, match the password form.
     */
    public static GenerationResponse generateResponseOnlyWithKey(final byte[] staticVector, final byte[] dynamicVector, final byte[] encryptionKey,
                                                                 final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, null, false, null, false, platformFingerprint,
                null, false, (byte) 0, false, (byte) 1);
    }

    /**
     * Deprecated form that differs from generateResponseOnlyWithBytePassword only in forwarding
     * the score byte with its flag set to true. Non-score calls pass (byte) 0 with false.
     */
    @Deprecated
    public static GenerationResponse generateResponseOnlyWithScoreAndBytePassword(final byte[] staticVector, final byte[] dynamicVector, final byte[] password,
                                                                                  final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                                  final byte score) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, null, false, null, false, platformFingerprint,
                null, false, score, true, (byte) 1);
    }

    /**
     * Encoding wrapper for the deprecated score form. Like the others, it wipes the encoded
     * password once the score form returns.
     */
    @Deprecated
    public static GenerationResponse generateResponseOnlyWithScore(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password,
                                                                   final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                   final byte score) {
        // Same null handling as the other wrappers: a null password gives a null array and length
        // 0.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateResponseOnlyWithScoreAndBytePassword(
                staticVector, dynamicVector, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Generates a challenge response.
     */
    public static GenerationResponse generateResponseFromChallengeWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                                   final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                                   final String platformFingerprint) {
        // Challenge form: the challenge string goes into its slot with the flag set to true, and
        // the final byte is 2. The challenge is forwarded as given, with no format check in this
        // class.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, challenge, true, null, false, platformFingerprint,
                null, false, (byte) 0, false, (byte) 2);
    }

    /**
     * Encoding wrapper for the challenge form. The challenge itself is passed through untouched,
     * and only the password is converted and wiped.
     */
    public static GenerationResponse generateResponseFromChallenge(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                   final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                   final String platformFingerprint) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // Delegates to the byte-password challenge form so that the call layout stays in one
        // place.
        final GenerationResponse response = generateResponseFromChallengeWithBytePassword(
                staticVector, dynamicVector, challenge, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Key form of the challenge response. It has the same layout as the password form, but the
     * password pair becomes null and 0, and the key comes with flag true.
     */
    public static GenerationResponse generateResponseFromChallengeWithKey(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                          final byte[] encryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, challenge, true, null, false, platformFingerprint,
                null, false, (byte) 0, false, (byte) 2);
    }

    /**
     * Deprecated challenge form with a score: the score is forwarded with flag true, and
     * everything else matches the non-score challenge call, including the final byte 2.
     */
    @Deprecated
    public static GenerationResponse generateResponseFromChallengeWithScoreAndBytePassword(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                                           final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                                           final byte score) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, challenge, true, null, false, platformFingerprint,
                null, false, score, true, (byte) 2);
    }

    /**
     * Encoding wrapper for the deprecated challenge-with-score form.
     */
    @Deprecated
    public static GenerationResponse generateResponseFromChallengeWithScore(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                            final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                            final byte score) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateResponseFromChallengeWithScoreAndBytePassword(
                staticVector, dynamicVector, challenge, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Generates a signature.
     */
    public static GenerationResponse generateSignatureWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                                       final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                       final String platformFingerprint) {
        // Signature form: dataFields is forwarded with flag true, and the final byte is 3. The
        // array is passed as-is, so its null handling and element checks happen inside
        // ResponseGenerator, not here.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, null, false, dataFields, true, platformFingerprint,
                null, false, (byte) 0, false, (byte) 3);
    }

    /**
     * Encoding wrapper for the signature form. It wipes the temporary password bytes after
     * generateSignatureWithBytePassword returns.
     */
    public static GenerationResponse generateSignature(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                       final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                       final String platformFingerprint) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateSignatureWithBytePassword(
                staticVector, dynamicVector, dataFields, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Key form of the signature call: the password pair is null and 0, the key has flag true, and
     * dataFields is flagged and the final byte is 3 as in the password form.
     */
    public static GenerationResponse generateSignatureWithKey(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                              final byte[] encryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                              final String platformFingerprint) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, null, false, dataFields, true, platformFingerprint,
                null, false, (byte) 0, false, (byte) 3);
    }

    /**
     * Deprecated signature form with a score. Only the score and its true flag differ from
     * generateSignatureWithBytePassword.
     */
    @Deprecated
    public static GenerationResponse generateSignatureWithScoreAndBytePassword(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                                               final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                               final byte score) {
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, null, false, dataFields, true, platformFingerprint,
                null, false, score, true, (byte) 3);
    }

    /**
     * Encoding wrapper for the deprecated signature-with-score form.
     */
    @Deprecated
    public static GenerationResponse generateSignatureWithScore(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                                final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                final byte score) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateSignatureWithScoreAndBytePassword(
                staticVector, dynamicVector, dataFields, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Generates a response, using the server public key.
     */
    public static GenerationResponse generateResponseOnlyES(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password,
                                                            final long clientServerTimeShift, final int cryptoApplicationIndex, final String serverPublicKey,
                                                            final String platformFingerprint) {
        // The server-public-key forms have no public byte-password method. They therefore encode
        // the password and call ResponseGenerator directly inside this method instead of
        // delegating.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // serverPublicKey is passed with flag true. The other slots match the plain response-only
        // call, with the final byte 1 and no score.
        final GenerationResponse response = ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex,
                passwordBytes, passwordLength, null, false, null, false, null, false, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 1);
        // Wipes the encoded password after generate returns, as the delegating wrappers do.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Generates a challenge response, using the server public key.
     */
    public static GenerationResponse generateResponseFromChallengeES(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                     final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                     final String serverPublicKey, final String platformFingerprint) {
        // Same encode, call and wipe sequence as generateResponseOnlyES, applied to the challenge
        // form.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // This combines the challenge slot (flag true, final byte 2) with the server public key
        // slot (flag true).
        final GenerationResponse response = ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex,
                passwordBytes, passwordLength, null, false, challenge, true, null, false, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 2);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Generates a signature, using the server public key.
     */
    public static GenerationResponse generateSignatureES(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                         final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                         final String serverPublicKey, final String platformFingerprint) {
        // Same encode, call and wipe sequence for the signature form that uses a server public
        // key.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // This combines the dataFields slot (flag true, final byte 3) with the server public key
        // slot.
        final GenerationResponse response = ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex,
                passwordBytes, passwordLength, null, false, null, false, dataFields, true, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 3);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    public static GenerationResponse generateResponseOnlyESWithKey(final byte[] staticVector, final byte[] dynamicVector, final byte[] encryptionKey,
                                                                   final long clientServerTimeShift, final int cryptoApplicationIndex, final String serverPublicKey,
                                                                   final String platformFingerprint) {
        // Key form of generateResponseOnlyES: the key has flag true, the server public key has
        // flag true, the password pair is null and 0, and the final byte is 1.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, null, false, null, false, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 1);
    }

    public static GenerationResponse generateResponseFromChallengeESWithKey(final byte[] staticVector, final byte[] dynamicVector, final String challenge,
                                                                            final byte[] encryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                            final String serverPublicKey, final String platformFingerprint) {
        // Key form of generateResponseFromChallengeES. It sets both the challenge and the server
        // public key slots, with final byte 2.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, challenge, true, null, false, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 2);
    }

    public static GenerationResponse generateSignatureESWithKey(final byte[] staticVector, final byte[] dynamicVector, final String[] dataFields,
                                                                final byte[] encryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                                final String serverPublicKey, final String platformFingerprint) {
        // Key form of generateSignatureES. It sets both the dataFields and the server public key
        // slots, with final byte 3.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, null, false, dataFields, true, platformFingerprint,
                serverPublicKey, true, (byte) 0, false, (byte) 3);
    }

    //endregion

    //region Password Validation

    /**
     * Checks if a password is weak.
     *
     * <p>This method is useful in order to avoid passwords having low entropy, such as "1234".</p>
     */
    public static boolean isBytePasswordWeak(final byte[] password, final int passwordAsStringLength) {
        // Delegates the byte-password check to PasswordUtils.isWeak. isPasswordWeak below does not
        // call this method and applies its own rules to the characters.
        return PasswordUtils.isWeak(password, passwordAsStringLength);
    }

    /**
     * Judges a password weak if it is null, shorter than four characters, matches the
     * single-non-zero pattern, or has a constant step between neighbouring characters. It compares
     * raw char values, so letters and symbols are judged in the same way as digits; for example,
     * "abcd" is weak.
     */
    public static boolean isPasswordWeak(final CharSequence password) {
        // Rejecting null and short input first keeps the charAt calls below in range. It also
        // guarantees at least three differences for the step rule. For example, "123" is weak by
        // length alone.
        if (null == password || password.length() < 4) {
            return true;
        }

        // Weak when all characters are '0' except one, which sits at either end
        final int firstIsZero = password.charAt(0) == '0' ? 1 : 0;
        // firstIsZero and lastIsZero are each 0 or 1, so their XOR is 1 only when exactly one end
        // of the password is '0'.
        final int lastIsZero = password.charAt(password.length() - 1) == '0' ? 1 : 0;
        // A password qualifies for this rule only if all but one of its characters are '0'.
        final int expectedZeros = password.length() - 1;

        // Trace for "1000": firstIsZero 0, lastIsZero 1, XOR 1, countZeros 3 equals 4 - 1, so the
        // password is weak. For "0000" the XOR is 0, so this rule does not fire; the step rule
        // below catches it instead, since every difference is 0.
        if ((firstIsZero ^ lastIsZero) == 1 && countZeros(password) == expectedZeros) {
            return true;
        }

        // Weak when consecutive characters all differ by the same amount (e.g. "1111", "1234", "9876")
        final int passwordLength = password.length();
        // diffs holds length - 1 values of char[i] - char[i + 1]. Ascending runs therefore give
        // negative steps: "1234" gives -1, -1, -1, and "9876" gives 1, 1, 1.
        final int[] diffs = new int[passwordLength - 1];
        for (int i = 0; i < diffs.length; ++i) {
            diffs[i] = password.charAt(i) - password.charAt(i + 1);
        }

        // Returns false at the first neighbouring pair of steps that differ. "1357" has steps -2,
        // -2, -2 and is weak. "1231" has steps -1, -1, 2 and stops at i = 1 as not weak. The bound
        // length - 2 keeps diffs[i + 1] inside the array.
        for (int i = 0; i < passwordLength - 2; ++i) {
            if (diffs[i] != diffs[i + 1]) {
                return false;
            }
        }

        // Reaching this point means every step was equal, so the characters form a constant-step
        // run such as "5555" or "2468".
        return true;
    }

    /**
     * Counts '0' characters across the whole sequence. It is used only by the rule that allows a
     * single non-zero character at one end.
     */
    private static int countZeros(final CharSequence password) {
        int result = 0;
        for (int i = 0; i < password.length(); ++i) {
            if (password.charAt(i) == '0') {
                ++result;
            }
        }
        return result;
    }

    /**
     * Validates a password on a Digipass instance.
     */
    public static ValidationResponse validateBytePasswordWithFingerprint(final byte[] staticVector, final byte[] dynamicVector,
                                                                         final byte[] password, final int passwordAsStringLength, final String platformFingerprint) {
        // Forwards to ValidationManager.validate unchanged. The character count travels alongside
        // the bytes, as in the generation calls.
        return ValidationManager.validate(staticVector, dynamicVector, password, passwordAsStringLength, platformFingerprint);
    }

    /**
     * Encoding wrapper for validateBytePasswordWithFingerprint. It encodes, delegates and then
     * wipes the bytes.
     */
    public static ValidationResponse validatePasswordWithFingerprint(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password,
                                                                     final String platformFingerprint) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        // The response is kept in a local so that the encoded password can be wiped before it is
        // returned.
        final ValidationResponse response = validateBytePasswordWithFingerprint(
                staticVector, dynamicVector, passwordBytes, passwordLength, platformFingerprint);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    /**
     * Convenience form that passes a null platformFingerprint through to
     * validatePasswordWithFingerprint.
     */
    public static ValidationResponse validatePassword(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password) {
        return validatePasswordWithFingerprint(staticVector, dynamicVector, password, null);
    }

    //endregion

    //region Password Management

    /**
     * Changes a password on a Digipass instance.
     */
    public static GenericResponse changeBytePasswordWithFingerprint(final byte[] staticVector, final byte[] dynamicVector, final byte[] oldPassword,
                                                                    final int oldPasswordAsStringLength, final byte[] newPassword, final int newPasswordAsStringLength,
                                                                    final String platformFingerprint) {
        // The old and new passwords are each passed with their own character count, in
        // old-then-new order.
        return ValidationManager.changePassword(staticVector, dynamicVector, oldPassword, oldPasswordAsStringLength,
                newPassword, newPasswordAsStringLength, platformFingerprint);
    }

    /**
     * Converts both passwords independently. Either one may be null, in which case it is forwarded
     * as null with length 0.
     */
    public static GenericResponse changePasswordWithFingerprint(final byte[] staticVector, final byte[] dynamicVector, final CharSequence oldPassword,
                                                                final CharSequence newPassword, final String platformFingerprint) {
        final byte[] oldPasswordBytes = oldPassword != null ? PasswordEncoder.toBytes(oldPassword) : null;
        final int oldPasswordLength = oldPassword != null ? oldPassword.length() : 0;
        final byte[] newPasswordBytes = newPassword != null ? PasswordEncoder.toBytes(newPassword) : null;
        final int newPasswordLength = newPassword != null ? newPassword.length() : 0;
        final GenericResponse response = changeBytePasswordWithFingerprint(
                staticVector, dynamicVector, oldPasswordBytes, oldPasswordLength, newPasswordBytes, newPasswordLength, platformFingerprint);
        // Both encoded copies are wiped only after changeBytePasswordWithFingerprint has returned,
        // because it needs the old and the new password together.
        PasswordUtils.wipe(oldPasswordBytes);
        PasswordUtils.wipe(newPasswordBytes);
        return response;
    }

    public static GenericResponse changeEncryptionKey(final byte[] staticVector, final byte[] dynamicVector, final byte[] oldEncryptionKey, final byte[] newEncryptionKey) {
        // Forwards the old and new keys as given. This method does not wipe either array.
        return ValidationManager.changeEncryptionKey(staticVector, dynamicVector, oldEncryptionKey, newEncryptionKey);
    }

    //endregion

    //region Digipass Information

    /**
     * Get information about a Digipass instance.
     */
    public static DigipassPropertiesResponse getDigipassProperties(final byte[] staticVector, final byte[] dynamicVector) {
        // Passes null for the xfad argument, so properties come from the given vectors.
        return DigipassManager.getProperties(staticVector, dynamicVector, null);
    }

    /**
     * Get information from an XFAD, without constructing a Digipass instance.
     */
    public static DigipassPropertiesResponse getDigipassPropertiesFromXFAD(final String xfad) {
        // Uses the same DigipassManager.getProperties call with both vectors null, so only the
        // xfad is supplied.
        return DigipassManager.getProperties(null, null, xfad);
    }

    //endregion

    //region Crypto Mechanisms

    /**
     * Computes a SHA256 of the given input. Utility method provided in order to avoid using platform-specific encryption methods.
     *
     * @param dataIn       Input data.
     */
    public static CryptoResponse sha256Hash(final byte[] dataIn) {
        // Passes mechanism value 3 to the shared private hashing helper. sha256Hash is that
        // helper's only caller in this class.
        return hashWithMechanism((byte) 3, dataIn);
    }

    private static CryptoResponse hashWithMechanism(byte mechanism, byte[] dataIn) {
        // UtilitiesSDK returns its own response type, which this helper repackages as a
        // CryptoResponse.
        final UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.hash(mechanism, dataIn);
        // Translate the utilities return code into an SDK return code
        final int translatedReturnCode;
        // The hash mapping is shorter than the encrypt and decrypt mapping: 0 stays 0, -4201
        // becomes -4051 and -4205 becomes -4055. Any other code becomes -4999, including -4202 to
        // -4204, -4206 and -4207, which encrypt translates individually.
        switch (cryptoResponse.getReturnCode()) {
            case 0:
                translatedReturnCode = 0;
                break;
            case -4201:
                translatedReturnCode = -4051;
                break;
            case -4205:
                translatedReturnCode = -4055;
                break;
            default:
                translatedReturnCode = -4999;
                break;
        }
        // The output data is copied into the response whatever the translated code is. Callers
        // must check the return code before using the data.
        return new CryptoResponse(translatedReturnCode, cryptoResponse.getOutputData());
    }

    /**
     * Encrypts data. Utility method provided in order to avoid using platform-specific encryption methods.
     *
     * @param mechanism     Mechanism (algorithm).
     * @param mode          Mode of use.
     * @param key           Encryption key.
     * @param initialVector Initialisation vector.
     * @param dataIn        Input data.
     */
    public static CryptoResponse encrypt(final byte mechanism, final byte mode, final byte[] key, final byte[] initialVector, final byte[] dataIn) {
        // Forwards mechanism, mode, key, initial vector and data in the same order they arrive.
        // Validation of sizes or modes happens in UtilitiesSDK.
        final UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.encrypt(mechanism, mode, key, initialVector, dataIn);
        // Translate the utilities return code into an SDK return code
        final int translatedReturnCode;
        // -4201 to -4206 each map to the code 150 higher, so -4203 becomes -4053. -4207 maps to
        // -4059. 0 is kept, and any unlisted code becomes -4999.
        switch (cryptoResponse.getReturnCode()) {
            case 0:
                translatedReturnCode = 0;
                break;
            case -4201:
                translatedReturnCode = -4051;
                break;
            case -4202:
                translatedReturnCode = -4052;
                break;
            case -4203:
                translatedReturnCode = -4053;
                break;
            case -4204:
                translatedReturnCode = -4054;
                break;
            case -4205:
                translatedReturnCode = -4055;
                break;
            case -4206:
                translatedReturnCode = -4056;
                break;
            case -4207:
                translatedReturnCode = -4059;
                break;
            default:
                translatedReturnCode = -4999;
                break;
        }
        // As with hashing, the output data is passed on regardless of the translated code.
        return new CryptoResponse(translatedReturnCode, cryptoResponse.getOutputData());
    }

    /**
     * Decrypts data. Utility method provided in order to avoid using platform-specific decryption methods.
     *
     * @param mechanism     Mechanism (algorithm).
     * @param mode          Mode of use.
     * @param key           Decryption key.
     * @param initialVector Initialisation vector.
     * @param dataIn        Input data.
     */
    public static CryptoResponse decrypt(final byte mechanism, final byte mode, final byte[] key, final byte[] initialVector, final byte[] dataIn) {
        // Decrypt mirrors encrypt: it forwards the same five arguments to UtilitiesSDK.decrypt.
        final UtilitiesSDKCryptoResponse cryptoResponse = UtilitiesSDK.decrypt(mechanism, mode, key, initialVector, dataIn);
        // Translate the utilities return code into an SDK return code
        final int translatedReturnCode;
        // Uses the same code table as encrypt, so a given utilities error yields the same SDK code
        // in both directions.
        switch (cryptoResponse.getReturnCode()) {
            case 0:
                translatedReturnCode = 0;
                break;
            case -4201:
                translatedReturnCode = -4051;
                break;
            case -4202:
                translatedReturnCode = -4052;
                break;
            case -4203:
                translatedReturnCode = -4053;
                break;
            case -4204:
                translatedReturnCode = -4054;
                break;
            case -4205:
                translatedReturnCode = -4055;
                break;
            case -4206:
                translatedReturnCode = -4056;
                break;
            case -4207:
                translatedReturnCode = -4059;
                break;
            default:
                translatedReturnCode = -4999;
                break;
        }
        // The output data is carried over unchanged next to the translated code.
        return new CryptoResponse(translatedReturnCode, cryptoResponse.getOutputData());
    }

    //endregion

    //region Applications

    /**
     * Enables an application.
     */
    public static ManageApplicationResponse enableApplication(final byte[] staticVector, final byte[] dynamicVector, final int cryptoApplicationIndex) {
        // Enabling and disabling share DigipassManager.setApplicationEnabled, differing only in
        // the boolean passed.
        return DigipassManager.setApplicationEnabled(staticVector, dynamicVector, cryptoApplicationIndex, true);
    }

    /**
     * Disables an application.
     */
    public static ManageApplicationResponse disableApplication(final byte[] staticVector, final byte[] dynamicVector, final int cryptoApplicationIndex) {
        // Same call as enableApplication with false. The index is forwarded without a range check
        // in this class.
        return DigipassManager.setApplicationEnabled(staticVector, dynamicVector, cryptoApplicationIndex, false);
    }

    //endregion

    //region Derivation Code

    /**
     * Generates a derivation code.
     */
    public static GenerateDerivationCodeResponse generateDerivationCodeWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final byte[] password,
                                                                                        final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                                        final String challenge) {
        // Derivation codes use a 10-argument overload of generate that returns
        // GenerateDerivationCodeResponse. That overload has no dataFields, server key, score or
        // final byte argument. The challenge has no flag, so a null challenge is forwarded as
        // null.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                null, false, challenge, platformFingerprint);
    }

    /**
     * Encoding wrapper for generateDerivationCodeWithBytePassword. The challenge is the last
     * parameter here, as in the byte form.
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(final byte[] staticVector, final byte[] dynamicVector, final CharSequence password,
                                                                        final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint, final String challenge) {
        // Same null handling as the other wrappers: a null password gives a null array and length
        // 0.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerateDerivationCodeResponse response = generateDerivationCodeWithBytePassword(
                staticVector, dynamicVector, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, challenge);
        // Wipes the encoded password after the derivation call returns.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    public static GenerateDerivationCodeResponse generateDerivationCodeWithKey(final byte[] staticVector, final byte[] dynamicVector, final byte[] encryptionKey,
                                                                               final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint, final String challenge) {
        // Key form of the derivation-code call: the password pair is null and 0 and the key has
        // flag true, followed by the challenge and the fingerprint.
        return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0,
                encryptionKey, true, challenge, platformFingerprint);
    }

    //endregion

    //region Secure Channel - Master Device

    public static SecureChannelParseResponse parseSecureChannelMessage(final String message) {
        // Parses a raw message string into a SecureChannelParseResponse. The master-device methods
        // below take a SecureChannelMessage model rather than this string.
        return SecureChannelParser.parse(message);
    }

    /**
     * Activates an instance of a Digipass from a secure channel message.
     */
    public static ActivationResponse multiDeviceActivateInstanceWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                 final byte[] password, final int passwordAsStringLength,
                                                                                 final String platformFingerprint) {
        // activateInstance takes the vectors, the message, the password pair, the key pair and the
        // fingerprint. The password form passes null with flag false in the key slot.
        return SecureChannelManager.activateInstance(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength,
                null, false, platformFingerprint);
    }

    /**
     * Encoding wrapper for multiDeviceActivateInstanceWithBytePassword, with the same encode,
     * delegate and wipe sequence.
     */
    public static ActivationResponse multiDeviceActivateInstance(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                 final CharSequence password, final String platformFingerprint) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final ActivationResponse response = multiDeviceActivateInstanceWithBytePassword(
                staticVector, dynamicVector, secureChannelMessage, passwordBytes, passwordLength, platformFingerprint);
        // Wipes the temporary password bytes after the instance activation returns.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    public static ActivationResponse multiDeviceActivateInstanceWithKey(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                        final byte[] encryptionKey, final String platformFingerprint) {
        // Key form: the password pair is null and 0, and the key has flag true.
        return SecureChannelManager.activateInstance(staticVector, dynamicVector, secureChannelMessage, null, 0,
                encryptionKey, true, platformFingerprint);
    }

    /**
     * Decrypts the body of a secure channel message.
     */
    public static SecureChannelDecryptionResponse decryptSecureChannelMessageBody(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                  final String platformFingerprint) {
        // Body decryption takes no password or key, only the vectors, the message and the
        // fingerprint.
        return SecureChannelManager.decryptBody(staticVector, dynamicVector, secureChannelMessage, platformFingerprint);
    }

    /**
     * Generates a signature from a secure channel message.
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithBytePassword(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                               final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        // generateSignature takes the password pair, the key pair, time shift, application index,
        // fingerprint, and the score with its flag. The non-score forms pass (byte) 0 and false.
        return SecureChannelManager.generateSignature(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength,
                null, false, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, (byte) 0, false);
    }

    /**
     * Encoding wrapper for the secure-channel signature. It converts the password, delegates and
     * wipes the copy.
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessage(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                               final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateSignatureFromSecureChannelMessageWithBytePassword(
                staticVector, dynamicVector, secureChannelMessage, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);
        // The wipe follows the call, so the encoded password exists only for the duration of the
        // signature generation.
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    @Deprecated
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                                       final byte[] password, final int passwordAsStringLength, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                                                       final byte score) {
        // Deprecated score form: it passes the score with flag true, and every other argument
        // matches the non-score secure-channel signature.
        return SecureChannelManager.generateSignature(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength,
                null, false, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score, true);
    }

    @Deprecated
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScore(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                        final CharSequence password, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint,
                                                                                        final byte score) {
        // Encoding wrapper for the deprecated secure-channel signature with a score.
        final byte[] passwordBytes = password != null ? PasswordEncoder.toBytes(password) : null;
        final int passwordLength = password != null ? password.length() : 0;
        final GenerationResponse response = generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(
                staticVector, dynamicVector, secureChannelMessage, passwordBytes, passwordLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);
        PasswordUtils.wipe(passwordBytes);
        return response;
    }

    public static GenerationResponse generateSignatureFromSecureChannelMessageWithKey(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage secureChannelMessage,
                                                                                      final byte[] encryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex, final String platformFingerprint) {
        // Key form of the secure-channel signature: the password pair is null and 0, the key has
        // flag true, and the score is 0 with flag false.
        return SecureChannelManager.generateSignature(staticVector, dynamicVector, secureChannelMessage, null, 0,
                encryptionKey, true, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, (byte) 0, false);
    }

    /**
     * Activates a multi-device license from a secure channel message.
     */
    public static MultiDeviceLicenseActivationResponse multiDeviceActivateLicense(final SecureChannelMessage secureChannelMessage, final String staticVector,
                                                                                  final String platformFingerprint, final byte jailbreakStatus, final long clientServerTimeShift) {
        // License activation takes staticVector as a String, unlike the byte-array vectors used
        // elsewhere, and takes no dynamic vector. It adds jailbreakStatus and
        // clientServerTimeShift.
        return SecureChannelManager.activateLicense(secureChannelMessage, staticVector,
                platformFingerprint, jailbreakStatus, clientServerTimeShift);
    }

    /**
     * Generates a secure channel information message.
     */
    public static SecureChannelGenerateResponse generateSecureChannelInformationMessage(final byte[] staticVector, final byte[] dynamicVector, final String secureChannelMessageBody,
                                                                                        final byte protectionType, final String platformFingerprint) {
        // Passes the message body and the protectionType byte to SecureChannelManager unchanged,
        // together with the vectors and the fingerprint.
        return SecureChannelManager.generateSecureChannelMessage(staticVector, dynamicVector, secureChannelMessageBody,
                protectionType, platformFingerprint);
    }

    //endregion

    //region Utilities

    public static String getMessageForReturnCode(final int returnCode) {
        // Delegates the text lookup to DigipassManager. The codes it receives include those set by
        // the crypto helpers above, such as -4051 or -4999.
        return DigipassManager.getMessageForReturnCode(returnCode);
    }

    public static long computeClientServerTimeShiftFromServerTime(final long serverTimeInSeconds) {
        // Takes the server time in seconds. The long result matches the type of the
        // clientServerTimeShift parameter that the generation and license methods accept.
        return DigipassManager.computeClientServerTimeShift(serverTimeInSeconds);
    }

    //endregion

}
