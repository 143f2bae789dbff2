package com.cyvevex.orchestration.client.obfuscated;

/**
 * Names of the orchestration flows.
 */
public final class FlowNames {

    public static final String ACTIVATION = "activation";
    public static final String REMOTE_AUTHENTICATION = "remoteAuthentication";
    public static final String REMOTE_TRANSACTION_VALIDATION = "remoteTransactionValidation";
    public static final String NOTIFICATION_REGISTRATION = "notificationRegistration";
    public static final String AUTHENTICATION_VALIDATION = "authenticationValidation";

    private FlowNames() {
    }
}
