/*
 * Clears the push-token-sent flag whenever Firebase issues a new instance token, so that token
 * counts as not yet sent.
 */
package com.dalreren.privotia.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalreren.privotia.preferences.AppPreferences;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        AppPreferences.initPreferences(this);
        AppPreferences.setPushTokenSent(false);
    }
}
