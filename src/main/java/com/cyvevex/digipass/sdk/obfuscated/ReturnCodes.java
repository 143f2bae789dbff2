/*
 * Defines the engine's numeric return codes, maps each one to a message text, and supplies the
 * checked exception that carries a code out of a failed step. SUCCESS is zero and every other code
 * is negative, grouped by area: vector and activation inputs from -4001, crypto applications from
 * -4030, cipher parameters from -4051 (these have messages but no constants), and secure channel
 * messages from -4060. Failure takes its text from message(code). When it is given a dynamic
 * vector, it also copies that vector's serialized bytes, status and attempts left, so a caller can
 * build a whole response from the exception alone.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.util.HashMap;
import java.util.Map;

/**
 * Return codes of the engine with their messages, and the failure that carries one (with the
 * dynamic vector to hand back when a wrong password changed it).
 */
public final class ReturnCodes {

    /**
     * Zero is the only non-error value. The codes are not contiguous: gaps such as -4026 to -4029
     * have neither a constant nor a message.
     */
    public static final int SUCCESS = 0;
    public static final int STATIC_VECTOR_NULL = -4001;
    public static final int STATIC_VECTOR_INVALID = -4002;
    public static final int DYNAMIC_VECTOR_NULL = -4003;
    public static final int DYNAMIC_VECTOR_INVALID = -4004;
    public static final int VECTORS_MISMATCH = -4005;
    public static final int SERIAL_NUMBER_INVALID = -4006;
    public static final int ACTIVATION_CODE_NULL = -4007;
    public static final int ACTIVATION_CODE_INVALID = -4008;
    public static final int ERC_INVALID = -4009;
    public static final int ACTIVATION_PASSWORD_WRONG = -4010;
    public static final int PASSWORD_NULL = -4011;
    public static final int PASSWORD_TOO_SHORT = -4012;
    public static final int PASSWORD_TOO_LONG = -4013;
    public static final int PASSWORD_WEAK = -4014;
    public static final int PASSWORD_WRONG = -4015;
    public static final int LOCKED = -4016;
    public static final int ENCRYPTION_KEY_INVALID = -4017;
    public static final int PROTECTION_NOT_ALLOWED = -4018;
    public static final int FINGERPRINT_WRONG = -4019;
    public static final int XFAD_INVALID = -4020;
    public static final int XFAD_DAMAGED = -4021;
    public static final int XERC_INVALID = -4022;
    public static final int NONCE_INVALID = -4023;
    public static final int NOT_ACTIVATED = -4024;
    public static final int ALREADY_ACTIVATED = -4025;
    public static final int APPLICATION_UNKNOWN = -4030;
    public static final int APPLICATION_DISABLED = -4031;
    public static final int APPLICATION_KIND = -4032;
    public static final int CHALLENGE_INVALID = -4033;
    public static final int DATA_FIELDS_INVALID = -4034;
    public static final int SERVER_PUBLIC_KEY_INVALID = -4035;
    public static final int MESSAGE_NULL = -4060;
    public static final int MESSAGE_INVALID = -4061;
    public static final int MESSAGE_TYPE_WRONG = -4062;
    public static final int MESSAGE_SERIAL_WRONG = -4063;
    public static final int MESSAGE_TAG_WRONG = -4064;
    public static final int PROTECTION_TYPE_INVALID = -4065;
    public static final int MESSAGE_BODY_INVALID = -4066;
    public static final int NOT_MULTI_DEVICE = -4067;
    public static final int LICENSE_MISMATCH = -4068;
    public static final int INTERNAL_ERROR = -4999;

