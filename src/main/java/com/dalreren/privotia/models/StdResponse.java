/*
 * Holds a status and details pair mapped from JSON, both defaulting to empty strings.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

public class StdResponse {
    @SerializedName("status")
    String status = "";
    @SerializedName("details")
    String details = "";

    public String getDetails() {
        return details;
    }

    public String getStatus() {
        return status;
    }

    /**
     * True only for a status of "true" in any case; "1" or "" give false.
     */
    public boolean isSuccess() {
        return status.equalsIgnoreCase("true");
    }
}
