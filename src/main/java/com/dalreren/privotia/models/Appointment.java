/*
 * Gson maps appointment JSON into this class through explicit SerializedName keys, and plain
 * getters and setters expose the fields. The key names, not the field names, fix the JSON format,
 * so a field can be renamed safely only if its annotation is kept.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

public class Appointment {
    @SerializedName("id")
    String id;

    @SerializedName("status")
    String status;

    @SerializedName("patient")
    String patient;

    /**
     * The slot is a nested JSON object parsed into AppointmentSlot.
     */
    @SerializedName("slot")
    AppointmentSlot slot;

    @SerializedName("created")
    String created;

    /**
     * The JSON key is "doctor", while the field and its accessors use the doctor id naming.
     */
    @SerializedName("doctor")
    String doctor_id;

    @SerializedName("updated")
    String updated;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The patient-id accessors read and write the field named patient, which maps to the JSON key
     * "patient".
     */
    public String getPatientId() {
        return patient;
    }

    public void setPatientId(String patient_id) {
        this.patient = patient_id;
    }

    public AppointmentSlot getSlot() {
        return slot;
    }

    public void setSlot(AppointmentSlot slot) {
        this.slot = slot;
    }

    public String getDoctorId() {
        return doctor_id;
    }

    public void setDoctorId(String doctor_id) {
        this.doctor_id = doctor_id;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
