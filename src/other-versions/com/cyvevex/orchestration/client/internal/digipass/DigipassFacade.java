/*
 * Gives access to a user's two stored digipass instances, one protected and one unprotected, each
 * found by a lookup key hashed from the user identifier, domain and a fixed suffix.
 * getSigningDigipass opens the protected instance and getOtpDigipass the unprotected one. Both go
 * through openDigipass, which takes the context registered under this class's name from the
 * ServiceRegistry, loads a DigipassImpl and wraps it with a DigipassStore in one wrapper type that
 * serves both interfaces. readUserInformation and hasPostActivatedDigipass require both instances
 * to be POSTACTIVATED, and resetDigipasses loads and resets both.
 */
package com.cyvevex.orchestration.client.internal.digipass;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.orchestration.client.obfuscated.DigestUtil;
import com.cyvevex.orchestration.client.obfuscated.DigipassResult;
import com.cyvevex.orchestration.client.obfuscated.DigipassStore;
import com.cyvevex.orchestration.client.obfuscated.ServiceContext;
import com.cyvevex.orchestration.client.obfuscated.ServiceRegistry;
import com.cyvevex.orchestration.client.user.OrchestrationUser;
import com.cyvevex.orchestration.client.user.UserInformation;

import java.util.List;

public class DigipassFacade {

    public interface Digipass {

        /**
         * Byte codes run from 0 to 3; isPostActivated compares only against POSTACTIVATED, so the
         * other stages all count as not ready.
         */
        public enum DigipassStatus {
            UNKNOWN((byte) 0),
            PREACTIVATED((byte) 1),
            ACTIVATED((byte) 2),
            POSTACTIVATED((byte) 3);

            private final byte numVal;

            DigipassStatus(byte numVal) {
                this.numVal = numVal;
            }
        }

        public enum DigipassType {
            UNKNOWN((byte) 0x00),
            MDA((byte) 0x01),
            MDA_SECURE_CHANNEL((byte) 0x02),
            STD((byte) 0x03);

            private final byte numVal;

            DigipassType(byte numVal) {
                this.numVal = numVal;
            }
        }

        byte getTypeCode();

        String getSerialNumber();

        DigipassStatus getStatus();

        int getSequenceNumber();

        void setSeed(byte[] seed);

        void setSecretKey(byte[] key);

        void setSequenceNumber(int sequenceNumber);

        void setStatus(DigipassStatus status);

        String transformForActivation(String challenge);

        SecureChannelMessage buildSecureChannelMessage(int sequenceNumber, String secureChannelEncryptionKey, byte typeCode);

        long getLastUsedTime();
    }

    public interface OtpDigipass extends Digipass {

        public DigipassResult generateOtpWithChallenge(int displayDigitCount, String challenge);

        public DigipassResult generateOtp(int displayDigitCount);

        public DigipassResult generateOtpWithFields(int displayDigitCount, List<String> fields);

        public DigipassResult generateOtpWithPrefix(int displayDigitCount, String prefix);
    }

    public interface SigningDigipass extends Digipass {

        public DigipassResult signTransaction(CharSequence challenge, int displayDigitCount);

        public DigipassResult signTransactionWithFields(CharSequence challenge, int displayDigitCount,
                                                        List<String> fields);

        public DigipassResult signTransactionWithPin(CharSequence challenge, int displayDigitCount,
                                                     String pinCode);

        public DigipassResult signTransactionWithData(CharSequence challenge, int displayDigitCount,
                                                      String data);

        public void confirmTransaction(CharSequence challenge, CharSequence responseCode);
    }

    /**
     * Mutable holder that readUserInformation fills field by field; the fields are package-visible
     * so the facade can write them directly, while callers see only the UserInformation getters.
     */
    private static class UserInformationImpl implements UserInformation {

        String userIdentifier;
        String digipassSerialNumber;
        int digipassSequenceNumberProtected;
        int digipassSequenceNumberUnprotected;
        long usedTimeSeconds;
        /**
         * readUserInformation always sets this to 0, so no client-server time shift is ever
         * reported.
         */
        long clientServerTimeShiftSeconds;

        @Override
        public String getUserIdentifier() {
            return userIdentifier;
        }

        @Override
        public String getDigipassSerialNumber() {
            return digipassSerialNumber;
        }

        @Override
        public int getDigipassSequenceNumberUnprotected() {
            return digipassSequenceNumberUnprotected;
        }

        @Override
        public int getDigipassSequenceNumberProtected() {
            return digipassSequenceNumberProtected;
        }

        @Override
        public long getUsedTimeSeconds() {
            return usedTimeSeconds;
        }

        @Override
        public long getClientServerTimeShiftSeconds() {
            return clientServerTimeShiftSeconds;
        }

    }

    /**
     * Casts the registered service to ServiceContext, which throws ClassCastException if another
     * type is registered under this class's name. Each call builds a fresh DigipassImpl and store
     * and loads the state for the given key, so nothing is cached between calls.
     */
    private DigipassWrapper openDigipass(String lookupKey, ServiceRegistry serviceRegistry) {
        ServiceContext context = (ServiceContext) serviceRegistry.getService(DigipassFacade.class.getName());
        DigipassStore store = new DigipassStore(context.getContext(), context.getStorageName());
        // The value 327 is passed unchanged, and resetDigipasses builds its DigipassImpl instances
        // with the same value.
        DigipassImpl digipass = new DigipassImpl(context.getContext(), 327, context.getFingerprint(), lookupKey);
        digipass.load();

        return new DigipassWrapper(digipass, store);
    }

