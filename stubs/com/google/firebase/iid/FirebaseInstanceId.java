// Local stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId, which is not served by
// any reachable repository. No token is issued: getToken() is null until a host calls setToken.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** Stand-in only: lets a host play the part of Firebase issuing a token. */
    public void setToken(String token) {
        this.token = token;
    }
}
