/*
 * Read-only snapshot of an instance's settings and state: identity, password policy, allowed
 * protections, last use and one Application entry for each crypto application. All values are
 * fixed at construction. The error constructors give zeros, false and an empty list, so
 * getApplications never returns null.
 */
package com.cyvevex.digipass.sdk.responses;

import java.util.Collections;
import java.util.List;

/**
 * A response containing the properties of a DIGIPASS: serial number, password policy, protection,
 * status, attempts and its crypto applications.
 */
public class DigipassPropertiesResponse extends GenericResponse {

    private final String serialNumber;
    private final int maxAttempts;
    private final int passwordMinLength;
    private final int passwordMaxLength;
    /**
     * Whether new passwords are checked for weakness, as in the weakPasswordCheck setting of the
     * static vector.
     */
    private final boolean weakPasswordControl;
    /**
     * Each of these two flags reports one protection bit, so a caller can tell beforehand whether
     * a password or a key call will fail with PROTECTION_NOT_ALLOWED.
     */
    private final boolean passwordProtectionAllowed;
    private final boolean keyProtectionAllowed;
    private final boolean multiDevice;
    private final long lastUseTime;
    /**
     * Always an unmodifiable list, so callers cannot add or remove entries.
     */
    private final List<Application> applications;

    /**
     * A crypto application of the DIGIPASS.
     */
    public static class Application {
        private final int index;
        private final boolean responseOnly;
        private final boolean challengeResponse;
        private final boolean signature;
        private final int digits;
        /**
         * Time step in seconds, which also tells the two kinds apart: 0 means event-based.
         */
        private final int timeStep;
        /**
         * The application's event counter as given at construction.
         */
        private final long eventCounter;
        private final boolean enabled;

        public Application(int index, boolean responseOnly, boolean challengeResponse, boolean signature, int digits, int timeStep,
                           long eventCounter, boolean enabled) {
            this.index = index;
            this.responseOnly = responseOnly;
            this.challengeResponse = challengeResponse;
            this.signature = signature;
            this.digits = digits;
            this.timeStep = timeStep;
            this.eventCounter = eventCounter;
            this.enabled = enabled;
        }

        public int getIndex() {
            return index;
        }

        public boolean isResponseOnly() {
            return responseOnly;
        }

        public boolean isChallengeResponse() {
            return challengeResponse;
        }

        public boolean isSignature() {
            return signature;
        }

        public int getDigits() {
            return digits;
        }

        /**
         * Time step in seconds; 0 for an event-based application.
         */
        public int getTimeStep() {
            return timeStep;
        }

        /**
         * Derived only from timeStep: 30 gives false and 0 gives true. It is not a separate flag.
         */
        public boolean isEventBased() {
            return timeStep == 0;
        }

        public long getEventCounter() {
            return eventCounter;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public DigipassPropertiesResponse(int returnCode) {
        // Error form with no cause; it delegates so that every field gets the same empty values.
        this(returnCode, null);
    }

    public DigipassPropertiesResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.serialNumber = null;
        this.maxAttempts = 0;
        this.passwordMinLength = 0;
        this.passwordMaxLength = 0;
        this.weakPasswordControl = false;
        this.passwordProtectionAllowed = false;
        this.keyProtectionAllowed = false;
        this.multiDevice = false;
        this.lastUseTime = 0;
        // An empty list instead of null, so code that walks the applications needs no null check.
        this.applications = Collections.emptyList();
    }

    public DigipassPropertiesResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, String serialNumber, int maxAttempts,
                                      int passwordMinLength, int passwordMaxLength, boolean weakPasswordControl, boolean passwordProtectionAllowed,
                                      boolean keyProtectionAllowed, boolean multiDevice, long lastUseTime, List<Application> applications) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.serialNumber = serialNumber;
        this.maxAttempts = maxAttempts;
        this.passwordMinLength = passwordMinLength;
        this.passwordMaxLength = passwordMaxLength;
        this.weakPasswordControl = weakPasswordControl;
        this.passwordProtectionAllowed = passwordProtectionAllowed;
        this.keyProtectionAllowed = keyProtectionAllowed;
        this.multiDevice = multiDevice;
        this.lastUseTime = lastUseTime;
        // unmodifiableList is a view: later changes to the passed list still show through, and a
        // null list throws NullPointerException here.
        this.applications = Collections.unmodifiableList(applications);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public boolean isWeakPasswordControl() {
        return weakPasswordControl;
    }

    public boolean isPasswordProtectionAllowed() {
        return passwordProtectionAllowed;
    }

    public boolean isKeyProtectionAllowed() {
        return keyProtectionAllowed;
    }

    public boolean isMultiDevice() {
        return multiDevice;
    }

    /**
     * Client time (with the time shift given) of the last use, in seconds; 0 from an XFAD.
     */
    public long getLastUseTime() {
        return lastUseTime;
    }

    public List<Application> getApplications() {
        // Returns the unmodifiable list itself; calling add or remove on it throws
        // UnsupportedOperationException.
        return applications;
    }
}
