/*
 * Keeps the header type that all commands share, which subclasses set through the protected setter
 * while callers can only read it, and leaves the message text to each subclass.
 */
package com.cyvevex.orchestration.client.obfuscated;

import com.cyvevex.orchestration.commandserializer.commands.OrchestrationCommandType;

/**
 * Base of every orchestration command: a header type, set once by the subclass constructor, and a
 * message.
 */
public abstract class AbstractOrchestrationCommand {

    /**
     * Until a subclass sets a header type, this UNKNOWN value is returned rather than null.
     */
    private OrchestrationCommandType headerCommandType = OrchestrationCommandType.UNKNOWN;

    protected void setHeaderCommandType(OrchestrationCommandType headerCommandType) {
        this.headerCommandType = headerCommandType;
    }

    public OrchestrationCommandType getHeaderCommandType() {
        return headerCommandType;
    }

    public abstract String getMessage();
}
