/*
 * Represents an error reply as a command object. The constructor stamps the header with
 * ERROR_RESPONSE and starts both the error type and the referenced command type at UNKNOWN;
 * setters then fill in the readable message, custom payload and description. The static validate
 * methods check raw field values before they are set, and getMessage exposes the readable message
 * as the command's message.
 */
package com.cyvevex.orchestration.commandserializer.commands.error;

import com.cyvevex.orchestration.client.obfuscated.AbstractOrchestrationCommand;
import com.cyvevex.orchestration.client.obfuscated.InputValidator;
import com.cyvevex.orchestration.commandserializer.commands.OrchestrationCommandType;
import com.cyvevex.orchestration.commandserializer.exceptions.FieldType;

public class ErrorResponseOC extends AbstractOrchestrationCommand {
    public enum ErrorType {
        UNKNOWN,
        GENERIC
    }

    /**
     * Kept apart from the header command type set in the constructor; it stays UNKNOWN until
     * setCommandType is called.
     */
    private OrchestrationCommandType commandType;

    private String readableMessage;
    private String customPayload;
    private String errorDescription;
    private ErrorType errorType;

    public ErrorResponseOC() {
        setHeaderCommandType(OrchestrationCommandType.ERROR_RESPONSE);
        errorType = ErrorType.UNKNOWN;
        commandType = OrchestrationCommandType.UNKNOWN;
    }

    public static void validateReadableMessage(String readableMessage){
        InputValidator.checkText(readableMessage, FieldType.ERROR_READABLE_MESSAGE);
    }

    /**
     * A null payload skips the check, so the payload is optional, but a non-null one must still
     * pass checkRequired.
     */
    public static void validateCustomPayload(String customPayload){
        if(customPayload != null){
            InputValidator.checkRequired(customPayload, FieldType.ERROR_CUSTOM_PAYLOAD);
        }
    }


    public static void validateErrorType(String errorType){
        InputValidator.checkRequired(errorType, FieldType.ERROR_TYPE);
        // The result is discarded and only the throw matters: valueOf throws
        // IllegalArgumentException unless the text matches a constant name exactly, so "GENERIC"
        // passes and "generic" fails.
        ErrorType.valueOf(errorType);
    }

    public static void validateText(String text){
        InputValidator.checkString(text);
    }

    /**
     * Returns readableMessage, which is null until setReadableMessage runs.
     */
    @Override
    public String getMessage() {
        return readableMessage;
    }


    public void setReadableMessage(String readableMessage) {
        this.readableMessage = readableMessage;
    }


    public String getCustomPayload() {
        return customPayload;
    }


    public void setCustomPayload(String customPayload) {
        this.customPayload = customPayload;
    }


    public String getErrorDescription() {
        return errorDescription;
    }


    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }


    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }


    public void setCommandType(OrchestrationCommandType commandType) {
        this.commandType = commandType;
    }

}
