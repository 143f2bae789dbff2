/*
 * Builds, verifies and decrypts secure channel messages, and runs the device-side steps that use
 * them: license activation, instance activation, reading or signing a transaction body, and
 * sending information messages. Each public entry point parses the static vector, opens the
 * dynamic vector through ValidationManager where one exists, validates the message with checked()
 * and unwraps it with open(). Each catches Failure to return its code (with any vector the failure
 * carries) and turns a RuntimeException into INTERNAL_ERROR. build() and open() mirror each other:
 * both obtain the message text from the utilities generator with the tag as its last 16 hex
 * characters, so the tag is computed over the same text on both sides.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageGenerator;

import java.util.Arrays;

/**
 * Secure channel on the utilities message layout. Protection 1 encrypts the body (AES-CTR, IV the
 * nonce then 8 zero bytes) and adds a tag, 0x11 adds the tag only; the tag is 8 bytes of HMAC over
 * the message before it. Message types: 0 license activation (body: version 1, channel key 16,
 * device-code key 16, license id 6; keyed from the static vector), 1 instance activation (body:
 * seed 16, license id 6), 2 transaction, 3 information (device to server); types 1 to 3 are keyed
 * by the device channel key, made from the channel key and the device nonce of the device code.
 */
public final class SecureChannelManager {

    public static final byte PROTOCOL_VERSION = 1;
    public static final byte TYPE_LICENSE_ACTIVATION = 0;
    public static final byte TYPE_INSTANCE_ACTIVATION = 1;
    public static final byte TYPE_TRANSACTION = 2;
    public static final byte TYPE_INFORMATION = 3;
    public static final byte PROTECTION_NONE = 0;
    public static final byte PROTECTION_ENCRYPTED = 1;
    public static final byte PROTECTION_TAG = 0x11;
    /**
     * 1 version byte + 16 channel key + 16 device-code key + 6 license id = 39. The copyOfRange
     * offsets in activateLicense (1 to 17, 17 to 33, 33 to 39) depend on this order.
     */
    public static final int LICENSE_BODY_LENGTH = 39;
    /**
     * A 16-byte seed followed by the 6-byte license id; activateInstance splits the body at
     * SEED_LENGTH.
     */
    public static final int INSTANCE_BODY_LENGTH = 22;
    /**
     * A 4-byte device nonce, 1 jailbreak status byte and the 4-byte MAC from deviceCodeMac, joined
     * in that order in activateLicense before ByteUtils.toCode.
     */
    public static final int DEVICE_CODE_LENGTH = 9;

    private SecureChannelManager() {
    }

