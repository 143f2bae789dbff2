/*
 * Offers three checks of rising strictness: non-null only, non-null and non-empty, and non-blank.
 * Each check throws IllegalArgumentException and returns nothing. The checks that take a field
 * build their message from that field's constant name.
 */
package com.cyvevex.orchestration.client.obfuscated;

import com.cyvevex.orchestration.commandserializer.exceptions.FieldType;

/**
 * Field checks for command values. A failure throws IllegalArgumentException naming the field.
 */
public final class InputValidator {

    private InputValidator() {
    }

    /**
     * Null or empty fails.
     */
    public static void checkRequired(String value, FieldType field) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
    }

    /**
     * Null, empty or only whitespace fails: readable text must show something.
     */
    public static void checkText(String value, FieldType field) {
        // trim strips only characters up to U+0020, so a value made of other Unicode whitespace
        // passes this check.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must contain text");
        }
    }

    /**
     * Only null fails; an empty string is a string.
     */
    public static void checkString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("string is null");
        }
    }
}
