/*
 * Lists header types; UNKNOWN is the default until a subclass sets one.
 */
package com.cyvevex.orchestration.commandserializer.commands;

/**
 * Header type of an orchestration command.
 */
public enum OrchestrationCommandType {
    UNKNOWN,
    ERROR_RESPONSE,
    REMOTE_AUTHENTICATION_REQUEST,
    REMOTE_AUTHENTICATION_RESPONSE
}
