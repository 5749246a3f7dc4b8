/*
 * Carries a message from the JSON key "message", starting as an empty string.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

public class StdSuccess {
    @SerializedName("message")
    String message = "";

    public String getMessage() {
        return message;
    }
}
