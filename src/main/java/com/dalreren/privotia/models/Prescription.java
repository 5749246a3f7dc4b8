/*
 * Models one prescription row, either read from a SQLite cursor through the constructor or mapped
 * from JSON, where the annotation ties the key "masterpatient" to the patient field. The
 * constructor looks up each column by name and passes its text through validate, so a null or
 * literal "null" becomes an empty string. It also parses is_smart from its text form. Other code
 * then reads and edits the fields through plain getters and setters.
 */
package com.dalreren.privotia.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Prescription {

    String id;
    String set_id;
    String patient_prn_no;
    String original_file;
    String order_in_set;
    String created;
    String svg;
    String bkg;
    /**
     * Field initialisers run before the constructor body, so the cursor constructor always
     * replaces this default with the parsed column value.
     */
    boolean is_smart = true;
    String doctor_id;
    String doctor_type;
    @SerializedName("masterpatient")
    String patient;
    String updated;

    /**
     * The cursor must sit on a row and expose every named column; getColumnIndex returns -1 for a
     * missing name, which is no valid column for getString. patient_prn_no is not read here and
     * stays null.
     */
    public Prescription(Cursor cursor) {

        id = validate(cursor.getString(cursor.getColumnIndex("id")));
        patient = validate(cursor.getString(cursor.getColumnIndex("p_id")));
        doctor_id = validate(cursor.getString(cursor.getColumnIndex("d_id")));
        doctor_type = validate(cursor.getString(cursor.getColumnIndex("doctor_type")));
        updated = validate(cursor.getString(cursor.getColumnIndex("updated")));
        original_file = validate(cursor.getString(cursor.getColumnIndex("original_file")));
        order_in_set = validate(cursor.getString(cursor.getColumnIndex("order_in_set")));
        set_id = validate(cursor.getString(cursor.getColumnIndex("set_id")));
        created = validate(cursor.getString(cursor.getColumnIndex("created")));

        svg = validate(cursor.getString(cursor.getColumnIndex("svg")));
        bkg = validate(cursor.getString(cursor.getColumnIndex("bkg")));

        String smart = validate(cursor.getString(cursor.getColumnIndex("is_smart")));
        // Only "true" in any case or exactly "1" count as smart, after validate's trim; e.g. "
        // TRUE " gives true, while "0", "yes" or a null column (turned into "") give false.
        is_smart = !TextUtils.isEmpty(smart) && (smart.equalsIgnoreCase("true") || smart.equals("1"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getOriginal_file() {
        return original_file;
    }

    public void setOriginal_file(String original_file) {
        this.original_file = original_file;
    }

    public String getOrder_in_set() {
        return order_in_set;
    }

    public void setOrder_in_set(String order_in_set) {
        this.order_in_set = order_in_set;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public String getBkg() {
        return bkg;
    }

    public void setBkg(String bkg) {
        this.bkg = bkg;
    }

    public String getPatient_prn_no() {
        return patient_prn_no;
    }

    public void setPatient_prn_no(String patient_prn_no) {
        this.patient_prn_no = patient_prn_no;
    }

    public String getDoctorId() {
        return doctor_id;
    }

    public void setDoctorId(String doctor) {
        this.doctor_id = doctor;
    }

    /**
     * Null and any text that trims to "null" become ""; everything else comes back trimmed, e.g. "
     * 12 " gives "12", so fields set through this are never null.
     */
    static String validate(String str) {
        if (str == null)
            return "";
        if (str.trim().equals("null"))
            return "";
        return str.trim();
    }

    public boolean isSmart() {
        return is_smart;
    }

    public String getSetId() {
        return set_id;
    }

    public void setSetId(String setId) {
        set_id = setId;
    }

    public String getDoctorType() {
        return doctor_type;
    }

    public void setDoctorType(String doctor_type) {
        this.doctor_type = doctor_type;
    }
}
