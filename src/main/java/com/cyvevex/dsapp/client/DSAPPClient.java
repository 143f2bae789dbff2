package com.cyvevex.dsapp.client;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoClient;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.dsapp.client.constants.DSAPPConstants;
import com.cyvevex.dsapp.client.constants.DSAPPErrorCodes;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.obfuscated.HexCodec;
import com.cyvevex.dsapp.client.obfuscated.SRPGroup;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * This class provides an API for the client side of the DSAPP.
 * It exposes the methods needed to initiate and perform an SRP session.
 */
public final class DSAPPClient {

    /**
     * Version number of the Client-SDK.
     */
    public static final String VERSION = "4.37.0";

    /**
     * Validates shared data by checking its last character against the check digit
     * calculated over the preceding characters.
     * The shared data must have a length between 4 and 512 characters.
     * @param sharedData shared data whose last character is the check digit
     * @param isAscii set to true to expand each byte into decimal digits before the Luhn calculation
     * @throws DSAPPException if the shared data is not valid
     */
    private static void validateChecksum(String sharedData, boolean isAscii) throws DSAPPException {
        try {
            if (HexCodec.isNullOrEmpty(sharedData)) {
                throw new DSAPPException(DSAPPErrorCodes.SHARED_DATA_NULL_OR_EMPTY);
            }
            if (sharedData.length() < DSAPPConstants.SHARED_DATA_MIN_LENGTH) {
                throw new DSAPPException(DSAPPErrorCodes.SHARED_DATA_LENGTH_TOO_SHORT);
            }
            if (sharedData.length() > DSAPPConstants.SHARED_DATA_MAX_LENGTH) {
                throw new DSAPPException(DSAPPErrorCodes.SHARED_DATA_LENGTH_TOO_LONG);
            }

            final char purportedCheckDigit = sharedData.charAt(sharedData.length() - 1);
            // The last character is left out of the calculation. The length checks above guarantee
            // that at least three characters remain.
            final char actualCheckDigit = !isAscii ? luhnDigit(sharedData.substring(0, sharedData.length() - 1)) : checksumOfBytes(sharedData.substring(0, sharedData.length() - 1));

            if (purportedCheckDigit != actualCheckDigit) {
                throw new DSAPPException(DSAPPErrorCodes.CHECKSUM_VALIDATION_FAILED);
            }
        } catch (DSAPPException e) {
            throw e;
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Calculates the luhn check digit for a given decimal number.
     * @param number number on which to calculate
     * @return calculated check digit
     */
    private static char luhnDigit(final String number) {
        // LUHN algorithm
        final byte[] chars = number.getBytes();
        int sum = 0;
        // Doubling starts at the first character, whatever the length of the number. Example:
        // "123" gives 2 + 2 + 6 = 10.
        boolean alternate = true;
        for (final byte c : chars) {
            int digit = c - 0x30;
            if (alternate) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            alternate = !alternate;
        }

        // The digit returned is the sum modulo 10 itself, so "123" yields '0'.
        return (char) (0x30 + ((sum % 10)));
    }

    /**
     * Calculates the Luhn check digit over the decimal digits of the bytes of a string.<br>
     * @param password clear value encoded as a string
     * @return computed check digit
     */
    private static char checksumOfBytes(final String password) {
        // Example: "A" is byte 65, which expands to the digits 6,5. That gives check byte 3, so
        // the returned character is '3'.
        final byte[] digits = toDecimalDigits(password.getBytes());
        return (char) (0x30 + (luhnCheckByte(digits)));
    }

    /**
     * Compute the Luhn check byte on an array of bytes of user data (from which the checksum wil be computed).<br>
     * @param digits array of 0 to 9 digit bytes
     * @return computed check byte
     */
    private static byte luhnCheckByte(final byte[] digits) {
        // init the Sum variable
        int sum = 0;

        // the first digit is doubled when the number of digits is odd
        final int parity = (digits.length % 2 != 0) ? 0 : 1;

        for (int j = 0; j < digits.length; j++) {
            int d = digits[j];

            // With parity 1 for an even digit count, the doubled positions are the odd indices, so
            // the last digit is never doubled. Example: the digits 6,5 give 6 + (2 * 5 = 10 -> 1 +
            // 0 = 1) = 7, and the check byte is 10 - 7 = 3.
            if ((j % 2) == parity) {
                d = 2 * d;
            }

            if (d > 9) {
                d = d / 10 + d % 10;
            }

            sum += d;
        }

        sum = sum % 10;

        // A sum that is already divisible by 10 gives 0, which keeps the result in 0..9 instead of
        // 10.
        if (sum == 0) {
            return 0x00;
        } else {
            return (byte) (10 - sum);
        }
    }

    /**
     * Expands each byte into its decimal digits for the Luhn check digit calculation.<br>
     *
     * @param bytes bytes to expand
     * @return byte array of encoded value
     */
    private static byte[] toDecimalDigits(final byte[] bytes) {
        ByteArrayOutputStream dec = new ByteArrayOutputStream();

        for (byte c : bytes) {
            // Each byte becomes two or three digits. The hundreds digit is written only when it is
            // non-zero, but the tens digit is always written. Example: 65 gives 6,5; 123 gives
            // 1,2,3; 7 gives 0,7.
            int hundreds = (c / 100);
            if (hundreds != 0) {
                dec.write(hundreds);
            }

            dec.write((c % 100) / 10);
            dec.write(c % 10);
        }

        return dec.toByteArray();
    }

    private static BigInteger parsePublicKey(final String EaHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(EaHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_EPHEMERAL_KEY_NULL_OR_EMPTY);
        }
        if (EaHex.length() > DSAPPConstants.SRP_EPHEMERAL_KEY_MAX_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_EPHEMERAL_KEY_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(EaHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_EPHEMERAL_KEY_INCORRECT_FORMAT);
        }

        final BigInteger EaInt = new BigInteger(EaHex, 16);
        // Rejecting any multiple of the modulus also rejects zero. The 512-character limit caps
        // the value at 2048 bits.
        if (EaInt.mod(SRPGroup.MODULUS).equals(BigInteger.ZERO)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_EPHEMERAL_KEY_INVALID);
        }
        return EaInt;
    }

