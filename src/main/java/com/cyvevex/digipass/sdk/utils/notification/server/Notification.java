package com.cyvevex.digipass.sdk.utils.notification.server;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain holder of the values a sender turns into a platform payload. Before sending, title,
 * subject and content must each be non-null, and for iOS the title must not contain a line feed.
 */
public class Notification {

    private int identifier;
    private String content;
    private String title;
    private String subject;
    private String priority;

    private String iOS_bundleId;
    private int iOS_badge;
    private boolean iOS_mutableContent;
    private boolean android_headsUp;
    private boolean android_dryRun;

    private int trackingIdentifier;
    private Date timeToLive;

    private final Map<String, String> customAttributes;

    /**
     * One generator shared by all instances, used only to give each new notification its starting
     * trackingIdentifier.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Creates a notification
     * 
     * @param title : Title to set to the notification
     * @param subject : Subject to set to the notification
     * @param content : Content to set to the notification
     * @param isPriorityHigh : If true, priority is set to high; else it is set to normal
     */
    public Notification(String title, String subject, String content, boolean isPriorityHigh) {
        this.customAttributes = new HashMap<String, String>();

        this.content = content;
        this.title = title;
        this.subject = subject;
        // -1 marks that no identifier has been set.
        this.identifier = -1;

        // -1 is the documented default and stands for no badge chosen.
        this.iOS_badge = -1;
        this.iOS_mutableContent = false;
        this.android_headsUp = false;

        // Any int can come out, including zero and negative values, and two notifications may get
        // the same value.
        this.trackingIdentifier = secureRandom.nextInt();
        this.timeToLive = null;

        this.android_dryRun = false;

        // Priority is fixed here and has no setter, so changing it means building a new instance.
        this.priority = isPriorityHigh ? "high" : "normal";
    }

    /**
     * Constructor with the priority not set to high
     */
    public Notification(String title, String subject, String content) {
        this(title, subject, content, false);
    }

    /**
     * Gets the identifier of the notification
     * 
     * @return the identifier of the notification
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * Sets the identifier of the notification
     * 
     * @param identifier
     */
    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Gets the content of the notification
     * 
     * @return the content of the notification
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the content of the notification
     * 
     * @param content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Gets the title of the notification
     * 
     * @return the title of the notification
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title the notification
     * 
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets subject the notification
     * 
     * @return the subject of the notification
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Gets the priority of the notification ("high" or "normal")
     * 
     * @return the priority of the notification
     */
    public String getPriority() {
        return this.priority;
    }

    /**
     * Sets subject the notification
     * 
     * @param subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Add a custom attribute in the payload of the notification.
     * 
     * @param key : The attribute key
     * @param value : The attribute associated value
     */
    public void addCustomAttribute(String key, String value) {
        // HashMap rules apply: a repeated key replaces the earlier value, and null keys and values
        // are accepted.
        this.customAttributes.put(key, value);
    }

    /**
     * Returns custom attributes. To add custom attributes use
     * {@link #addCustomAttribute(String, String)}.
     * 
     * @return Custom attributes.
     */
    public Map<String, String> getCustomAttributes() {
        // Returns the live map, not a copy, so changes made through it change this notification's
        // attributes.
        return customAttributes;
    }

    /**
     * Gets tracking identifier. See {@link #setTrackingIdentifier(int)}.
     * 
     * @return Tracking identifier. Default is initialized with a random integer.
     */
    public int getTrackingIdentifier() {
        return trackingIdentifier;
    }

    /**
     * Sets tracking identifier.
     * 
     * @param trackingIdentifier
     */
    public void setTrackingIdentifier(int trackingIdentifier) {
        this.trackingIdentifier = trackingIdentifier;
    }

    /**
     * Sets iOS notification badge.
     * 
     * @param badge
     */
    public void setIOSBadge(int badge) {
        this.iOS_badge = badge;
    }

    /**
     * Gets iOS notification badge. Default is -1. See {@link Notification#setIOSBadge(int)} .
     * 
     * @return Notification badge
     */
    public int getIOSBadge() {
        return iOS_badge;
    }

    /**
     * Sets iOS notification mutable-content property.
     * 
     * @param mutableContent
     */
    public void setIOSMutableContent(boolean mutableContent) {
        this.iOS_mutableContent = mutableContent;
    }

    /**
     * Gets iOS notification mutable-content property.
     * 
     * @return Notification mutable-content property
     */
    public boolean isIOSMutableContent() {
        return iOS_mutableContent;
    }

    /**
     * Sets Android notification HEADS UP attribute.
     * 
     * @param headsUp
     */
    public void setAndroidHeadsUp(boolean headsUp) {
        this.android_headsUp = headsUp;
    }

    /**
     * Gets Android notification HEADS UP attribute.
     * 
     * @return Notification HEADS UP attribute
     */
    public boolean isAndroidHeadsUp() {
        return android_headsUp;
    }

    /**
     * Sets iOS notification bundle identifier.
     * 
     * @param bundleIdentifier
     */
    public void setiOSBundleId(String bundleIdentifier) {
        this.iOS_bundleId = bundleIdentifier;
    }

    /**
     * Gets iOS notification bundle identifier.
     * 
     * @return Notification bundle identifier.
     */
    public String getiOSBundleId() {
        return iOS_bundleId;
    }

    /**
     * Gets Time to Live. See {@link #setTimeToLive(Date)}.
     * 
     * @return Time to live
     */
    public Date getTimeToLive() {
        return timeToLive;
    }

    /**
     * Sets Time to Live. Default is <tt>null</tt>.
     * 
     * @param timeToLive
     */
    public void setTimeToLive(Date timeToLive) {
        // The Date reference is stored as given, so later changes to that object also change this
        // notification's time to live. null means none is set.
        this.timeToLive = timeToLive;
    }

    /**
     * Set the destination to be just a dry run or not (for the Android devices)
     * 
     * @param androidDryRun
     */
    public void setAndroidDryRun(boolean androidDryRun) {
        this.android_dryRun = androidDryRun;
    }

    /**
     * Get if the destination is just a dry run or not
     * 
     * @return True if the notification is a dry run, false otherwise
     */
    public boolean isAndroidDryRun() {
        return this.android_dryRun;
    }
}
