/*
 * Holds and serializes the fixed data of an instance. toBytes writes the layout with an 8-byte
 * SHA-256 check. parse reads it back and rejects a wrong version, a bad check, data that runs
 * short, or data left over. hash gives the fingerprint that binds a dynamic vector to this vector.
 * Fields are public and mutable, with defaults for building a new vector in code; parse overwrites
 * every one of them.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed part of an instance. Layout: version 1, serial number (10 ASCII), static key (16),
 * protection, multi-device flag, password min length, max length, weak-password check, attempts
 * before lock, application count, then per application index, kinds, digits and time step (2
 * bytes, 0 for an event counter); last, 8 bytes of SHA-256 of all that.
 */
public final class StaticVector {

    public static final int KIND_RESPONSE_ONLY = 1;
    public static final int KIND_CHALLENGE = 2;
    public static final int KIND_SIGNATURE = 4;
    public static final int PROTECTION_PASSWORD = 1;
    public static final int PROTECTION_KEY = 2;

    public String serialNumber;
    public byte[] staticKey;
    /**
     * These defaults apply only to a vector built in code: both protections allowed, passwords of
     * 6 to 16 characters, the weak-password check on and 3 attempts. parse replaces each of them.
     */
    public int protection = PROTECTION_PASSWORD | PROTECTION_KEY;
    public boolean multiDevice;
    public int passwordMinLength = 6;
    public int passwordMaxLength = 16;
    public boolean weakPasswordCheck = true;
    public int maxAttempts = 3;
    /**
     * List order matters: position() returns list positions, and the dynamic vector keeps
     * application state by position, so reordering would shift state onto other applications.
     */
    public final List<Application> applications = new ArrayList<>();

    /**
     * A crypto application: index, kinds (bits KIND_*), digits, time step in seconds (0: event based).
     */
    public static final class Application {
        public final int index;
        public final int kinds;
        public final int digits;
        public final int timeStep;

        public Application(final int index, final int kinds, final int digits, final int timeStep) {
            this.index = index;
            this.kinds = kinds;
            this.digits = digits;
            this.timeStep = timeStep;
        }
    }

    public byte[] toBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        // parse reads exactly 10 serial bytes and 16 key bytes, so the output parses back only if
        // the fields have those lengths.
        out.writeBytes(serialNumber.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(staticKey);
        // Each value is written as a single byte, so only its low 8 bits survive; for example, a
        // passwordMaxLength of 300 would be written as 44.
        for (int b : new int[]{protection, multiDevice ? 1 : 0, passwordMinLength, passwordMaxLength, weakPasswordCheck ? 1 : 0, maxAttempts, applications.size()}) {
            out.write(b);
        }
        for (Application app : applications) {
            // The time step is written big-endian in two bytes: 30 becomes 0x00 0x1E, which parse
            // reads back with getShort as 30. Steps range from 0 to 65535.
            out.writeBytes(new byte[]{(byte) app.index, (byte) app.kinds, (byte) app.digits, (byte) (app.timeStep >> 8), (byte) app.timeStep});
        }
        final byte[] content = out.toByteArray();
        // The total length is 42 + 5 per application. For example, two applications give 34 + 10
        // content bytes plus 8 check bytes = 52.
        return ByteUtils.concat(content, Arrays.copyOf(ByteUtils.sha256(content), 8));
    }

    /**
     * Position of the application in the list (the dynamic vector keeps its state there), -1 if unknown.
     */
    public int position(final int index) {
        // Example: with indexes [1, 3], position(3) is 1 and position(2) is -1. If an index
        // appears twice, its first position wins.
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).index == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 8-byte fingerprint of the vector that binds a dynamic vector to it.
     */
    byte[] hash() {
        // Hashes the whole serialized vector, including its trailing check bytes, so the result
        // differs from those check bytes and changes whenever any field does.
        return Arrays.copyOf(ByteUtils.sha256(toBytes()), 8);
    }

    public static StaticVector parse(final String hex) throws ReturnCodes.Failure {
        // Null or empty text gives STATIC_VECTOR_NULL and non-hex text gives
        // STATIC_VECTOR_INVALID. Otherwise the decoded bytes go to the byte overload.
        if (hex == null || hex.isEmpty()) {
            throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_NULL);
        }
        final byte[] bytes = ByteUtils.unhex(hex);
        if (bytes == null) {
            throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_INVALID);
        }
        return parse(bytes);
    }

    public static StaticVector parse(final byte[] bytes) throws ReturnCodes.Failure {
        if (bytes == null || bytes.length == 0) {
            throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_NULL);
        }
        try {
            // With fewer than 9 bytes, end is below 1 and the vector is rejected before any
            // hashing. Otherwise the first end bytes must hash to the last 8.
            final int end = bytes.length - 8;
            if (end < 1 || bytes[0] != 1 || !ByteUtils.same(Arrays.copyOf(ByteUtils.sha256(Arrays.copyOf(bytes, end)), 8), Arrays.copyOfRange(bytes, end, bytes.length))) {
                throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_INVALID);
            }
            // The buffer covers only the bytes between the version and the check, e.g. bytes 1 to
            // 43 of a 52-byte vector, so reads never reach the check bytes. Running short throws
            // BufferUnderflowException, which is mapped below to STATIC_VECTOR_INVALID.
            final ByteBuffer in = ByteBuffer.wrap(bytes, 1, end - 1);
            final StaticVector sv = new StaticVector();
            final byte[] serial = new byte[10];
            in.get(serial);
            sv.serialNumber = new String(serial, StandardCharsets.US_ASCII);
            sv.staticKey = new byte[16];
            in.get(sv.staticKey);
            sv.protection = in.get();
            sv.multiDevice = in.get() != 0;
            sv.passwordMinLength = in.get() & 0xFF;
            sv.passwordMaxLength = in.get() & 0xFF;
            sv.weakPasswordCheck = in.get() != 0;
            sv.maxAttempts = in.get() & 0xFF;
            for (int n = in.get() & 0xFF; n > 0; n--) {
                // Java evaluates arguments left to right, so index, kinds, digits and time step
                // are read in layout order.
                sv.applications.add(new Application(in.get() & 0xFF, in.get(), in.get(), in.getShort() & 0xFFFF));
            }
            // Bytes left over after the declared applications mean the count does not match the
            // length. This is rejected even though the check bytes matched.
            if (in.hasRemaining()) {
                throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_INVALID);
            }
            return sv;
        } catch (BufferUnderflowException e) {
            throw new ReturnCodes.Failure(ReturnCodes.STATIC_VECTOR_INVALID);
        }
    }
}
