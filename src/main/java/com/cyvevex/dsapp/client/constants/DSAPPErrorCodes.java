/*
 * Defines negative integer error codes as compile-time constants in two numeric blocks: -4501 to
 * -4528 for general and shared-data failures, and -5700 to -5738 for SRP failures. Java inlines
 * these values into any class that reads them, so renumbering a code requires recompiling those
 * classes.
 */
package com.cyvevex.dsapp.client.constants;

final public class DSAPPErrorCodes {

    /**
     * -4501 stands alone in its range, leaving -4502 to -4524 unused.
     */
    public static final int INTERNAL_ERROR = -4501;

    /**
     * Shared-data codes run consecutively from -4525 to -4528, one per check: null or empty, too
     * short, too long, checksum.
     */
    public static final int SHARED_DATA_NULL_OR_EMPTY = -4525;
    public static final int SHARED_DATA_LENGTH_TOO_SHORT = -4526;
    public static final int SHARED_DATA_LENGTH_TOO_LONG = -4527;
    public static final int CHECKSUM_VALIDATION_FAILED = -4528;

    // SRP error
    public static final int SRP_CLIENT_EPHEMERAL_KEY_NULL_OR_EMPTY = -5700;
    /**
     * SRP codes run from -5700 to -5738 with no gaps; for each input the null-or-empty code comes
     * first, then length, then invalid where present, then format.
     */
    public static final int SRP_CLIENT_EPHEMERAL_KEY_INCORRECT_LENGTH = -5701;
    public static final int SRP_CLIENT_EPHEMERAL_KEY_INVALID = -5702;
    public static final int SRP_CLIENT_EPHEMERAL_KEY_INCORRECT_FORMAT = -5703;
    /**
     * User ID and password have only null-or-empty and length codes, with no format code.
     */
    public static final int SRP_USER_ID_NULL_OR_EMPTY = -5704;
    public static final int SRP_USER_ID_INCORRECT_LENGTH = -5705;
    public static final int SRP_PASSWORD_NULL_OR_EMPTY = -5706;
    public static final int SRP_PASSWORD_INCORRECT_LENGTH = -5707;
    public static final int SRP_SALT_NULL_OR_EMPTY = -5708;
    public static final int SRP_SALT_INCORRECT_LENGTH = -5709;
    public static final int SRP_SALT_INCORRECT_FORMAT = -5710;
    public static final int SRP_SERVER_EPHEMERAL_KEY_NULL_OR_EMPTY = -5711;
    public static final int SRP_SERVER_EPHEMERAL_KEY_INCORRECT_LENGTH = -5712;
    public static final int SRP_SERVER_EPHEMERAL_KEY_INVALID = -5713;
    public static final int SRP_SERVER_EPHEMERAL_KEY_INCORRECT_FORMAT = -5714;
    public static final int SRP_CLIENT_PRIVATE_KEY_NULL_OR_EMPTY = -5715;
    public static final int SRP_CLIENT_PRIVATE_KEY_INCORRECT_LENGTH = -5716;
    public static final int SRP_CLIENT_PRIVATE_KEY_INVALID = -5717;
    public static final int SRP_CLIENT_PRIVATE_KEY_INCORRECT_FORMAT = -5718;
    public static final int SRP_SESSION_KEY_NULL_OR_EMPTY = -5719;
    public static final int SRP_SESSION_KEY_INCORRECT_LENGTH = -5720;
    public static final int SRP_SESSION_KEY_INCORRECT_FORMAT = -5721;
    public static final int SRP_CLIENT_MESSAGE_NULL_OR_EMPTY = -5722;
    public static final int SRP_CLIENT_MESSAGE_INCORRECT_LENGTH = -5723;
    public static final int SRP_CLIENT_MESSAGE_INCORRECT_FORMAT = -5724;
    public static final int SRP_SERVER_MESSAGE_NULL_OR_EMPTY = -5725;
    public static final int SRP_SERVER_MESSAGE_INCORRECT_LENGTH = -5726;
    public static final int SRP_SERVER_MESSAGE_INCORRECT_FORMAT = -5727;
    public static final int SRP_MAC_NULL_OR_EMPTY = -5728;
    public static final int SRP_MAC_INCORRECT_LENGTH = -5729;
    public static final int SRP_MAC_INCORRECT_FORMAT = -5730;
    public static final int SRP_ENCRYPTION_COUNTER_NULL_OR_EMPTY = -5731;
    public static final int SRP_ENCRYPTION_COUNTER_INCORRECT_LENGTH = -5732;
    public static final int SRP_ENCRYPTION_COUNTER_INCORRECT_FORMAT = -5733;
    /**
     * Encrypted data has null-or-empty and format codes but no length code.
     */
    public static final int SRP_ENCRYPTED_DATA_NULL_OR_EMPTY = -5734;
    public static final int SRP_ENCRYPTED_DATA_INCORRECT_FORMAT = -5735;
    /**
     * -5736 and -5737 report failed verification rather than malformed input.
     */
    public static final int SRP_MESSAGE_VERIFICATION_FAILED = -5736;
    public static final int SRP_MAC_VERIFICATION_FAILED = -5737;
    /**
     * -5738 is the highest SRP code and the last in this class.
     */
    public static final int SRP_DATA_NULL_OR_EMPTY = -5738;

}
