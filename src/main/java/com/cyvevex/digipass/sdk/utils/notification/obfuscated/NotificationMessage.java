/*
 * Holds one received push message in immutable fields that the constructor sets once: an int id,
 * title, subject, payload, package name, heads-up flag, priority and custom attributes. It neither
 * checks nor copies anything, so nulls and the caller's map pass straight through to the getters.
 */
package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import java.util.HashMap;

/**
 * One received push message, as the service shows it.
 */
public class NotificationMessage {

    private final int id;
    private final String title;
    private final String subject;
    private final String payload;
    private final String packageName;
    private final boolean headsUp;
    private final int priority;
    /**
     * This is the caller's map itself, not a copy. Changes made to it after construction show
     * through getCustomAttributes.
     */
    private final HashMap<String, String> customAttributes;

    public NotificationMessage(int id, String title, String subject, String payload, String packageName,
            boolean headsUp, int priority, HashMap<String, String> customAttributes) {
        this.id = id;
        this.title = title;
        this.subject = subject;
        this.payload = payload;
        this.packageName = packageName;
        this.headsUp = headsUp;
        this.priority = priority;
        this.customAttributes = customAttributes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getPayload() {
        return payload;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The map given to the constructor, which the service puts on its intent as a Serializable.
     */
    public HashMap<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
