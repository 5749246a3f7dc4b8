/*
 * Holds one clinic a doctor works at: its id, name, location and working hours. It is Serializable
 * so a Clinic can be passed whole between screens, and toString supplies the picker's label.
 */
package com.dalreren.privotia.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Item of Doctor's work_details.
 */
public class Clinic implements Serializable {
    private static final long serialVersionUID = 1L;
    String id;
    String name;
    String location;
    List<WorkingHour> working_hours;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public List<WorkingHour> getWorkingHours() {
        return working_hours;
    }

    /**
     * The text shown in the location picker, e.g. "City Clinic, Pune".
     */
    @Override
    public String toString() {
        // TextUtils.isEmpty treats null and "" alike, so either one shows only the name, with no
        // trailing comma.
        return TextUtils.isEmpty(location) ? name : name + ", " + location;
    }
}
