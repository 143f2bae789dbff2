/*
 * Names fields for InputValidator; messages print the constant's name.
 */
package com.cyvevex.orchestration.commandserializer.exceptions;

/**
 * Names the field a validation failure is about.
 */
public enum FieldType {
    ERROR_READABLE_MESSAGE,
    ERROR_CUSTOM_PAYLOAD,
    ERROR_TYPE
}
