/*
 * Covers the notification client: registration reported through a listener, incoming Firebase data
 * messages turned into a posted notification or a started activity, and reading the payload and
 * attributes back from the tapped intent. Helpers fake internet access, a Play services package,
 * the manifest meta-data that the service reads, and incoming messages. The service posts each
 * notification under TAG with the message's notificationId as its id, which is how posted() finds
 * it. Registration errors reach the listener's errorCode, while the intent readers throw
 * NotificationSDKClientException, which assertCode checks.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import com.cyvevex.digipass.sdk.R;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NotificationSDKClientTest {
    static final String TAG = "com.cyvevex.digipass.sdk.utils.notification.client";
    /**
     * The extras placed on the notification intent use keys that begin with this prefix.
     */
    static final String EXTRA = "com.cyvevex.digipass.sdk.utils.notification.";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Its fields stay null and 0 until a callback sets them, so an errorCode of 0 means no
     * exception was reported.
     */
    static class Listener implements NotificationSDKClient.NotificationSDKClientListener {
        String identifier;
        int errorCode;
        public void onRegistrationSuccess(String registrationId) { identifier = registrationId; }
        public void onException(NotificationSDKClientException e) { errorCode = e.getErrorCode(); }
    }

    /**
     * The result is delivered on the main looper, so it is drained before the listener is read.
     */
    Listener register(android.content.Context context) {
        Listener listener = new Listener();
        NotificationSDKClient.registerNotificationService(context, listener);
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    /**
     * Marks the active network as having internet access.
     */
    void connectToInternet() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The app's manifest meta-data, where it sets up its notifications. */
    Bundle metaData() {
        // The mutable package info is the object the package manager hands out, so meta-data added
        // to it is seen when the service reads the application info.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none, so a Bundle is created for the puts to
        // land in.
        if (info.metaData == null) info.metaData = new Bundle();
        return info.metaData;
    }

    /**
     * The message carries data only; headsUp and title are optional so that tests can leave them
     * out, and "k" is the one key outside the named fields, which ends up among the custom
     * attributes.
     */
    static RemoteMessage message(String id, String headsUp, String title) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("device").addData("notificationId", id).addData("subject", "Subject")
                .addData("vascoPayload", "payload").addData("priority", "high").addData("k", "v");
        if (headsUp != null) builder.addData("headsUp", headsUp);
        if (title != null) builder.addData("title", title);
        return builder.build();
    }

    Notification posted(int id) {
        return shadowOf(manager).getNotification(TAG, id);
    }

    static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(NotificationSDKClientException.class, call).getErrorCode());
    }

    @Test public void registrationGivesTheServersIdentifier() throws Exception {
        connectToInternet();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        installPlayServices();
        // Registering again returns the same identifier, and getPlatformName reads Android from
        // it.
        Listener first = register(app), again = register(app);
        assertEquals(0, first.errorCode);
        assertEquals(NotificationSDKServerPlatformNames.ANDROID, NotificationSDKServer.getPlatformName(first.identifier));
        assertEquals(first.identifier, again.identifier);
    }

    @Test public void registrationErrors() {
        assertEquals(-5457, register(null).errorCode);
        connectToInternet();
        // With internet but no POST_NOTIFICATIONS permission, registration fails with -5467.
        assertEquals(-5467, register(app).errorCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(-5458, register(app).errorCode);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // An inactive network gives -5456 even though Play services are still missing, so the
        // network check comes before the Play services check.
        assertEquals(-5456, register(app).errorCode);
    }

    @Test public void dataMessagePostsNotification() {
        // The manifest routes MESSAGING_EVENT in this package to NotificationIntentService.
        assertEquals(NotificationIntentService.class.getName(), app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
        metaData().putInt(NotificationConfig.ICON, android.R.drawable.ic_dialog_email);
        metaData().putInt(NotificationConfig.COLOR, 0xFF1E88E5);
        metaData().putString(NotificationConfig.CHANNEL_NAME, "Sign requests");
        metaData().putString(NotificationConfig.MIME_TYPE, "application/x-sign-request");
        NotificationIntentService service = Robolectric.setupService(NotificationIntentService.class);
        // Message "7" has headsUp "1" and a title, so a notification is posted under id 7.
        service.onMessageReceived(message("7", "1", "Title"));

        Notification n = posted(7);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Subject", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.ic_dialog_email, n.getSmallIcon().getResId());
        assertEquals(0xFF1E88E5, n.color);
        assertEquals(app.getPackageName() + ".high", n.getChannelId());
        assertEquals("Sign requests", manager.getNotificationChannel(n.getChannelId()).getName().toString());
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("application/x-sign-request", content.getType());
        assertEquals("payload", content.getStringExtra(EXTRA + "VASCO_PAYLOAD"));
        assertEquals(Map.of("k", "v"), content.getSerializableExtra(EXTRA + "CUSTOM_ATTRIBUTES"));
        // The default given is true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(content.getBooleanExtra(EXTRA + "FOREGROUND_NOTIFICATION", true));

        service.onMessageReceived(message("8", null, "Title"));
        assertEquals(app.getPackageName(), posted(8).getChannelId());
        service.onMessageReceived(message("9", "1", null));
        // A message with no title posts nothing, so only ids 7 and 8 remain.
        assertNull(posted(9));
        assertEquals(2, shadowOf(manager).size());
    }

    @Test public void foregroundDeliveryStartsTheActivity() {
        metaData().putBoolean(NotificationConfig.FOREGROUND_NOTIFICATION, true);
        metaData().putString(NotificationConfig.ACTIVITY_CLASS, Activity.class.getName());
        // Listing this process as foreground makes the service start the configured activity
        // instead of posting a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        Robolectric.setupService(NotificationIntentService.class).onMessageReceived(message("7", "0", "Title"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertTrue(NotificationSDKClient.isForegroundNotification(started));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void readsTheNotificationIntent() throws Exception {
        Robolectric.setupService(NotificationIntentService.class).onMessageReceived(message("7", "0", "Title"));
        Intent tapped = shadowOf(posted(7).contentIntent).getSavedIntent();
        // With no ICON meta-data set, the notification uses the SDK's default icon.
        assertEquals(R.drawable.notification_default_icon, posted(7).getSmallIcon().getResId());
        assertEquals("payload", NotificationSDKClient.parseVASCONotification(tapped));
        assertEquals(Map.of("k", "v"), NotificationSDKClient.getCustomAttributes(tapped));
        assertTrue(NotificationSDKClient.isVASCONotification(tapped));
        assertFalse(NotificationSDKClient.isForegroundNotification(tapped));

        // A null intent throws -5454 and an intent without the extras throws -5455, while the
        // boolean checks just return false.
        assertCode(-5454, () -> NotificationSDKClient.parseVASCONotification(null));
        assertCode(-5454, () -> NotificationSDKClient.getCustomAttributes(null));
        assertCode(-5455, () -> NotificationSDKClient.parseVASCONotification(new Intent()));
        assertCode(-5455, () -> NotificationSDKClient.getCustomAttributes(new Intent()));
        assertFalse(NotificationSDKClient.isVASCONotification(null));
        assertFalse(NotificationSDKClient.isVASCONotification(new Intent()));
        assertFalse(NotificationSDKClient.isForegroundNotification(new Intent()));
    }
}
