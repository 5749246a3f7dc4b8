/*
 * Holds a PIN reply's fields; only the secret has a getter.
 */
package com.dalreren.privotia.models;

public class PinResponse {

    String id;
    String secret;
    String created;
    String is_active;
    String doctor;

    public String getSecret() {
        return secret;
    }
}
