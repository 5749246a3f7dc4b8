// Local stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService, which is not
// served by any reachable repository. Nothing refreshes tokens; a host calls onTokenRefresh itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
