package com.dalreren.privotia.models;

/**
 * Gson model. date is "yyyy-MM-dd", start_time and end_time are "HH:mm[:ss]", and hospital is the
 * id of one of the doctor's clinics.
 */
public class AppointmentSlot {
    String id;
    String doctor;
    String hospital;
    String date;
    String start_time;
    String end_time;
    String status;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getHospital() {
        return hospital;
    }

    /**
     * Never null: an absent status reads as "".
     */
    public String getStatus() {
        return status == null ? "" : status;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}
