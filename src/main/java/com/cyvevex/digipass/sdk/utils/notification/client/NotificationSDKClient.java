/*
 * Gives the host app static entry points around the push service. registerNotificationService
 * checks preconditions, initializes the NotificationConfig that NotificationIntentService later
 * reads, and requests the Firebase token asynchronously, reporting the result through a listener.
 * The other public methods read back the extras that NotificationIntentService puts on the
 * activity intent: the payload, the custom attributes and the foreground flag. Failures are
 * reported as NotificationSDKClientException carrying a numeric error code.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;

import java.util.HashMap;
import java.util.Map;

public class NotificationSDKClient {

    public static final String VERSION_2 = "4.38.0";

    /**
     * Callbacks for registration; after the token request is issued, exactly one of them is called
     * per request, from the task's completion listener.
     */
    public interface NotificationSDKClientListener {
        void onRegistrationSuccess( String registrationId );
        void onException( NotificationSDKClientException e );
    }

    /**
     * Checks run in order and stop at the first failure: null context, no internet-capable
     * network, POST_NOTIFICATIONS denied, config initialization, Play services; only then is the
     * token requested. The listener is called on every path, so it must not be null.
     */
    public static void registerNotificationService(final Context context, final NotificationSDKClientListener notificationSDKClientListener) {

        if (context == null) {
            notificationSDKClientListener.onException( new NotificationSDKClientException(-5457));
            return;
        }

        if (!isNetworkAvailable(context)) {
            notificationSDKClientListener.onException(new NotificationSDKClientException(-5456));
            return;
        }

        // The notification runtime permission exists only from API 33, so older versions skip this
        // check.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS ) == PackageManager.PERMISSION_DENIED)) {
            notificationSDKClientListener.onException( new NotificationSDKClientException(-5467));
            return;
        }

        try {
            // NotificationIntentService reads this config to build every notification, so it has
            // to be initialized before messages arrive.
            NotificationConfig.initialize(context);
        } catch (NotificationSDKClientException e) {
            notificationSDKClientListener.onException(e);
            return;
        }

        if (!isPlayServicesAvailable(context)) {
            notificationSDKClientListener.onException( new NotificationSDKClientException(-5458));
            return;
        }

        try {
            // The result arrives later in the completion listener; the catch below covers only
            // exceptions thrown while issuing the request, not ones raised inside the listener.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    notificationSDKClientListener.onException( new NotificationSDKClientException(-5460));
                    return;
                }

                //Get registration token
                String token;
                try {
                    token = task.getResult();
                } catch (NullPointerException e) {
                    notificationSDKClientListener.onException(new NotificationSDKClientException(-5461));
                    return;
                }

                // A NotificationSDKClientException from the token holder or from the app's success
                // callback is sent to onException as a new exception with the same error code and
                // no cause.
                RegistrationToken registrationToken = new RegistrationToken();
                registrationToken.setToken(token);

                try {
                    notificationSDKClientListener.onRegistrationSuccess(registrationToken.getToken());
                } catch (NotificationSDKClientException e) {
                    notificationSDKClientListener.onException( new NotificationSDKClientException(e.getErrorCode()) );
                }
            });
        }catch(Exception e){
            notificationSDKClientListener.onException( new NotificationSDKClientException(-5460,e));
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        return hasInternetCapability(connectivityManager);
    }
    
    /**
     * Only the INTERNET capability of the active network is checked, so a network that has not
     * been validated still counts as available.
     */
    private static Boolean hasInternetCapability(ConnectivityManager connectivityManager) {

        final Network network = connectivityManager.getActiveNetwork();

        if (network != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            return Boolean.FALSE;
        }
    }

    private static boolean isPlayServicesAvailable(Context context){
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
    
    /**
     * A null intent gives -5454 and a missing payload extra gives -5455; the extra is set by
     * NotificationIntentService.showNotification.
     */
    public static String parseVASCONotification(Intent intent) throws NotificationSDKClientException {
        if (intent == null) {
            throw new NotificationSDKClientException(-5454);
        }
        
        String vascoPayload = intent.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");
        
        if (vascoPayload == null) {
            throw new NotificationSDKClientException(-5455);
        }
        else {
            return vascoPayload;
        }
    }

    /**
     * Uses the same error codes as parseVASCONotification; the cast relies on
     * NotificationIntentService storing the attributes as a HashMap.
     */
    public static Map<String, String> getCustomAttributes(Intent intent) throws NotificationSDKClientException {
        if (intent == null) {
            throw new NotificationSDKClientException(-5454);
        }

        @SuppressWarnings("unchecked")
        Map<String, String> customAttributes = (HashMap<String, String>) intent.getSerializableExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES");
        if (customAttributes == null) {
            throw new NotificationSDKClientException(-5455);
        } else {
            return customAttributes;
        }
    }

    /**
     * Any NotificationSDKClientException from parsing (null intent or no payload) means false; any
     * other exception is rethrown wrapped with code -5450.
     */
    public static boolean isVASCONotification(Intent intent) throws NotificationSDKClientException {
        
        try {
            parseVASCONotification(intent);
            return true;
        } catch (NotificationSDKClientException ignored) {
            return false;
        } catch (Exception e) {
            throw new NotificationSDKClientException(-5450, e);
        }
    }

    /**
     * Returns false when the extra is absent, as on intents not built by
     * NotificationIntentService.
     */
    public static boolean isForegroundNotification(Intent intent) {
        return intent.getBooleanExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
    }

}
