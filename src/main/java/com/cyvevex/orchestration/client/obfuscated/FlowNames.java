/*
 * Holds flow name constants; the private constructor blocks instantiation.
 */
package com.cyvevex.orchestration.client.obfuscated;

/**
 * Names of the orchestration flows.
 */
public final class FlowNames {

    public static final String REMOTE_AUTHENTICATION = "remoteAuthentication";

    private FlowNames() {
    }
}
