package com.cyvevex.orchestration.client.obfuscated;

/**
 * A command that belongs to a flow; its message is the flow name (see FlowNames).
 */
public abstract class AbstractFlowCommand extends AbstractOrchestrationCommand {
}
