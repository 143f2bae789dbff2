// Stand-in for Firebase Messaging's FirebaseMessaging (the real one gets the registration token
// from Google's servers through Google Play services): the token is made once and kept per app.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Application application;

    private FirebaseMessaging(Application application) {
        this.application = application;
    }

    /** The real library learns the application from its start-up provider; this one asks the process. */
    public static FirebaseMessaging getInstance() {
        // A new object each call; the real getInstance returns one shared instance.
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    /** The app's registration token; the task fails when Google Play services is missing. */
    public Task<String> getToken() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        // This runs on the calling thread and gives a finished task; the real token comes later
        // from the servers.
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Application.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            // As the real ones look: an installation id, a colon, then a long random part.
            token = randomText(8) + ":" + randomText(105);
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
