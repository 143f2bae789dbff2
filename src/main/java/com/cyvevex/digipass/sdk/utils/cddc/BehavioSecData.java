/*
 * Builds an immutable record of behavioural timing data plus user and session details, and turns
 * it into a JSONObject keyed by digit strings. A caller fills the nested Builder and calls
 * build(), which reads the user agent from a WebView, stamps the current time and validates the
 * required fields before the private constructor copies every builder field. toJsonObject() writes
 * the four mandatory keys first, then each optional key only when its value is non-null.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

import android.content.Context;
import android.webkit.WebView;

import com.cyvevex.digipass.sdk.utils.cddc.wam.FieldChecks;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BehavioSecData {
    /**
     * These digit strings are the JSON field names, so renumbering any of them changes the
     * serialized format.
     */
    private static final String KEY_USER_IDENTIFIER = "0";
    private static final String KEY_BEHAVIO_TIMING_DATA = "1";
    private static final String KEY_USER_AGENT = "2";
    private static final String KEY_TIMESTAMP = "3";
    private static final String KEY_BEHAVIO_SESSION_ID = "4";
    private static final String KEY_IP = "5";
    private static final String KEY_NOTES = "6";
    private static final String KEY_REPORT_FLAGS = "7";
    private static final String KEY_OPERATOR_FLAGS = "8";
    private static final String KEY_TENANT_ID = "9";
    private final String userIdentifier;
    private final String behavioTimingData;
    private final String userAgent;
    private final Long timestamp;
    private final String behavioSessionId;
    private final String ip;
    private final String notes;
    private final Integer reportFlags;
    private final Integer operatorFlags;
    private final String tenantId;


    /**
     * Reached only from Builder.build(), so every instance has passed validateFields(); later
     * changes to the builder do not affect an instance already built.
     */
    private BehavioSecData(Builder builder) {
        ip = builder.ip;
        timestamp = builder.timestamp;
        userIdentifier = builder.userIdentifier;
        tenantId = builder.tenantId;
        behavioTimingData = builder.behavioTimingData;
        userAgent = builder.userAgent;
        reportFlags = builder.reportFlags;
        operatorFlags = builder.operatorFlags;
        behavioSessionId = builder.behavioSessionId;
        notes = builder.notes;
    }

    private void addMandatoryFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put(KEY_USER_IDENTIFIER, userIdentifier);
        // The stored string is parsed into a JSONArray again on every serialization, so text that
        // does not parse as an array surfaces here as JSONException.
        jsonObject.put(KEY_BEHAVIO_TIMING_DATA, new JSONArray(behavioTimingData));
        jsonObject.put(KEY_USER_AGENT, userAgent);
        // Epoch milliseconds taken when build() ran, not when the object is serialized.
        jsonObject.put(KEY_TIMESTAMP, timestamp);
    }

    /**
     * A null field is skipped, so its key is absent from the JSON rather than present with a null
     * value.
     */
    private void addOptionalFields(JSONObject jsonObject) throws JSONException {
        if (behavioSessionId != null) {
            jsonObject.put(KEY_BEHAVIO_SESSION_ID, behavioSessionId);
        }
        if (ip != null) {
            jsonObject.put(KEY_IP, ip);
        }
        if (notes != null) {
            jsonObject.put(KEY_NOTES, notes);
        }
        if (reportFlags != null) {
            jsonObject.put(KEY_REPORT_FLAGS, reportFlags);
        }
        if (operatorFlags != null) {
            jsonObject.put(KEY_OPERATOR_FLAGS, operatorFlags);
        }
        if (tenantId != null) {
            jsonObject.put(KEY_TENANT_ID, tenantId);
        }
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getBehavioTimingData() {
        return behavioTimingData;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public  String getBehavioSessionId() {
        return behavioSessionId;
    }

    public  String getIp() {
        return ip;
    }

    public  String getNotes() {
        return notes;
    }

    public  Integer getReportFlags() {
        return reportFlags;
    }

    public  Integer getOperatorFlags() {
        return operatorFlags;
    }

    public  String getTenantId() {
        return tenantId;
    }

    /**
     * Package-private, so callers outside this package get the fields only through the getters.
     */
    JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        addMandatoryFields(object);
        addOptionalFields(object);
        return object;
    }

    public static final class Builder {
        /**
         * Kept only so setUserAgent() can construct a WebView; requireNonNull in the constructor
         * makes a null context fail immediately with NullPointerException.
         */
        private final Context applicationContext;
        private String userIdentifier;
        private String behavioTimingData;
        private String userAgent;
        private Long timestamp;
        private String behavioSessionId;
        private String ip;
        private String notes;
        private Integer reportFlags;
        private Integer operatorFlags;
        private String tenantId;

        public Builder(Context applicationContext) {
            this.applicationContext = Objects.requireNonNull(applicationContext);
        }

        private void setUserAgent() {
            // A new WebView is created on each build() call just to read its default user-agent
            // string.
            userAgent = new WebView(applicationContext).getSettings().getUserAgentString();
        }

        private void setTimestamp() {
            timestamp = System.currentTimeMillis();
        }

        /**
         * All three checks report the same code, -5537, so a failure does not say which field was
         * rejected; userAgent and timestamp are not checked because build() sets them itself, and
         * the optional fields are not checked.
         */
        private void validateFields() throws CDDCSDKException {
            FieldChecks.checkNotNull(behavioTimingData, -5537);
            FieldChecks.checkJsonArray(behavioTimingData, -5537);
            FieldChecks.checkNotNull(userIdentifier, -5537);
        }

        /**
         * Each with-method overwrites the previous value, and passing null clears it; nothing is
         * checked until build().
         */
        public Builder withUserIdentifier(String userIdentifier) {
            this.userIdentifier = userIdentifier;
            return this;
        }

        public Builder withBehavioTimingData(String behavioTimingData) {
            this.behavioTimingData = behavioTimingData;
            return this;
        }

        public Builder withBehavioSessionId(String behavioSessionId) {
            this.behavioSessionId = behavioSessionId;
            return this;
        }

        public Builder withIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder withReportFlags(Integer reportFlags) {
            this.reportFlags = reportFlags;
            return this;
        }

        public Builder withOperatorFlags(Integer operatorFlags) {
            this.operatorFlags = operatorFlags;
            return this;
        }

        public Builder withTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        /**
         * The user agent and timestamp are refreshed before validation, so a build that throws has
         * still replaced them on this builder, and reusing the builder gives each built object a
         * new timestamp.
         */
        public BehavioSecData build() throws CDDCSDKException {
            setUserAgent();
            setTimestamp();
            validateFields();

            return new BehavioSecData(this);
        }

    }
}
