/*
 * Models one sharing record: who shared, the recipient by email, phone or doctor, patient details,
 * and a list of shared entities mapped from the JSON key "sharingentity". getJSONShareEntity turns
 * that list back into JSON array text by asking each SharingEntity for its JSONObject.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareHistory {

    String id;
    String shared_by_user;
    String to_email;
    String to_phone;
    String to_doctor;
    String patient_id;
    String description;
    String doctor_name;
    String model;
    String patient_name;
    /**
     * Starts as an empty string, so getSharedOn returns "" when nothing else sets it.
     */
    String shared_on = "";

    @SerializedName("sharingentity")
    ArrayList<SharingEntity> entities = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSharedByUser() {
        return shared_by_user;
    }

    public String getToEmail() {
        return to_email;
    }

    public String getToPhone() {
        return to_phone;
    }

    public String getSharedOn() {
        return shared_on;
    }

    public ArrayList<SharingEntity> getEntities() {
        return entities;
    }

    public void setEntities(ArrayList<SharingEntity> entities) {
        this.entities = entities;
    }

    public String getPatientId() {
        return patient_id;
    }


    /**
     * Builds the array in list order, and an empty list gives "[]". If one entity throws
     * JSONException, the trace is printed and the array built so far is returned, e.g. entities A,
     * B, C with B failing yield only A.
     */
    public String getJSONShareEntity() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (SharingEntity entity : entities)
                jsonArray.put(entity.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Same rule as Prescription.validate: null or text that trims to "null" gives "", anything
     * else the trimmed text.
     */
    static String validate(String str) {
        if (str == null)
            return "";
        if (str.trim().equals("null"))
            return "";
        return str.trim();
    }

    public String getToDoctor() {
        return to_doctor;
    }

    public String getDescription() {
        return description;
    }

    public String getDoctorName() {
        return doctor_name;
    }

    public String getPatientName() {
        return patient_name;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