    /**
     * Needs no dynamic vector: it creates one in license-activated status, so the message can only
     * be verified with a key derived from the static key. Failures here carry no vector, so a
     * failed call returns null vectors, status 0, no attempts and no device code.
     */
    public static MultiDeviceLicenseActivationResponse activateLicense(final SecureChannelMessage msg, final String staticVector,
                                                                       final String platformFingerprint, final byte jailbreakStatus,
                                                                       final long clientServerTimeShift) {
        try {
            final StaticVector sv = StaticVector.parse(staticVector);
            if (!sv.multiDevice) {
                throw new ReturnCodes.Failure(ReturnCodes.NOT_MULTI_DEVICE);
            }
            // checked requires type 0, this serial and protection 1, so a tag-only or plain
            // license message is refused before any key is used.
            final byte[] body = open(checked(msg, sv, TYPE_LICENSE_ACTIVATION, true), licenseKey(sv));
            // Besides the exact length of 39, the version byte inside the body must be 1.
            if (body.length != LICENSE_BODY_LENGTH || body[0] != 1) {
                throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_BODY_INVALID);
            }
            final byte[] licenseId = Arrays.copyOfRange(body, 33, LICENSE_BODY_LENGTH);
            // A fresh random nonce per activation, so two activations of the same license give
            // different device channel keys and different device codes.
            final byte[] deviceNonce = ByteUtils.random(4);
            final DynamicVector dv = DynamicVector.create(sv, DynamicVector.STATUS_LICENSE_ACTIVATED);
            // Stored in seconds on the server's clock. For example, a local time of 1000 s with a
            // shift of -30 stores 970.
            dv.lastUse = System.currentTimeMillis() / 1000 + clientServerTimeShift;
            dv.licenseId = licenseId;
            // The device channel key (an HMAC of the body's channel key with the nonce) is stored
            // only sealed, under a key derived from the platform fingerprint. The body's channel
            // key itself is not kept in dv.
            dv.sealedChannel = ByteUtils.seal(dv.fingerprintKey(platformFingerprint), deviceKey(Arrays.copyOfRange(body, 1, 17), deviceNonce));
            final byte[] codeKey = Arrays.copyOfRange(body, 17, 33);
            // The device code gives the server the nonce and jailbreak status in clear. The 4-byte
            // MAC under the body's device-code key lets it check them, and the MAC also binds the
            // serial and license id.
            final String deviceCode = ByteUtils.toCode(ByteUtils.concat(deviceNonce, jailbreakStatus,
                    deviceCodeMac(codeKey, sv.serialNumber, licenseId, deviceNonce, jailbreakStatus)));
            // On success the static vector is returned re-serialized from sv, not as the hex text
            // that was passed in.
            return new MultiDeviceLicenseActivationResponse(ReturnCodes.SUCCESS, dv.status, sv.toBytes(), dv.toBytes(), dv.attemptsLeft, deviceCode);
        } catch (ReturnCodes.Failure f) {
            return new MultiDeviceLicenseActivationResponse(f.code, f.status, null, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            return new MultiDeviceLicenseActivationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * The second step after activateLicense. The dynamic vector must be in license-activated
     * status, the message is keyed by the device channel key, and the body's license id must equal
     * the one stored in the first step.
     */
    public static ActivationResponse activateInstance(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage msg,
                                                      final byte[] password, final int passwordAsStringLength, final byte[] encryptionKey,
                                                      final boolean useEncryptionKey, final String platformFingerprint) {
        try {
            final StaticVector sv = StaticVector.parse(staticVector);
            final DynamicVector dv = ValidationManager.open(sv, dynamicVector);
            // An already activated vector reports ALREADY_ACTIVATED and any other status reports
            // NOT_MULTI_DEVICE. Both failures carry dv, so the caller gets its vector back.
            if (dv.status != DynamicVector.STATUS_LICENSE_ACTIVATED) {
                throw new ReturnCodes.Failure(dv.status == DynamicVector.STATUS_ACTIVATED ? ReturnCodes.ALREADY_ACTIVATED : ReturnCodes.NOT_MULTI_DEVICE, dv);
            }
            final byte[] body = open(checked(msg, sv, TYPE_INSTANCE_ACTIVATION, true), dv.channelKey(platformFingerprint));
            if (body.length != INSTANCE_BODY_LENGTH) {
                throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_BODY_INVALID, dv);
            }
            // Bytes SEED_LENGTH to 22 of the body hold the license id, so a message made for
            // another license activation of the same serial fails here.
            if (!ByteUtils.same(Arrays.copyOfRange(body, ActivationService.SEED_LENGTH, INSTANCE_BODY_LENGTH), dv.licenseId)) {
                throw new ReturnCodes.Failure(ReturnCodes.LICENSE_MISMATCH, dv);
            }
            // The first SEED_LENGTH bytes are the seed, protected with the password or key. The
            // response serializes dv after this call, so it returns whatever state protect left in
            // dv.
            ValidationManager.protect(sv, dv, Arrays.copyOf(body, ActivationService.SEED_LENGTH), password, passwordAsStringLength, encryptionKey, useEncryptionKey, platformFingerprint);
            return new ActivationResponse(ReturnCodes.SUCCESS, dv.status, sv.toBytes(), dv.toBytes(), dv.attemptsLeft, null);
        } catch (ReturnCodes.Failure f) {
            return new ActivationResponse(f.code, f.status, null, f.dynamicVector, f.attemptsLeft, null);
        } catch (RuntimeException e) {
            return new ActivationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    public static SecureChannelDecryptionResponse decryptBody(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage msg,
                                                              final String platformFingerprint) {
        try {
            // Failures return only the code, with no vector, status or cause, since this call does
            // not change the dynamic vector.
            return new SecureChannelDecryptionResponse(ReturnCodes.SUCCESS, ByteUtils.hex(transactionBody(staticVector, dynamicVector, msg, platformFingerprint)));
        } catch (ReturnCodes.Failure f) {
            return new SecureChannelDecryptionResponse(f.code, (Throwable) null);
        } catch (RuntimeException e) {
            return new SecureChannelDecryptionResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * A signature (output kind 3) whose one data field is the plain transaction body in hex.
     */
    public static GenerationResponse generateSignature(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage msg,
                                                       final byte[] password, final int passwordAsStringLength, final byte[] encryptionKey,
                                                       final boolean useEncryptionKey, final long clientServerTimeShift, final int cryptoApplicationIndex,
                                                       final String platformFingerprint, final byte score, final boolean useScore) {
        try {
            // The transaction message is opened first, so a malformed or wrongly tagged message
            // fails before ResponseGenerator looks at the password. The hex body then becomes the
            // only data field.
            final String body = ByteUtils.hex(transactionBody(staticVector, dynamicVector, msg, platformFingerprint));
            return ResponseGenerator.generate(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength,
                    encryptionKey, useEncryptionKey, null, false, new String[]{body}, true, platformFingerprint, null, false, score, useScore, (byte) 3);
        } catch (ReturnCodes.Failure f) {
            return new GenerationResponse(f.code, f.status, f.dynamicVector, f.attemptsLeft, null, null);
        } catch (RuntimeException e) {
            return new GenerationResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * An information message (type 3) from the device, protected as asked: 0, 1 or 0x11.
     */
    public static SecureChannelGenerateResponse generateSecureChannelMessage(final byte[] staticVector, final byte[] dynamicVector, final String body,
                                                                             final byte protectionType, final String platformFingerprint) {
        try {
            final StaticVector sv = StaticVector.parse(staticVector);
            final DynamicVector dv = ValidationManager.open(sv, dynamicVector);
            // This check comes after both vectors are opened, so a damaged vector is reported
            // before an invalid protection type.
            if (protectionType != PROTECTION_NONE && protectionType != PROTECTION_ENCRYPTED && protectionType != PROTECTION_TAG) {
                throw new ReturnCodes.Failure(ReturnCodes.PROTECTION_TYPE_INVALID);
            }
            // For protection 0 no key is derived, so the fingerprint is not used and build never
            // needs a key.
            final byte[] key = protectionType == PROTECTION_NONE ? null : dv.channelKey(platformFingerprint);
            // body is the caller's hex text. For protection 1, build decodes it and fails with
            // MESSAGE_BODY_INVALID if it is not hex.
            return new SecureChannelGenerateResponse(ReturnCodes.SUCCESS, build(message(TYPE_INFORMATION, protectionType, sv.serialNumber, body), key));
        } catch (ReturnCodes.Failure f) {
            return new SecureChannelGenerateResponse(f.code, (Throwable) null);
        } catch (RuntimeException e) {
            return new SecureChannelGenerateResponse(ReturnCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Shared by decryptBody and generateSignature. checked is called with encrypted false, so
     * transaction messages may use protection 0, 1 or 0x11. With 0 no key is derived and the body
     * comes back exactly as sent.
     */
    private static byte[] transactionBody(final byte[] staticVector, final byte[] dynamicVector, final SecureChannelMessage msg,
                                          final String platformFingerprint) throws ReturnCodes.Failure {
        final StaticVector sv = StaticVector.parse(staticVector);
        final DynamicVector dv = ValidationManager.open(sv, dynamicVector);
        checked(msg, sv, TYPE_TRANSACTION, false);
        return open(msg, msg.protectionType == PROTECTION_NONE ? null : dv.channelKey(platformFingerprint));
    }

    private static SecureChannelMessage checked(final SecureChannelMessage msg, final StaticVector sv, final byte type,
                                                final boolean encrypted) throws ReturnCodes.Failure {
        // The checks run in a fixed order (null, type, serial, then protection), so a message with
        // several problems reports the first one. The method returns the same message, so a call
        // can be nested inside open(...).
        if (msg == null) {
            throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_NULL);
        }
        if (msg.messageType != type) {
            throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_TYPE_WRONG);
        }
        // equals is called on the static vector's serial, so a null message serial fails as
        // MESSAGE_SERIAL_WRONG rather than throwing.
        if (!sv.serialNumber.equals(msg.serialNumber)) {
            throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_SERIAL_WRONG);
        }
        if (encrypted && msg.protectionType != PROTECTION_ENCRYPTED) {
            throw new ReturnCodes.Failure(ReturnCodes.PROTECTION_TYPE_INVALID);
        }
        return msg;
    }

    // The parts below are the format that the authentication server shares.

    public static SecureChannelMessage message(final byte type, final byte protectionType, final String serialNumber, final String plainBody) {
        final SecureChannelMessage msg = new SecureChannelMessage();
        msg.protocolVersion = PROTOCOL_VERSION;
        msg.messageType = type;
        msg.protectionType = protectionType;
        msg.serialNumber = serialNumber;
        // The nonce is 8 random bytes (16 hex characters), which iv() extends to a 16-byte counter
        // block, so each message starts its CTR stream from its own block.
        msg.nonce = ByteUtils.hex(ByteUtils.random(8));
        msg.body = plainBody;
        return msg;
    }

    /**
     * The message text; the plain body is encrypted for protection 1 and a tag added for 1 and 0x11.
     */
    public static String build(final SecureChannelMessage msg, final byte[] key) throws ReturnCodes.Failure {
        // This method changes msg: the body is replaced by ciphertext, encrypted is set, and the
        // tag and rawData are filled in. A message object must therefore go through build only
        // once, or its body would be encrypted twice.
        final boolean tagged = msg.protectionType == PROTECTION_ENCRYPTED || msg.protectionType == PROTECTION_TAG;
        if (msg.protectionType == PROTECTION_ENCRYPTED) {
            final byte[] plain = ByteUtils.unhex(msg.body);
            if (plain == null) {
                throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_BODY_INVALID);
            }
            // Encryption uses a key derived from the channel key with the "sc-enc" label, kept
            // separate from the "sc-mac" key that tag() derives from the same channel key.
            msg.body = ByteUtils.hex(ByteUtils.ctr(ByteUtils.hmac(key, "sc-enc"), iv(msg), plain));
            msg.encrypted = true;
        }
        if (tagged) {
            // A 16-character placeholder makes the generator emit the text at its final length,
            // with the tag in the last 16 characters. tag() hashes only what comes before them, so
            // the placeholder's value does not affect the result.
            msg.authenticationTag = "0000000000000000";
        }
        String text = generate(msg);
        if (tagged) {
            msg.authenticationTag = tag(key, text);
            // For example, a 100-character text keeps its first 84 characters and ends with the 16
            // hex characters of the real tag.
            text = text.substring(0, text.length() - 16) + msg.authenticationTag;
        }
        msg.rawData = text;
        return text;
    }

    /**
     * The plain body after checking the tag (protection 1 and 0x11) and decrypting (protection 1).
     */
    public static byte[] open(final SecureChannelMessage msg, final byte[] key) throws ReturnCodes.Failure {
        // Unknown protection values are rejected before anything is decoded. For protection 0 the
        // hex body is returned without touching the key, which is why callers may pass null then.
        if (msg.protectionType != PROTECTION_NONE && msg.protectionType != PROTECTION_ENCRYPTED && msg.protectionType != PROTECTION_TAG) {
            throw new ReturnCodes.Failure(ReturnCodes.PROTECTION_TYPE_INVALID);
        }
        final byte[] body = ByteUtils.unhex(msg.body);
        if (body == null) {
            throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_BODY_INVALID);
        }
        if (msg.protectionType == PROTECTION_NONE) {
            return body;
        }
        // The text is regenerated from msg's fields and the tag is compared without regard to hex
        // case. The tag is checked before decryption, so a body that fails the tag is never
        // decrypted.
        if (msg.authenticationTag == null || !msg.authenticationTag.equalsIgnoreCase(tag(key, generate(msg)))) {
            throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_TAG_WRONG);
        }
        // CTR is its own inverse, so the same call with the same derived key and nonce-based IV as
        // in build() turns the ciphertext back into the plain body.
        return msg.protectionType == PROTECTION_ENCRYPTED ? ByteUtils.ctr(ByteUtils.hmac(key, "sc-enc"), iv(msg), body) : body;
    }

    public static byte[] licenseKey(final StaticVector sv) {
        // The key for type 0 messages comes from the static key alone, so the other side needs
        // only the static vector's key to send a license activation.
        return ByteUtils.hmac(sv.staticKey, "license");
    }

    public static byte[] deviceKey(final byte[] channelKey, final byte[] deviceNonce) {
        // Keys message types 1 to 3. The same channel key with a different nonce gives a different
        // device key.
        return ByteUtils.hmac(channelKey, "device", deviceNonce);
    }

    public static byte[] deviceCodeMac(final byte[] codeKey, final String serialNumber, final byte[] licenseId, final byte[] deviceNonce,
                                       final byte jailbreakStatus) {
        // Keeps the first 4 bytes of the HMAC over serial, license id, nonce and status; with the
        // 4-byte nonce and 1 status byte this makes the 9-byte DEVICE_CODE_LENGTH code.
        return Arrays.copyOf(ByteUtils.hmac(codeKey, "device code", serialNumber, licenseId, deviceNonce, jailbreakStatus), 4);
    }

    private static byte[] iv(final SecureChannelMessage msg) {
        // The 8 nonce bytes followed by 8 zero bytes, 16 bytes in all, with the zero half as the
        // counter's start.
        return ByteUtils.concat(ByteUtils.unhex(msg.nonce), new byte[8]);
    }

    /**
     * Tag over the message text without its last 16 characters (the tag's place).
     */
    private static String tag(final byte[] key, final String text) {
        // Works in two steps: it derives a MAC key with the "sc-mac" label, then computes the HMAC
        // of the hex-decoded text before the tag, keeping 8 bytes written as 16 hex characters.
        return ByteUtils.hex(Arrays.copyOf(ByteUtils.hmac(ByteUtils.hmac(key, "sc-mac"), ByteUtils.unhex(text.substring(0, text.length() - 16))), 8));
    }

    private static String generate(final SecureChannelMessage msg) throws ReturnCodes.Failure {
        // Only the generator's return code is used. 0 yields the text, the three listed codes
        // become MESSAGE_BODY_INVALID, and any other code becomes MESSAGE_INVALID.
        final UtilitiesSDKSecureChannelGenerateResponse generated = UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(msg);
        switch (generated.getReturnCode()) {
            case 0:
                return generated.getSecureChannelMessage();
            case -4225:
            case -4226:
            case -4227:
                throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_BODY_INVALID);
            default:
                throw new ReturnCodes.Failure(ReturnCodes.MESSAGE_INVALID);
        }
    }
}
