/*
 * Unit tests of three orchestration command classes and their helper enums, building objects
 * directly with no serializer involved. The first test checks that a new command reports its
 * header type and default field values, and that setters round-trip. The second checks that
 * ExecutionBlock values map to and from their byte codes, and that an unknown code fails. The
 * third checks that the ErrorResponseOC static validators accept some inputs and throw
 * IllegalArgumentException on others. The tests share no state, so they can run in any order.
 */
package com.cyvevex.orchestration.commandserializer.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cyvevex.orchestration.client.obfuscated.FlowNames;
import com.cyvevex.orchestration.commandserializer.OrchestrationProtectionsParsable;
import com.cyvevex.orchestration.commandserializer.commands.error.ErrorResponseOC;
import com.cyvevex.orchestration.commandserializer.commands.remoteauth.RemoteAuthenticationRequestOC;
import com.cyvevex.orchestration.commandserializer.commands.remoteauth.RemoteAuthenticationRequestOC.ExecutionBlock;
import com.cyvevex.orchestration.commandserializer.commands.remoteauth.RemoteAuthenticationResponseOC;

import java.util.Arrays;

import org.junit.Test;

public class OrchestrationCommandsTest {

    @Test
    public void commandsCarryHeaderTypeAndFields() {
        ErrorResponseOC error = new ErrorResponseOC();
        assertEquals(OrchestrationCommandType.ERROR_RESPONSE, error.getHeaderCommandType());
        // getMessage starts null on a new error response and afterwards returns the text given to
        // setReadableMessage.
        assertNull(error.getMessage());
        error.setReadableMessage("Session expired");
        error.setCustomPayload("{\"retry\":false}");
        assertEquals("Session expired", error.getMessage());
        assertEquals("{\"retry\":false}", error.getCustomPayload());

        RemoteAuthenticationRequestOC request = new RemoteAuthenticationRequestOC();
        assertEquals(OrchestrationCommandType.REMOTE_AUTHENTICATION_REQUEST, request.getHeaderCommandType());
        // Enum fields of a new request default to UNKNOWN, not null.
        assertEquals(OrchestrationProtectionsParsable.Local.Types.UNKNOWN, request.getLocalType());
        assertEquals(OrchestrationProtectionsParsable.Remote.Provider.UNKNOWN, request.getRemoteProvider());
        request.setRequestId("req-1");
        // The remote code is a byte on the request but a String on the response, so the same code
        // 2 is written as (byte) 2 here and as "2" below.
        request.setRemoteCode((byte) 2);
        request.setExecutionBlocks(Arrays.asList(ExecutionBlock.NONE, ExecutionBlock.BLOCK_EXECUTION_REMOTE_AUTHENTICATION));
        assertEquals("req-1", request.getRequestId());
        // getRemoteCode returns a boxed Byte, so the expected value is boxed as well and
        // assertEquals compares two objects.
        assertEquals(Byte.valueOf((byte) 2), request.getRemoteCode());
        // The list keeps its order, so index 1 is the second block given, not NONE.
        assertEquals(ExecutionBlock.BLOCK_EXECUTION_REMOTE_AUTHENTICATION, request.getExecutionBlocks().get(1));

        RemoteAuthenticationResponseOC response = new RemoteAuthenticationResponseOC();
        assertEquals(OrchestrationCommandType.REMOTE_AUTHENTICATION_RESPONSE, response.getHeaderCommandType());
        assertEquals(RemoteAuthenticationResponseOC.UserChoice.UNKNOWN, response.getUserChoice());
        response.setUserChoice(RemoteAuthenticationResponseOC.UserChoice.ACCEPTED);
        response.setRemoteCode("2");
        assertEquals(RemoteAuthenticationResponseOC.UserChoice.ACCEPTED, response.getUserChoice());
        assertEquals("2", response.getRemoteCode());
        // Neither command had its message set, yet both return FlowNames.REMOTE_AUTHENTICATION,
        // unlike ErrorResponseOC, whose message starts null.
        assertEquals(FlowNames.REMOTE_AUTHENTICATION, request.getMessage());
        assertEquals(request.getMessage(), response.getMessage());
    }

    @Test
    public void enumLookups() {
        for (ExecutionBlock block : ExecutionBlock.values()) {
            // Every constant must survive fromValue(getValue()), which also means no two constants
            // share a byte code.
            assertEquals(block, ExecutionBlock.fromValue(block.getValue()));
        }
        // No constant has code 3, and fromValue throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> ExecutionBlock.fromValue((byte) 3));
        // valueOf is the built-in enum lookup by constant name.
        assertEquals(RemoteAuthenticationResponseOC.UserChoice.REFUSED, RemoteAuthenticationResponseOC.UserChoice.valueOf("REFUSED"));
    }

    @Test
    public void validatorsAcceptGoodAndRejectBadInput() {
        // The validators return nothing, so a passing call is simply one that does not throw.
        ErrorResponseOC.validateReadableMessage("Session expired");
        // A null custom payload is allowed, but an empty one is rejected.
        ErrorResponseOC.validateCustomPayload(null);
        ErrorResponseOC.validateCustomPayload("{}");
        ErrorResponseOC.validateErrorType("GENERIC");
        // validateText accepts an empty string and rejects only null, whereas
        // validateReadableMessage also rejects blank text such as "  ".
        ErrorResponseOC.validateText("");
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateReadableMessage(null));
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateReadableMessage("  "));
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateCustomPayload(""));
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateErrorType(null));
        // The error type lookup is case-sensitive: "GENERIC" passes and "generic" throws.
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateErrorType("generic"));
        assertThrows(IllegalArgumentException.class, () -> ErrorResponseOC.validateText(null));
    }
}
