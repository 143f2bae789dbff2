/*
 * Reads the app's push settings from its manifest meta-data into a Bundle once, then serves them
 * through typed getters from one shared instance. initialize rebuilds that instance and throws at
 * once when the package lookup fails. getInstance reuses the instance unless there is none or it
 * was built for another application context; in that case a lookup failure stays silent until
 * getMimeType is called. Every getter falls back to a default for a missing key, so an empty
 * Bundle still gives a usable configuration.
 */
package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.cyvevex.digipass.sdk.R;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

/**
 * What the app sets for its push notifications, read from the meta-data of its manifest's
 * application element, for example:
 * <pre>
 * &lt;meta-data android:name="com.cyvevex.digipass.sdk.utils.notification.ACTIVITY_CLASS" android:value="com.example.MainActivity"/&gt;
 * &lt;meta-data android:name="com.cyvevex.digipass.sdk.utils.notification.ICON" android:resource="@drawable/ic_push"/&gt;
 * &lt;meta-data android:name="com.cyvevex.digipass.sdk.utils.notification.COLOR" android:value="#FF1E88E5"/&gt;
 * </pre>
 * Every entry may be left out: no activity class gives an implicit intent (MIME type and
 * ACTION_VIEW), no icon the library's default icon, no channel name the app's label, no colour the
 * system's, and foreground delivery is off unless set to true.
 */
public class NotificationConfig {

    /**
     * Every key is this prefix followed by a name, and it must match the android:name of the
     * meta-data entry in the manifest.
     */
    private static final String PREFIX = "com.cyvevex.digipass.sdk.utils.notification.";
    public static final String ACTIVITY_CLASS = PREFIX + "ACTIVITY_CLASS";
    public static final String MIME_TYPE = PREFIX + "MIME_TYPE";
    public static final String CHANNEL_NAME = PREFIX + "CHANNEL_NAME";
    public static final String CHANNEL_DESCRIPTION = PREFIX + "CHANNEL_DESCRIPTION";
    public static final String ICON = PREFIX + "ICON";
    public static final String COLOR = PREFIX + "COLOR";
    public static final String FOREGROUND_NOTIFICATION = PREFIX + "FOREGROUND_NOTIFICATION";

    /**
     * Shared by all callers and threads; it is read and written only inside the synchronized
     * static methods.
     */
    private static NotificationConfig instance;

    private final Context appContext;
    private final Bundle metaData;
    // Set when the meta-data could not be read; getMimeType, which the service reads first, then
    // reports it.
    private final Exception loadError;

    private NotificationConfig(Context appContext) {
        this.appContext = appContext;
        Bundle data = null;
        Exception error = null;
        try {
            data = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            error = e;
        }
        // A failed lookup, or an application element without meta-data, leaves an empty Bundle.
        // Every getter then returns its default instead of failing on null.
        this.metaData = data != null ? data : new Bundle();
        this.loadError = error;
    }

    /**
     * Reads the app's settings again, so a registration sees the current ones.
     */
    public static synchronized void initialize(Context context) throws NotificationSDKClientException {
        // The instance is replaced before the check. Even when this throws, later getInstance
        // calls with the same context reuse the failed instance, and getMimeType keeps reporting
        // -5450.
        instance = new NotificationConfig(context.getApplicationContext());
        if (instance.loadError != null) {
            throw new NotificationSDKClientException(-5450, instance.loadError);
        }
    }

    /**
     * The service may run in a process where no registration ran: the settings are read on first
     * use there, and again for another application.
     */
    public static synchronized NotificationConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity. A context of the same process yields the same application context
        // object and reuses the instance; any other application context rebuilds it.
        if (instance == null || instance.appContext != appContext) {
            instance = new NotificationConfig(appContext);
        }
        return instance;
    }

    /**
     * The only getter that reports loadError. A null result means there is no MIME_TYPE entry.
     */
    public String getMimeType() throws NotificationSDKClientException {
        if (loadError != null) {
            throw new NotificationSDKClientException(-5450, loadError);
        }
        return metaData.getString(MIME_TYPE);
    }

    public String getActivityClassName() {
        return metaData.getString(ACTIVITY_CLASS);
    }

    public boolean isForegroundNotificationEnabled() {
        // Bundle stores an android:value of true as a Boolean. A missing entry, or one of another
        // type, reads as false.
        return metaData.getBoolean(FOREGROUND_NOTIFICATION, false);
    }

    public int getIconResId() {
        // 0 means there is no ICON entry, because 0 is never a valid resource id; callers can test
        // for it and use getDefaultIconResId.
        return metaData.getInt(ICON, 0);
    }

    public int getDefaultIconResId() {
        return R.drawable.notification_default_icon;
    }

    public String getChannelName() {
        String name = getText(CHANNEL_NAME);
        if (name == null) {
            // Without a CHANNEL_NAME entry, the app's label is loaded through the package manager.
            name = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
        }
        return name;
    }

    public String getChannelDescription() {
        return getText(CHANNEL_DESCRIPTION);
    }

    public int getColor() {
        // A colour value such as #FF1E88E5 arrives in the Bundle as an int. Without one,
        // COLOR_DEFAULT leaves the colour to the system.
        return metaData.getInt(COLOR, NotificationCompat.COLOR_DEFAULT);
    }

    /**
     * A text given either as android:value or as a string resource through android:resource.
     */
    private String getText(String key) {
        Object value = metaData.get(key);
        // android:resource stores an Integer resource id, which is resolved to its string.
        // android:value text is returned as it is, and any other type, such as a number or a
        // boolean, through toString.
        if (value instanceof Integer) {
            return appContext.getString((Integer) value);
        }
        return value != null ? value.toString() : null;
    }
}
