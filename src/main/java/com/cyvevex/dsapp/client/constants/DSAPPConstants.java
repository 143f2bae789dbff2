/*
 * Holds fixed length limits as compile-time int constants; Java inlines these into each class that
 * reads them, so changing one requires recompiling those classes.
 */
package com.cyvevex.dsapp.client.constants;

final public class DSAPPConstants {

    /**
     * Limits come as min/max pairs per item, but nothing here checks that each minimum stays below
     * its maximum.
     */
    public static final int SHARED_DATA_MIN_LENGTH = 4;
    public static final int SHARED_DATA_MAX_LENGTH = 512;
    public static final int SRP_PWD_MIN_LENGTH = 4;
    public static final int SRP_PWD_MAX_LENGTH = 64;
    public static final int SRP_USER_ID_MIN_LENGTH = 4;
    public static final int SRP_USER_ID_MAX_LENGTH = 64;
    public static final int SRP_SALT_LENGTH = 32;
    public static final int SRP_EPHEMERAL_KEY_MAX_LENGTH = 512;
    public static final int SRP_EVIDENCE_MESSAGE_LENGTH = 64;
    public static final int SRP_SESSION_KEY_LENGTH = 64;
    public static final int SRP_ENCRYPTION_COUNTER_LENGTH = 16;
    public static final int SRP_MAC_LENGTH = 64;

}
