/*
 * Receives Firebase push messages and turns each complete one into either a direct activity launch
 * or a system notification. onMessageReceived pulls six known keys out of the message data and
 * packs them, with the remaining keys as custom attributes, into a NotificationMessage for
 * showNotification. showNotification reads NotificationConfig for the target activity class, MIME
 * type, icon, color and channel text. If foreground notifications are enabled in the config and
 * the process is foreground or visible, the intent opens the activity at once. Otherwise
 * buildNotification wraps the intent in a PendingIntent and postNotification shows it under a
 * fixed tag; config or class-loading exceptions are logged and the message is dropped.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationMessage;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationIntentService extends FirebaseMessagingService {

    public static final String TAG = NotificationIntentService.class.getName();
	
	// Incoming Json Key Identifiers
    public static final String TAG_IDENTIFIER = "notificationId";
    public static final String TAG_TITLE = "title";
    public static final String TAG_SUBJECT = "subject";
    public static final String TAG_CONTENT = "vascoPayload";
    public static final String TAG_HEADS_UP = "headsUp";
    public static final String TAG_PRIORITY = "priority";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get JSON data
        Map<String, String> remoteData = remoteMessage.getData();

        // Extract values from JSON
        String identifier = takeAndRemove(remoteData, TAG_IDENTIFIER);
        String title = takeAndRemove(remoteData, TAG_TITLE);
        String subject = takeAndRemove(remoteData, TAG_SUBJECT);
        String content = takeAndRemove(remoteData, TAG_CONTENT);
        // Only the exact string "1" enables heads-up; a missing key, "true" or any other value
        // leaves it false.
        boolean headsUp = "1".equals(takeAndRemove(remoteData, TAG_HEADS_UP));
        int priority = NotificationParser.parsePriority(takeAndRemove(remoteData, TAG_PRIORITY));
        int id;

        // A missing or blank identifier, or the value -1, gets a random id; any other value is
        // parsed as an int and becomes both the notification id and the PendingIntent request
        // code.
        if (NotificationParser.isBlank(identifier)) {
            id = generateNotificationId();
        } else {
            id = Integer.parseInt(identifier);
            if (id == -1) {
                id = generateNotificationId();
            }
        }

        // A message missing its title, subject or payload is dropped with no notification and no
        // log entry.
        if (title == null || subject == null || content == null) {
            return;
        }

        // The leftover data is copied into a new HashMap, the Serializable type that
        // NotificationSDKClient.getCustomAttributes casts the extra back to.
        NotificationMessage notificationMessage = new NotificationMessage(id, title, subject, content,
                getPackageName(), headsUp, priority, new HashMap<>(remoteData));

        showNotification(getBaseContext(), notificationMessage);
    }

    /**
     * getMyMemoryState fills the passed object with this process's importance; foreground and
     * visible count as in the foreground, and any lower importance, such as a cached process, does
     * not.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        //True if the process is in the foreground or visible
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Returns null when the key is absent; removing an absent key leaves the map unchanged.
     */
    private String takeAndRemove(Map<String, String> map, String key) {

        String value = map.get(key);
        map.remove(key);

        return value;
    }

    /**
     * The cast keeps only the low 32 bits of the UUID's high 64 bits, so the result can be any
     * int, negatives included.
     */
    private int generateNotificationId() {
        return (int) UUID.randomUUID().getMostSignificantBits();
    }

    private void showNotification(final Context context, NotificationMessage notificationMessage) {

        try {

            NotificationConfig config = NotificationConfig.getInstance(context);
            String mimeType = config.getMimeType();
            String className = config.getActivityClassName();

            // Create the Intent to be opened by the notification
            Intent notifyIntent;
            // With no configured class the intent names no component and is resolved by its
            // ACTION_VIEW action and the configured MIME type.
            if (className == null) {
                notifyIntent = new Intent();
            }
            else {
                // Class.forName throws ClassNotFoundException if the configured name is not on the
                // classpath; the catch below logs it and nothing is shown.
                notifyIntent = new Intent(context, Class.forName(className));
            }
            notifyIntent.setType(mimeType);
            notifyIntent.putExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD", notificationMessage.getPayload());
            // Put through the Serializable overload; getCustomAttributes casts it back to HashMap.
            notifyIntent.putExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES", notificationMessage.getCustomAttributes());
            notifyIntent.setAction(Intent.ACTION_VIEW);
            
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Service
            // context rather than an Activity.
            if (NotificationConfig.getInstance(context).isForegroundNotificationEnabled() && isAppInForeground()) {
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NotificationSDKClient.isForegroundNotification reads this flag, letting the
                // activity tell a direct launch (true) from a tapped notification (false).
                notifyIntent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", true);
                startActivity(notifyIntent);
            } else {
                notifyIntent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
                Notification notification = buildNotification(notifyIntent, context, notificationMessage);
                postNotification(context, notificationMessage.getId(), notification);
            }

        } catch (NotificationSDKClientException e) {
            Log.w(TAG, "NotificationSDKClientException caught with error code:" + e.getErrorCode());

            // For error code -5450 the message of the underlying cause is logged as well, when
            // there is a cause.
            if(e.getErrorCode() == -5450) {
                Throwable cause = e.getCause();
                if(cause != null) {
                    Log.w(TAG, cause.getMessage());
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Target class not found on classpath", e);
        }
    }

    /**
     * A non-zero configured icon resource wins; 0 means none was set, so the config's default icon
     * is used instead.
     */
    private int getNotificationIcon(Context context) {

        int resId;

        if ((resId = NotificationConfig.getInstance(context).getIconResId()) != 0) {
            return resId;
        }
        else {
            return NotificationConfig.getInstance(context).getDefaultIconResId();
        }
    }

    /**
     * An existing channel is left untouched, so later changes to the configured name or
     * description do not reach it.
     */
    private void createNotificationChannel(Context context, String channelId, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);

        if(channel == null) {
            String channelName = NotificationConfig.getInstance(context).getChannelName();
            // The user-visible name of the channel.
            channel = new NotificationChannel(channelId, channelName, importance);
            // The user-visible description of the channel.
            channel.setDescription(NotificationConfig.getInstance(context).getChannelDescription());
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }
    
    private Notification buildNotification(final Intent intent, final Context context, final NotificationMessage message) {

        final Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder notificationBuilder;

        // On API 26 and later each package gets two channels, "<package>" at default importance
        // and "<package>.high" at high importance; both are ensured on every call. For package
        // "a.b", a heads-up message posts to "a.b.high" and any other to "a.b".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelId = message.getPackageName() + ".high";
            createNotificationChannel(context, message.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            createNotificationChannel(context, channelId, NotificationManager.IMPORTANCE_HIGH);

            if (!message.isHeadsUp()) {
                channelId = message.getPackageName();
            }

            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        }
        else {
            // Channels do not exist below API 26, so the builder without a channel id is used and
            // the priority set below governs how the notification is shown.
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // Every default: sound, vibration, lights.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // Set priority
        if (message.isHeadsUp()) {
            notificationBuilder.setPriority(message.getPriority());
        }
        else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        notificationBuilder.setSmallIcon(getNotificationIcon(context))
                .setContentTitle(message.getTitle())
                // Sound on any type of notification
                .setSound(defaultSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getSubject()))
                .setContentText(message.getSubject())
                .setColor(NotificationConfig.getInstance(context).getColor())
                // Hides when touched
                .setAutoCancel(true);

        // The request code is the notification id, so messages with different ids keep separate
        // PendingIntents, while a later message with the same id replaces the extras through
        // FLAG_UPDATE_CURRENT.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, message.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return notificationBuilder.build();
    }
    
    private void postNotification(Context context, int notificationID, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag plus the id identify the notification, so posting again with the same id
        // replaces the one already shown.
        notificationManager.notify("com.cyvevex.digipass.sdk.utils.notification.client", notificationID, notification);
    }
}
