/*
 * Static checks for incoming field values. Each one turns its failure into a CDDCSDKException with
 * whatever code the caller passes, so one helper serves many fields.
 */
package com.cyvevex.digipass.sdk.utils.cddc.wam;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Field checks that report a failure as CDDCSDKException with the code the caller gives.
 */
public final class FieldChecks {

    private FieldChecks() {
    }

    /**
     * Null check.
     */
    public static void checkNotNull(Object value, int errorCode) throws CDDCSDKException {
        if (value == null) {
            throw new CDDCSDKException(errorCode);
        }
    }

    /**
     * The text must parse as a JSON array, as BehavioSecData embeds it as one.
     */
    public static void checkJsonArray(String value, int errorCode) throws CDDCSDKException {
        try {
            // The parsed array is discarded, because only whether the text parses matters: "[1,2]"
            // passes and "{}" fails.
            new JSONArray(value);
        } catch (JSONException e) {
            throw new CDDCSDKException(errorCode);
        }
    }
}
