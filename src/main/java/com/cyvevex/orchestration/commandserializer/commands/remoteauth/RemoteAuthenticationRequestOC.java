/*
 * Holds the fields of a remote authentication request as a flow command whose header type is
 * REMOTE_AUTHENTICATION_REQUEST and whose message is the remote-authentication flow name. The
 * constructor sets the local and remote protection type and provider to their UNKNOWN values, so
 * these four are not null before a setter runs; every other field starts null. The nested
 * ExecutionBlock enum maps each constant to a byte code and back through a lookup map built once
 * when the enum loads, and a list of these blocks can be attached to the request.
 */
package com.cyvevex.orchestration.commandserializer.commands.remoteauth;

import com.cyvevex.orchestration.client.obfuscated.AbstractFlowCommand;
import com.cyvevex.orchestration.client.obfuscated.FlowNames;
import com.cyvevex.orchestration.commandserializer.OrchestrationProtectionsParsable;
import com.cyvevex.orchestration.commandserializer.commands.OrchestrationCommandType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteAuthenticationRequestOC extends AbstractFlowCommand {

    public enum ExecutionBlock {
        NONE((byte) 0),
        BLOCK_EXECUTION_LOCAL_AUTHENTICATION((byte) 1),
        BLOCK_EXECUTION_REMOTE_AUTHENTICATION((byte) 2);

        /**
         * Enum constants are created before the enum's static initializers run, so the static
         * block below finds every constant in values() and the map holds all three codes.
         */
        private static final Map<Byte, ExecutionBlock> valueMap = new HashMap<>();

        static {
            for (ExecutionBlock blockType : ExecutionBlock.values()) {
                valueMap.put(blockType.value, blockType);
            }
        }

        /**
         * Byte code for the constant, read back by getValue and used as the key in valueMap, so
         * two constants must never share a code or one would overwrite the other in the map.
         */
        private final byte value;

        ExecutionBlock(byte value) {
            this.value = value;
        }

        /**
         * The byte argument is boxed to a Byte, which matches the map keys by value; for example,
         * 2 returns BLOCK_EXECUTION_REMOTE_AUTHENTICATION, while any byte other than 0, 1 or 2
         * throws IllegalArgumentException with the text built by getInvalidBlockMessage.
         */
        public static ExecutionBlock fromValue(byte value) {
            if (valueMap.containsKey(value)) {
                return valueMap.get(value);
            } else {
                throw new IllegalArgumentException(getInvalidBlockMessage());
            }
        }

        public byte getValue() {
            return value;
        }
    }

    private Byte localCode;
    private String remoteChallenge;
    /**
     * Held as a Byte here, whereas RemoteAuthenticationResponseOC stores remoteCode as a String,
     * so moving the value between the two classes needs a conversion.
     */
    private Byte remoteCode;
    private String requestId;
    private String userIdentifier;
    private String deviceSerial;
    private String description;
    private String sessionToken;
    private String originatorName;
    /**
     * The four protection fields start as UNKNOWN from the constructor, but their setters store
     * whatever is passed, including null, without any check.
     */
    private OrchestrationProtectionsParsable.Local.Types localType;
    private OrchestrationProtectionsParsable.Local.Provider localProvider;
    private OrchestrationProtectionsParsable.Remote.Types remoteType;
    private OrchestrationProtectionsParsable.Remote.Provider remoteProvider;
    /**
     * Null until setExecutionBlocks is called; the setter and getter pass the list reference
     * through without copying it, so later changes to the caller's list show here.
     */
    private List<ExecutionBlock> executionBlocks;

    public RemoteAuthenticationRequestOC() {
        // The header type marks this as the request side; the response class uses
        // REMOTE_AUTHENTICATION_RESPONSE together with the same flow name.
        setHeaderCommandType(OrchestrationCommandType.REMOTE_AUTHENTICATION_REQUEST);
        localType = OrchestrationProtectionsParsable.Local.Types.UNKNOWN;
        localProvider = OrchestrationProtectionsParsable.Local.Provider.UNKNOWN;
        remoteType = OrchestrationProtectionsParsable.Remote.Types.UNKNOWN;
        remoteProvider = OrchestrationProtectionsParsable.Remote.Provider.UNKNOWN;
    }

    // Decodes the error message from its encoded character codes
    static String getInvalidBlockMessage() {
        int[] charCodes = {148, 171, 166, 167, 166, 172, 161, 81, 116, 165, 144, 140, 156, 153, 140, 144, 141, 61, 125, 133, 134, 120, 126, 49, 133, 110, 119, 126, 108};
        byte[] charBytes = new byte[charCodes.length];
        for (int i = 0; i < charCodes.length; i++) {
            // Each code is shifted by twice its index minus 0x3f and then narrowed to a byte.
            charBytes[i] = (byte) (charCodes[i] + i - 0x3f + i);
        }
        // new String(byte[]) decodes with the platform default charset.
        return new String(charBytes);
    }

    /**
     * Returns a fixed flow name rather than any field, so every request reports the same message
     * whatever its contents.
     */
    @Override
    public String getMessage() {
        return FlowNames.REMOTE_AUTHENTICATION;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public Byte getLocalCode() {
        return localCode;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getOriginatorName() {
        return originatorName;
    }

    public void setOriginatorName(String originatorName) {
        this.originatorName = originatorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OrchestrationProtectionsParsable.Local.Types getLocalType() {
        return localType;
    }

    public void setLocalType(OrchestrationProtectionsParsable.Local.Types localType) {
        this.localType = localType;
    }

    public OrchestrationProtectionsParsable.Local.Provider getLocalProvider() {
        return localProvider;
    }

    public void setLocalProvider(OrchestrationProtectionsParsable.Local.Provider localProvider) {
        this.localProvider = localProvider;
    }

    public List<ExecutionBlock> getExecutionBlocks() {
        return executionBlocks;
    }

    public void setExecutionBlocks(List<ExecutionBlock> executionBlocks) {
        this.executionBlocks = executionBlocks;
    }

    public String getRemoteChallenge() {
        return remoteChallenge;
    }

    public void setRemoteChallenge(String remoteChallenge) {
        this.remoteChallenge = remoteChallenge;
    }

    public Byte getRemoteCode() {
        return remoteCode;
    }

    public void setRemoteCode(Byte remoteCode) {
        this.remoteCode = remoteCode;
    }

    public OrchestrationProtectionsParsable.Remote.Types getRemoteType() {
        return remoteType;
    }

    public void setRemoteType(OrchestrationProtectionsParsable.Remote.Types remoteType) {
        this.remoteType = remoteType;
    }

    public OrchestrationProtectionsParsable.Remote.Provider getRemoteProvider() {
        return remoteProvider;
    }

    public void setRemoteProvider(OrchestrationProtectionsParsable.Remote.Provider remoteProvider) {
        this.remoteProvider = remoteProvider;
    }
}
