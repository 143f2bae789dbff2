/*
 * Holds the reply to a remote authentication request as a flow command; its header is
 * REMOTE_AUTHENTICATION_RESPONSE and getMessage returns the same flow name as the request class.
 * It carries back the request id, user, device serial, challenge and codes together with the
 * user's decision. That decision starts as UNKNOWN until setUserChoice records ACCEPTED or
 * REFUSED, and every other field is a plain value with a getter and a setter that performs no
 * checks.
 */
package com.cyvevex.orchestration.commandserializer.commands.remoteauth;

import com.cyvevex.orchestration.client.obfuscated.AbstractFlowCommand;
import com.cyvevex.orchestration.client.obfuscated.FlowNames;
import com.cyvevex.orchestration.commandserializer.commands.OrchestrationCommandType;

public class RemoteAuthenticationResponseOC extends AbstractFlowCommand {
    /**
     * UNKNOWN is the constructor default, which lets a response whose choice was never set be told
     * apart from an explicit ACCEPTED or REFUSED.
     */
    public enum UserChoice {
        UNKNOWN,
        ACCEPTED,
        REFUSED
    }

    private Byte localCode;
    /**
     * Held as a String here, while the request class keeps remoteCode as a Byte; localCode is a
     * Byte in both classes.
     */
    private String remoteCode;
    private UserChoice userChoice;
    private String requestId;
    private String remoteChallenge;
    private String userIdentifier;
    private String description;
    private String originatorName;
    private String deviceSerial;

    public RemoteAuthenticationResponseOC() {
        setHeaderCommandType(OrchestrationCommandType.REMOTE_AUTHENTICATION_RESPONSE);
        userChoice = UserChoice.UNKNOWN;
    }

    /**
     * Returns the same value as the request's getMessage, so only the header command type tells a
     * request from a response.
     */
    @Override
    public String getMessage() {
        return FlowNames.REMOTE_AUTHENTICATION;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public Byte getLocalCode() {
        return localCode;
    }

    public String getDescription() {
        return description;
    }

    public String getOriginatorName() {
        return originatorName;
    }

    public String getRemoteChallenge() {
        return remoteChallenge;
    }

    public String getRemoteCode() {
        return remoteCode;
    }

    public UserChoice getUserChoice() {
        return userChoice;
    }


    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOriginatorName(String originatorName) {
        this.originatorName = originatorName;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setRemoteChallenge(String remoteChallenge) {
        this.remoteChallenge = remoteChallenge;
    }

    public void setRemoteCode(String remoteCode) {
        this.remoteCode = remoteCode;
    }

    public void setUserChoice(UserChoice userChoice) {
        this.userChoice = userChoice;
    }

    public void setLocalCode(Byte localCode) {
        this.localCode = localCode;
    }

}