    /**
     * Filled once by the static initializer below and only read afterwards, by message(). A code
     * missing from the map still gets a text through the fallback there.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(SUCCESS, "Success");
        MESSAGES.put(STATIC_VECTOR_NULL, "The static vector is null or empty");
        MESSAGES.put(STATIC_VECTOR_INVALID, "The static vector is invalid or damaged");
        MESSAGES.put(DYNAMIC_VECTOR_NULL, "The dynamic vector is null or empty");
        MESSAGES.put(DYNAMIC_VECTOR_INVALID, "The dynamic vector is invalid or damaged");
        MESSAGES.put(VECTORS_MISMATCH, "The dynamic vector does not belong to the static vector");
        MESSAGES.put(SERIAL_NUMBER_INVALID, "The serial number is null or does not match the static vector");
        MESSAGES.put(ACTIVATION_CODE_NULL, "The activation code is null");
        MESSAGES.put(ACTIVATION_CODE_INVALID, "The activation code is invalid (wrong length or check digit)");
        MESSAGES.put(ERC_INVALID, "The ERC is null or invalid");
        MESSAGES.put(ACTIVATION_PASSWORD_WRONG, "The activation password is wrong");
        MESSAGES.put(PASSWORD_NULL, "The password is null");
        MESSAGES.put(PASSWORD_TOO_SHORT, "The password is too short");
        MESSAGES.put(PASSWORD_TOO_LONG, "The password is too long");
        MESSAGES.put(PASSWORD_WEAK, "The password is weak");
        MESSAGES.put(PASSWORD_WRONG, "The password or encryption key is wrong");
        MESSAGES.put(LOCKED, "The Digipass instance is locked");
        MESSAGES.put(ENCRYPTION_KEY_INVALID, "The encryption key is null or its length is invalid");
        MESSAGES.put(PROTECTION_NOT_ALLOWED, "The static vector does not allow this kind of protection (password or key)");
        MESSAGES.put(FINGERPRINT_WRONG, "The platform fingerprint does not match");
        MESSAGES.put(XFAD_INVALID, "The XFAD is null or invalid");
        MESSAGES.put(XFAD_DAMAGED, "The XFAD is damaged");
        MESSAGES.put(XERC_INVALID, "The XERC is null or invalid");
        MESSAGES.put(NONCE_INVALID, "The nonce is null or invalid");
        MESSAGES.put(NOT_ACTIVATED, "The Digipass instance is not activated");
        MESSAGES.put(ALREADY_ACTIVATED, "The Digipass instance is already activated");
        MESSAGES.put(APPLICATION_UNKNOWN, "The crypto application index is unknown");
        MESSAGES.put(APPLICATION_DISABLED, "The crypto application is disabled");
        MESSAGES.put(APPLICATION_KIND, "The crypto application does not support this kind of output");
        MESSAGES.put(CHALLENGE_INVALID, "The challenge is null, empty or too long");
        MESSAGES.put(DATA_FIELDS_INVALID, "The data fields are null, empty, too many or too long");
        MESSAGES.put(SERVER_PUBLIC_KEY_INVALID, "The server public key is invalid");
        // These cipher parameter codes have messages but no named constant. -4057 and -4058 are
        // not in the map, so message(-4057) returns "Unknown return code -4057".
        MESSAGES.put(-4051, "The mechanism is invalid");
        MESSAGES.put(-4052, "The mode is invalid");
        MESSAGES.put(-4053, "The key is null");
        MESSAGES.put(-4054, "The key length is invalid");
        MESSAGES.put(-4055, "The input data is null or empty");
        MESSAGES.put(-4056, "The initial vector is invalid");
        MESSAGES.put(-4059, "The input data length is invalid for this mode");
        MESSAGES.put(MESSAGE_NULL, "The secure channel message is null");
        MESSAGES.put(MESSAGE_INVALID, "The secure channel message is invalid");
        MESSAGES.put(MESSAGE_TYPE_WRONG, "The secure channel message type is not the one expected");
        MESSAGES.put(MESSAGE_SERIAL_WRONG, "The secure channel message is for another serial number");
        MESSAGES.put(MESSAGE_TAG_WRONG, "The secure channel message authentication tag is wrong");
        MESSAGES.put(PROTECTION_TYPE_INVALID, "The secure channel protection type is invalid");
        MESSAGES.put(MESSAGE_BODY_INVALID, "The secure channel message body is invalid");
        MESSAGES.put(NOT_MULTI_DEVICE, "The Digipass instance has no secure channel (not multi-device)");
        MESSAGES.put(LICENSE_MISMATCH, "The instance activation message does not belong to this license activation");
        MESSAGES.put(INTERNAL_ERROR, "Internal error");
    }

    private ReturnCodes() {
    }

    /**
     * Looks the code up and falls back to a generated text, so it never returns null. For example,
     * message(-4016) gives the locked text and message(1) gives "Unknown return code 1".
     */
    static String message(final int returnCode) {
        final String message = MESSAGES.get(returnCode);
        return message != null ? message : "Unknown return code " + returnCode;
    }

    /**
     * A failed step: the code, and the dynamic vector, status and attempts left to return with it
     * (null, 0, 0 when there are none).
     */
    public static final class Failure extends Exception {
        /**
         * Public final fields set once in the constructor, so the exception stays a fixed record
         * of the failure. Response builders read them directly.
         */
        public final int code;
        public final byte[] dynamicVector;
        public final int status;
        public final int attemptsLeft;

        /**
         * A failure with no vector has dynamicVector null, status 0 and attemptsLeft 0, and the
         * catch blocks pass these values straight into their responses.
         */
        public Failure(final int code) {
            this(code, null);
        }

        public Failure(final int code, final DynamicVector dv) {
            // The exception message is the same text message(code) returns, so getMessage() always
            // matches the mapped text, including the unknown-code fallback.
            super(message(code));
            this.code = code;
            // The vector is serialized at the moment the failure is built. Any later change to the
            // dv object does not show up in these bytes, status or count.
            this.dynamicVector = dv != null ? dv.toBytes() : null;
            this.status = dv != null ? dv.status : 0;
            this.attemptsLeft = dv != null ? dv.attemptsLeft : 0;
        }
    }
}
