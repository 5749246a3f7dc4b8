// Local stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService, which is
// not served by any reachable repository. Nothing delivers messages; a host calls
// onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
