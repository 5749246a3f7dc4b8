// Local stand-in for Firebase's com.google.firebase.messaging.RemoteMessage, which is not served
// by any reachable repository. A host builds one from its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
