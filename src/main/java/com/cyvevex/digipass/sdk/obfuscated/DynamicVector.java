/*
 * Holds and serialises the per-instance state that changes with use: status, attempts left,
 * per-application enabled flags and event counters, the last use time and sealed secrets. create
 * makes a fresh vector for a static vector. parse rebuilds one from bytes, rejecting bytes that
 * are truncated, altered or made for another static vector, and toBytes writes the same layout
 * back. Callers change the public fields and must serialise again to keep the change. The channel
 * key is sealed under a key derived from the salt and the platform fingerprint.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The changing part of an instance. Layout: version 1, static vector hash (8), status, attempts
 * left, salt (16), last use (8, seconds), per application enabled flag and event counter (4),
 * sealed seed, license id and sealed channel key (each with a one-byte length); last, 8 bytes of
 * SHA-256 of all that.
 */
public final class DynamicVector {

    public static final int STATUS_NOT_ACTIVATED = 0;
    public static final int STATUS_ACTIVATED = 1;
    public static final int STATUS_LOCKED = 2;
    public static final int STATUS_LICENSE_ACTIVATED = 3;

    /**
     * Holds the first 8 bytes of the static vector's hash; parse compares it to tie this vector to
     * one static vector.
     */
    byte[] svHash;
    public int status;
    public int attemptsLeft;
    /**
     * Random per vector, so keys derived from it, such as fingerprintKey, differ between vectors.
     */
    byte[] salt;
    public long lastUse;
    public boolean[] enabled;
    public long[] counters;
    /**
     * These stay empty arrays until filled, so toBytes always writes three lengths, even for a new
     * vector.
     */
    byte[] sealedSeed = new byte[0];
    byte[] licenseId = new byte[0];
    byte[] sealedChannel = new byte[0];

    /**
     * A new vector for the static vector: all applications enabled, counters at zero, a fresh salt.
     */
    static DynamicVector create(final StaticVector sv, final int status) {
        final DynamicVector dv = new DynamicVector();
        dv.svHash = sv.hash();
        dv.status = status;
        dv.attemptsLeft = sv.maxAttempts;
        dv.salt = ByteUtils.random(16);
        dv.lastUse = System.currentTimeMillis() / 1000;
        // One entry per application, in the same order as sv.applications; parse reads back
        // exactly that many.
        dv.enabled = new boolean[sv.applications.size()];
        Arrays.fill(dv.enabled, true);
        dv.counters = new long[sv.applications.size()];
        return dv;
    }

    public byte[] toBytes() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Status and attempts left are written as one byte each, and counters as four bytes.
            out.write(1);
            out.write(svHash);
            out.write(status);
            out.write(attemptsLeft);
            out.write(salt);
            out.writeLong(lastUse);
            for (int i = 0; i < enabled.length; i++) {
                out.write(enabled[i] ? 1 : 0);
                // Counters are kept below 2^32, so the int cast loses nothing, and parse reads
                // them back unsigned.
                out.writeInt((int) counters[i]);
            }
            for (byte[] blob : new byte[][]{sealedSeed, licenseId, sealedChannel}) {
                out.write(blob.length);
                out.write(blob);
            }
            final byte[] content = bytes.toByteArray();
            // For example, two applications and empty blobs give 48 content bytes plus the 8-byte
            // check, 56 bytes in all.
            return ByteUtils.concat(content, Arrays.copyOf(ByteUtils.sha256(content), 8));
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw, so this catch exists only to satisfy
            // DataOutputStream's signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a vector and checks that it is whole and belongs to the static vector.
     */
    static DynamicVector parse(final byte[] bytes, final StaticVector sv) throws ReturnCodes.Failure {
        if (bytes == null || bytes.length == 0) {
            throw new ReturnCodes.Failure(ReturnCodes.DYNAMIC_VECTOR_NULL);
        }
        try {
            final int end = bytes.length - 8;
            // end < 1 rejects input of 8 bytes or fewer before the version byte is read.
            if (end < 1 || bytes[0] != 1 || !ByteUtils.same(Arrays.copyOf(ByteUtils.sha256(Arrays.copyOf(bytes, end)), 8), Arrays.copyOfRange(bytes, end, bytes.length))) {
                throw new ReturnCodes.Failure(ReturnCodes.DYNAMIC_VECTOR_INVALID);
            }
            // The window excludes the version byte and the check, so reading past the content
            // raises BufferUnderflowException instead of reading into the check.
            final ByteBuffer in = ByteBuffer.wrap(bytes, 1, end - 1);
            final DynamicVector dv = new DynamicVector();
            dv.svHash = new byte[8];
            in.get(dv.svHash);
            if (!ByteUtils.same(dv.svHash, sv.hash())) {
                throw new ReturnCodes.Failure(ReturnCodes.VECTORS_MISMATCH);
            }
            dv.status = in.get();
            // Attempts are masked to 0–255; status is read signed, which is enough for its values
            // 0 to 3.
            dv.attemptsLeft = in.get() & 0xFF;
            dv.salt = new byte[16];
            in.get(dv.salt);
            dv.lastUse = in.getLong();
            final int n = sv.applications.size();
            dv.enabled = new boolean[n];
            dv.counters = new long[n];
            for (int i = 0; i < n; i++) {
                dv.enabled[i] = in.get() != 0;
                dv.counters[i] = in.getInt() & 0xFFFFFFFFL;
            }
            dv.sealedSeed = new byte[in.get() & 0xFF];
            in.get(dv.sealedSeed);
            dv.licenseId = new byte[in.get() & 0xFF];
            in.get(dv.licenseId);
            dv.sealedChannel = new byte[in.get() & 0xFF];
            in.get(dv.sealedChannel);
            // Left-over bytes mean the layout does not match, for example because the application
            // count differs.
            if (in.hasRemaining()) {
                throw new ReturnCodes.Failure(ReturnCodes.DYNAMIC_VECTOR_INVALID);
            }
            return dv;
        } catch (BufferUnderflowException e) {
            throw new ReturnCodes.Failure(ReturnCodes.DYNAMIC_VECTOR_INVALID);
        }
    }

    /**
     * Key that seals the channel key: from the salt and the platform fingerprint only, so that the
     * secure-channel calls that take no password can open it.
     */
    byte[] fingerprintKey(final String platformFingerprint) {
        // A null fingerprint is treated as empty.
        return ByteUtils.hmac(salt, "fingerprint", platformFingerprint != null ? platformFingerprint : "");
    }

    /**
     * The device channel key; fails when the instance has none or the fingerprint is another.
     */
    byte[] channelKey(final String platformFingerprint) throws ReturnCodes.Failure {
        if (sealedChannel.length == 0) {
            throw new ReturnCodes.Failure(ReturnCodes.NOT_MULTI_DEVICE);
        }
        final byte[] key = ByteUtils.unseal(fingerprintKey(platformFingerprint), sealedChannel);
        if (key == null) {
            throw new ReturnCodes.Failure(ReturnCodes.FINGERPRINT_WRONG);
        }
        return key;
    }
}