    private static BigInteger parsePrivateKey(final String haHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(haHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_PRIVATE_KEY_NULL_OR_EMPTY);
        }
        if (haHex.length() > DSAPPConstants.SRP_EPHEMERAL_KEY_MAX_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_PRIVATE_KEY_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(haHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_PRIVATE_KEY_INCORRECT_FORMAT);
        }

        final BigInteger haInt = new BigInteger(haHex, 16);
        // The private key is only checked against zero. It is not reduced by or compared with the
        // modulus.
        if (BigInteger.ZERO.equals(haInt)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_PRIVATE_KEY_INVALID);
        }
        return haInt;
    }

    private static BigInteger parseServerPublicKey(final String EbHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(EbHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_EPHEMERAL_KEY_NULL_OR_EMPTY);
        }
        if (EbHex.length() > DSAPPConstants.SRP_EPHEMERAL_KEY_MAX_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_EPHEMERAL_KEY_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(EbHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_EPHEMERAL_KEY_INCORRECT_FORMAT);
        }

        final BigInteger EbInt = new BigInteger(EbHex, 16);
        if (EbInt.mod(SRPGroup.MODULUS).equals(BigInteger.ZERO)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_EPHEMERAL_KEY_INVALID);
        }
        return EbInt;
    }

    private static void validateClientEvidence(final String PaHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(PaHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_MESSAGE_NULL_OR_EMPTY);
        }
        // 64 hex characters are 32 bytes. The same length applies to the server evidence, the
        // session key and the MAC.
        if (PaHex.length() != DSAPPConstants.SRP_EVIDENCE_MESSAGE_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_MESSAGE_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(PaHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_CLIENT_MESSAGE_INCORRECT_FORMAT);
        }
    }

    private static void validateServerEvidence(final String PbHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(PbHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_MESSAGE_NULL_OR_EMPTY);
        }
        if (PbHex.length() != DSAPPConstants.SRP_EVIDENCE_MESSAGE_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_MESSAGE_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(PbHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SERVER_MESSAGE_INCORRECT_FORMAT);
        }
    }

    private static byte[] decodeSessionKey(final String HabHex) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(HabHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SESSION_KEY_NULL_OR_EMPTY);
        }
        if (HabHex.length() != DSAPPConstants.SRP_SESSION_KEY_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SESSION_KEY_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(HabHex)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SESSION_KEY_INCORRECT_FORMAT);
        }
        return HexCodec.hexToBytes(HabHex);
    }

    private static void validateUserIdentity(final String userIdentity) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(userIdentity)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_USER_ID_NULL_OR_EMPTY);
        }
        if (userIdentity.length() < DSAPPConstants.SRP_USER_ID_MIN_LENGTH || userIdentity.length() > DSAPPConstants.SRP_USER_ID_MAX_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_USER_ID_INCORRECT_LENGTH);
        }
    }

    private static void validateUserPassword(final String userPassword) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(userPassword)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_PASSWORD_NULL_OR_EMPTY);
        }
        if (userPassword.length() < DSAPPConstants.SRP_PWD_MIN_LENGTH || userPassword.length() > DSAPPConstants.SRP_PWD_MAX_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_PASSWORD_INCORRECT_LENGTH);
        }
    }

    private static void validateSalt(final String salt) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(salt)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SALT_NULL_OR_EMPTY);
        }
        // 32 hex characters are a 16-byte salt.
        if (salt.length() != DSAPPConstants.SRP_SALT_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SALT_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(salt)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_SALT_INCORRECT_FORMAT);
        }
    }

    private static void validateMac(final String mac) throws DSAPPException {
        if (HexCodec.isNullOrEmpty(mac)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_MAC_NULL_OR_EMPTY);
        }
        if (mac.length() != DSAPPConstants.SRP_MAC_LENGTH) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_MAC_INCORRECT_LENGTH);
        }
        if (!HexCodec.isHexString(mac)) {
            throw new DSAPPException(DSAPPErrorCodes.SRP_MAC_INCORRECT_FORMAT);
        }
    }

    /**
     * Validates a user password by checking its last character against the check digit
     * calculated over the rest of the password.
     * @param userPassword user password including its check digit
     * @throws DSAPPException if the user password is invalid
     */
    public static void validateSRPUserPasswordChecksum(String userPassword) throws DSAPPException {
        validateUserPassword(userPassword);
        // The password is first limited to 4..64 characters, so the 512 limit in validateChecksum
        // never applies on this path.
        validateChecksum(userPassword, true);
    }

    /**
     * Generates a client ephemeral key pair according to the SRP-6 protocol.<br>
     *
     * The public value (Ea) is to be sent to the server.
     * The private value (ha) is needed later by
     * {@link #generateSRPSessionKey(String, String, String, String, String, String)}.<br>
     * @return client ephemeral key pair: <code>Ea</code> as hex string public key and <code>ha</code> as hex string private key
     * @throws DSAPPException if a crypto error occurred
     */
    public static SRPClientEphemeralKeyResponse generateSRPClientEphemeralKey() throws DSAPPException {
        try {
            // Generate the client ephemeral key pair; the public key is sent to the server
            SRP6VascoClient client = new SRP6VascoClient();
            // Every public method builds a fresh client with the same group and the same (byte) 3
            // parameter. Values produced by one call only fit the next call while these stay
            // identical across all methods.
            client.init(SRPGroup.MODULUS, SRPGroup.GENERATOR, (byte) 3, SRPGroup.RANDOM);
            final BigInteger Ea = client.generateClientCredentials();
            // No state is kept between calls, so the caller must hold on to ha and pass it back to
            // generateSRPSessionKey along with Ea.
            final BigInteger ha = client.getPrivA();
            // toString(16) drops leading zeros, so Ea and ha can be shorter than the full modulus
            // width. The parse methods accept any hex length up to 512.
            return new SRPClientEphemeralKeyResponse(Ea.toString(16).toUpperCase(), ha.toString(16).toUpperCase());
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Generates an SRP session key and the client evidence message.<br>
     *
     * The session key is calculated from the client ephemeral key pair, the server ephemeral public key,
     * the user identity, the user password and the salt.
     * The client evidence message is to be sent to the server for verification.<br>
     * @param clientEphemeralPublicKey hex string representation of the client ephemeral public key
     * @param clientEphemeralPrivateKey hex string representation of the client ephemeral private key
     * @param serverEphemeralPublicKey hex string representation of the server ephemeral public key
     * @param userIdentity user id
     * @param userPassword clear user password encoded as a string
     * @param salt hex string representation of the salt
     * @return session key and client evidence message
     * @throws DSAPPException if a parameter is invalid or a crypto error occurred
     */
    public static SRPSessionKeyResponse generateSRPSessionKey(final String clientEphemeralPublicKey, final String clientEphemeralPrivateKey, final String serverEphemeralPublicKey, final String userIdentity, final String userPassword, final String salt) throws DSAPPException {
        try {
            // All parameters are validated before any crypto work starts. When several are
            // invalid, the first one in this order decides the error code.
            final BigInteger Ea = parsePublicKey(clientEphemeralPublicKey);
            final BigInteger ha = parsePrivateKey(clientEphemeralPrivateKey);
            final BigInteger Eb = parseServerPublicKey(serverEphemeralPublicKey);
            validateUserIdentity(userIdentity);
            validateUserPassword(userPassword);
            validateSalt(salt);

            final byte[] saltBytes = HexCodec.hexToBytes(salt);
            // Identity and password are passed as UTF-8 bytes. The 4..64 limits count characters,
            // so a non-ASCII value can produce more than 64 bytes.
            byte[] userIdBytes = userIdentity.getBytes(StandardCharsets.UTF_8);
            byte[] passwordBytes = userPassword.getBytes(StandardCharsets.UTF_8);

            // Generate session key using server response, client ephemeral key and client stored user properties
            SRP6VascoClient client = new SRP6VascoClient();
            client.init(SRPGroup.MODULUS, SRPGroup.GENERATOR, (byte) 3, SRPGroup.RANDOM);
            final UtilitiesSDKCryptoResponse hashedSecret = client.calculateHashedSecret(Eb, Ea, ha, saltBytes, userIdBytes, passwordBytes);
            // A non-zero library return code becomes -4501 with no cause attached, unlike thrown
            // exceptions, which are kept as the cause.
            if (hashedSecret.getReturnCode() == 0) {
                // Our Session Key is already generated. We can use it to calculate the ClientEvidence Message
                byte[] sessionKey = hashedSecret.getOutputData();

                // Generate our client evidence message. This will be sent to the server for final verification
                UtilitiesSDKCryptoResponse PaResponse = SRP6VascoUtils.calculateClientEvidenceMessage((byte) 3, SRPGroup.MODULUS, SRPGroup.GENERATOR, Ea, Eb, sessionKey, userIdBytes, saltBytes);
                if (PaResponse.getReturnCode() == 0) {
                    return new SRPSessionKeyResponse(HexCodec.bytesToHex(sessionKey), HexCodec.bytesToHex(PaResponse.getOutputData()));
                } else {
                    throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
                }
            } else {
                throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
            }
        } catch (DSAPPException e) {
            throw e;
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Verifies the SRP server evidence message.<br>
     *
     * If the method succeeds, there is no exception raised, and no output data.<br>
     * If the method fails, an exception is thrown and the server must be assumed unauthorized.<br>
     * @param clientEphemeralPublicKey public key (hex encoded) of the client which was also used to generate the server evidence message
     * @param clientEvidenceMessage evidence message (hex encoded) which was generated by the client
     * @param serverEvidenceMessage evidence message (hex encoded) which was generated by the server
     * @param sessionKey calculated session key (hex encoded)
     * @throws DSAPPException if Evidence message verification fails
     */
    public static void verifySRPServerEvidenceMessage(final String clientEphemeralPublicKey, final String clientEvidenceMessage, final String serverEvidenceMessage, final String sessionKey) throws DSAPPException {
        try {
            final BigInteger Ea = parsePublicKey(clientEphemeralPublicKey);
            validateClientEvidence(clientEvidenceMessage);
            validateServerEvidence(serverEvidenceMessage);
            byte[] HabArray = decodeSessionKey(sessionKey);
            byte[] PaArray = HexCodec.hexToBytes(clientEvidenceMessage);
            byte[] PbArray = HexCodec.hexToBytes(serverEvidenceMessage);

            SRP6VascoClient client = new SRP6VascoClient();
            client.init(SRPGroup.MODULUS, SRPGroup.GENERATOR, (byte) 3, SRPGroup.RANDOM);
            // A false result from the library is reported as -5736, which is distinct from the
            // -4501 used for crypto failures.
            if (!client.verifyServerEvidenceMessage(PbArray, PaArray, Ea, HabArray)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_MESSAGE_VERIFICATION_FAILED);
            }
        } catch (DSAPPException e) {
            throw e;
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Decrypts an SRP protected message using the SRP session key.<br>
     *
     * The MAC over data || counter is verified first; the data is then decrypted with a key
     * derived from the session key and a nonce made of the 8 counter bytes followed by 8 zero bytes.<br>
     * @param sessionKey session key (hex encoded)
     * @param encryptedData data to decrypt (hex encoded)
     * @param encryptionCounter counter of 8 bytes (hex encoded)
     * @param mac MAC for the data || counter (hex encoded)
     * @return decrypted data
     * @throws DSAPPException if a parameter or the MAC is invalid or if decryption fails
     */
    public static byte[] decryptSRPData(final String sessionKey, final String encryptedData, final String encryptionCounter, final String mac) throws DSAPPException {
        try {
            final byte[] habBuffer = decodeSessionKey(sessionKey);
            if (HexCodec.isNullOrEmpty(encryptedData)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_ENCRYPTED_DATA_NULL_OR_EMPTY);
            }
            if (!HexCodec.isHexString(encryptedData)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_ENCRYPTED_DATA_INCORRECT_FORMAT);
            }
            if (HexCodec.isNullOrEmpty(encryptionCounter)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_ENCRYPTION_COUNTER_NULL_OR_EMPTY);
            }
            // 16 hex characters are exactly the 8 counter bytes copied into the nonce.
            if (encryptionCounter.length() != DSAPPConstants.SRP_ENCRYPTION_COUNTER_LENGTH) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_ENCRYPTION_COUNTER_INCORRECT_LENGTH);
            }
            if (!HexCodec.isHexString(encryptionCounter)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_ENCRYPTION_COUNTER_INCORRECT_FORMAT);
            }
            validateMac(mac);

            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            macInput.write(HexCodec.hexToBytes(encryptedData));
            macInput.write(HexCodec.hexToBytes(encryptionCounter));

            // The MAC covers the ciphertext followed by the counter, in that order, and is checked
            // before any key derivation or decryption. A mismatch throws -5737 from verifySRPMAC
            // and stops here.
            verifySRPMAC(sessionKey, macInput.toByteArray(), mac);

            // Derive the encryption key from the session key
            final UtilitiesSDKCryptoResponse kencResponse = SRP6VascoUtils.deriveKey(habBuffer, (byte) -80);
            if (kencResponse.getReturnCode() != 0) {
                throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
            }

            // nonce enc = 8 bytes counter + 8 bytes 0x00
            byte[] nonceEnc = new byte[16];
            // Only the first 8 bytes of the nonce hold the counter. Example: counter
            // "0000000000000001" gives the nonce 00 00 00 00 00 00 00 01 followed by eight 00
            // bytes.
            System.arraycopy(HexCodec.hexToBytes(encryptionCounter), 0, nonceEnc, 0, 8);
            // A new Java array is already zero-filled, so this loop only spells out the layout of
            // the second half.
            for (int i = 8; i < 16; i++) {
                nonceEnc[i] = 0;
            }

            final UtilitiesSDKCryptoResponse decryptResponse = UtilitiesSDK.decrypt((byte) 3, (byte) 4, kencResponse.getOutputData(), nonceEnc, HexCodec.hexToBytes(encryptedData));
            if (decryptResponse.getReturnCode() != 0) {
                throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
            }

            return decryptResponse.getOutputData();
        } catch (DSAPPException e) {
            throw e;
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Verifies the SRP HMAC value of a given binary buffer.
     * @param sessionKey session key (hex encoded)
     * @param data binary buffer to compute MAC
     * @param mac MAC for the <code>data</code> (hex encoded)
     * @throws DSAPPException if the MAC is invalid
     */
    public static void verifySRPMAC(final String sessionKey, final byte[] data, final String mac) throws DSAPPException {
        try {
            // Decode session key
            final byte[] sessionKeyBytes = decodeSessionKey(sessionKey);
            if (HexCodec.isNullOrEmptyArray(data)) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_DATA_NULL_OR_EMPTY);
            }
            validateMac(mac);

            // Derive the MAC key from the session key
            final UtilitiesSDKCryptoResponse macKeyResponse = SRP6VascoUtils.deriveKey(sessionKeyBytes, (byte) -78);
            if (macKeyResponse.getReturnCode() != 0) {
                throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
            }

            // HMAC the data
            final UtilitiesSDKCryptoResponse macResponse = UtilitiesSDK.hmac((byte) 3, data, macKeyResponse.getOutputData());
            if (macResponse.getReturnCode() != 0) {
                throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR);
            }

            // Compare provided mac with calculated mac, throw if different
            if (!mac.equals(HexCodec.bytesToHex(macResponse.getOutputData()))) {
                throw new DSAPPException(DSAPPErrorCodes.SRP_MAC_VERIFICATION_FAILED);
            }
        } catch (DSAPPException e) {
            throw e;
        } catch (Exception e) {
            throw new DSAPPException(DSAPPErrorCodes.INTERNAL_ERROR, e);
        }
    }
}
