// Stand-in for Firebase Messaging's FirebaseMessagingService (the real one is fed by Google Play
// services): the base of the app's messaging service, which gets each data message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each data message sent to this app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives null here; the real onBind returns a binder.
        return null;
    }
}
