package com.dalreren.privotia.models;

/**
 * Item of GetAppointments' followups. doctor and patient are ids.
 */
public class FollowUp {
    String id;
    String date;
    String doctor;
    String patient;

    public String getDate() {
        return date;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getPatient() {
        return patient;
    }
}