    public OtpDigipass getOtpDigipass(OrchestrationUser user, ServiceRegistry serviceRegistry) {
        // false selects the default suffix, which yields the unprotected lookup key.
        return openDigipass(deriveLookupKey(user, false /* unprotected */), serviceRegistry);
    }

    public SigningDigipass getSigningDigipass(OrchestrationUser user, ServiceRegistry serviceRegistry) {
        return openDigipass(deriveLookupKey(user, true /* protected */), serviceRegistry);
    }

    /**
     * Returns null as soon as either instance is not POSTACTIVATED. The protected instance is
     * checked first and supplies the serial number, the protected sequence number and the
     * last-used time, so the OTP instance is opened only if that check passes.
     */
    UserInformation readUserInformation(ServiceRegistry serviceRegistry, OrchestrationUser user) {
        UserInformationImpl info = new UserInformationImpl();

        DigipassFacade.Digipass pSign = getSigningDigipass(user, serviceRegistry);
        if (isPostActivated(pSign)) {
            info.digipassSerialNumber = pSign.getSerialNumber();
            info.digipassSequenceNumberProtected = pSign.getSequenceNumber();
            info.usedTimeSeconds = pSign.getLastUsedTime();
        } else {
            return null;
        }

        DigipassFacade.Digipass pOtp = getOtpDigipass(user, serviceRegistry);
        if (isPostActivated(pOtp)) {
            // Only the sequence number is taken from the unprotected instance; its serial number
            // is not read.
            info.digipassSequenceNumberUnprotected = pOtp.getSequenceNumber();
        } else {
            return null;
        }

        info.clientServerTimeShiftSeconds = 0L;

        info.userIdentifier = user.getUserIdentifier();

        return info;
    }

    /**
     * Builds each DigipassImpl directly instead of going through openDigipass, so no DigipassStore
     * or wrapper is created. Each instance is loaded and then reset, the unprotected one first and
     * the protected one second.
     */
    void resetDigipasses(ServiceRegistry serviceRegistry, OrchestrationUser user) {
        ServiceContext context = (ServiceContext) serviceRegistry.getService(DigipassFacade.class.getName());

        String lookupKey = deriveLookupKey(user, false /* unprotected */);
        DigipassImpl digipass = new DigipassImpl(context.getContext(), 327, context.getFingerprint(), lookupKey);
        digipass.load();
        digipass.reset();

        lookupKey = deriveLookupKey(user, true /* protected */);
        DigipassImpl digipass2 = new DigipassImpl(context.getContext(), 327, context.getFingerprint(), lookupKey);
        digipass2.load();
        digipass2.reset();
    }

    /**
     * Runs the same two checks as readUserInformation without reading any values, and returns
     * false if either instance is missing or not POSTACTIVATED.
     */
    boolean hasPostActivatedDigipass(ServiceRegistry serviceRegistry, OrchestrationUser user) {
        DigipassFacade.Digipass digipass = getSigningDigipass(user, serviceRegistry);
        if (!isPostActivated(digipass)) {
            return false;
        }

        digipass = getOtpDigipass(user, serviceRegistry);
        if (!isPostActivated(digipass)) {
            return false;
        }

        return true;
    }

    /**
     * A null digipass counts as not post-activated, so callers need no separate null check.
     */
    private static boolean isPostActivated(Digipass pOtp) {
        return pOtp != null && pOtp.getStatus() == Digipass.DigipassStatus.POSTACTIVATED;
    }

    // Lookup key: first 16 characters of the digest of user identifier, domain and a suffix
    private static String deriveLookupKey(OrchestrationUser user, boolean protectedDigipass) {
        StringBuilder sb = new StringBuilder();
        // Identifier and domain are joined with no separator, so identifier "ab" with domain "c"
        // produces the same text as identifier "a" with domain "bc" before the suffix is added.
        sb
                .append(user.getUserIdentifier())
                .append(user.getDomain());

        // The two different suffixes give the protected and unprotected instances different digest
        // inputs for the same user.
        if (protectedDigipass) {
            sb.append(getProtectedSuffix());
        } else {
            sb.append(getDefaultSuffix());
        }

        String masterKey = sb.toString();

        String digest = DigestUtil.digest(masterKey);

        // substring(0, 16) throws StringIndexOutOfBoundsException if the digest is shorter than 16
        // characters.
        masterKey = digest.substring(0, 16);
        return masterKey;
    }

    // Decodes the suffix from its character codes
    static String getProtectedSuffix() {
        int[] charCodes = {112, 114, 111, 116, 101, 99, 116};
        byte[] charBytes = new byte[charCodes.length];
        for (int i = 0; i < charCodes.length; i++) {
            // Each code is cast straight to a byte with no shift, and the bytes are then decoded
            // with the platform default charset.
            charBytes[i] = (byte) charCodes[i];
        }
        return new String(charBytes);
    }

    // Decodes the suffix from its encoded character codes
    static String getDefaultSuffix() {
        int[] charCodes = {233, 228, 232, 232, 227, 234, 221, 223, 248};
        byte[] charBytes = new byte[charCodes.length];
        for (int i = 0; i < charCodes.length; i++) {
            // By Java operator precedence, the subtractions and the addition are applied first,
            // the result is XORed with i, and only then is the value narrowed to a byte.
            charBytes[i] = (byte) (charCodes[i] - 0x8a + 0x16 - i ^ i);
        }
        return new String(charBytes);
    }
}
