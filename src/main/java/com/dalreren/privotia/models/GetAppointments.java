/*
 * Holds the appointment and follow-up lists of one response, together with a millisecond
 * timestamp.
 */
package com.dalreren.privotia.models;

import java.util.List;

public class GetAppointments {
    List<Appointment> appointments;
    List<FollowUp> followups;
    /**
     * Set when the object is constructed; Gson uses the no-arg constructor, so an "updated_at"
     * value in the JSON overrides it.
     */
    long updated_at = System.currentTimeMillis();
    public GetAppointments() {
    }

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public List<FollowUp> getFollowups() {
        return followups;
    }
}
