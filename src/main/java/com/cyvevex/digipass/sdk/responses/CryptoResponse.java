/*
 * Holds only a return code and output bytes, with no status or vector; the bytes are copied on
 * construction and on each get.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteUtils;

/**
 * A response containing a return code and the output data of a crypto mechanism.
 */
public class CryptoResponse extends GenericResponse {

    private final byte[] outputData;

    public CryptoResponse(int returnCode, byte[] outputData) {
        super(returnCode);
        this.outputData = ByteUtils.copy(outputData);
    }

    public byte[] getOutputData() {
        return ByteUtils.copy(outputData);
    }
}
