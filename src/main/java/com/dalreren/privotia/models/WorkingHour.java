/*
 * Holds one working-hours entry mapped from JSON: an id, a list of timing strings and a list of
 * days of the week, all kept as plain strings with no parsing.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WorkingHour {
    @SerializedName("id")
    String id;
    @SerializedName("timing")
    List<String> timing;
    @SerializedName("days_of_week")
    List<String> days_of_week;

    public List<String> getTiming() {
        return timing;
    }

    public void setTiming(List<String> timing) {
        this.timing = timing;
    }

    /**
     * The getter is named getDayOfWeek while the setter is setDaysOfWeek; both use the same
     * days_of_week list.
     */
    public List<String> getDayOfWeek() {
        return days_of_week;
    }

    public void setDaysOfWeek(List<String> days_of_week) {
        this.days_of_week = days_of_week;
    }

    public String getId() {
        return id;
    }
}
