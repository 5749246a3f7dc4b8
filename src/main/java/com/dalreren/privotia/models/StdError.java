/*
 * Holds an error message from the JSON key "error", defaulting to an empty string.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

public class StdError {
    @SerializedName("error")
    String error = "";

    public String getError() {
        return error;
    }
}
