/*
 * Holds one person's profile. Gson fills it from JSON keys that match the snake_case field names,
 * and the cursor constructor fills it from a patients row whose column names differ for some
 * fields. City and blood group live in the nested ExtraInfo. getSex, getFullName and isSelfProfile
 * derive their results instead of returning a field as stored.
 */
package com.dalreren.privotia.models;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Gson model of a profile, also stored in the patients table (see DBAdapter.addUpdatePatient,
 * whose column names the cursor constructor reads) and passed around as a Serializable.
 */
public class Patient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field names must match the JSON keys exactly, since Gson maps fields by name by default.
     */
    String id, title, first_name, middle_name, last_name, sex, dob, age, mobile,
            secondary_contact_number, email, photo_url, prn_no, relation, relation_id;
    boolean is_new;
    /**
     * Initialised here so the cursor constructor has an object to write city and blood group into.
     */
    ExtraInfo extra_info = new ExtraInfo();

    /**
     * Nested object for the JSON's extra_info. It must be Serializable too, because it is written
     * out along with the Patient.
     */
    public static class ExtraInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        String city, blood_group;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getBloodGroup() {
            return blood_group;
        }

        public void setBloodGroup(String blood_group) {
            this.blood_group = blood_group;
        }
    }

    public Patient() {
    }

    /**
     * Fills every field from the current row. The columns first, middle, last and mobile2 hold
     * first_name, middle_name, last_name and secondary_contact_number.
     */
    public Patient(Cursor c) {
        id = c.getString(c.getColumnIndex("id"));
        title = c.getString(c.getColumnIndex("title"));
        first_name = c.getString(c.getColumnIndex("first"));
        middle_name = c.getString(c.getColumnIndex("middle"));
        last_name = c.getString(c.getColumnIndex("last"));
        sex = c.getString(c.getColumnIndex("sex"));
        dob = c.getString(c.getColumnIndex("dob"));
        age = c.getString(c.getColumnIndex("age"));
        // Writes into the ExtraInfo made by the field initialiser, which runs before this
        // constructor body.
        extra_info.blood_group = c.getString(c.getColumnIndex("blood_group"));
        mobile = c.getString(c.getColumnIndex("mobile"));
        email = c.getString(c.getColumnIndex("email"));
        prn_no = c.getString(c.getColumnIndex("prn_no"));
        extra_info.city = c.getString(c.getColumnIndex("city"));
        photo_url = c.getString(c.getColumnIndex("photo_url"));
        relation = c.getString(c.getColumnIndex("relation"));
        relation_id = c.getString(c.getColumnIndex("relation_id"));
        // The boolean is stored by ContentValues as 1/0 and read back as "1"/"0".
        is_new = "1".equals(c.getString(c.getColumnIndex("is_new")));
        secondary_contact_number = c.getString(c.getColumnIndex("mobile2"));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public String getMiddleName() {
        return middle_name;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    /**
     * Joins first and last name with one space and leaves out the middle name, e.g. "Ram" and
     * "Kumar" give "Ram Kumar".
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    /**
     * "f", "m" or "", never null.
     */
    public String getSex() {
        return sex == null ? "" : sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * yyyy-MM-dd
     */
    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * With the "+91" prefix.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSecondaryContactNumber() {
        return secondary_contact_number;
    }

    public void setSecondaryContactNumber(String secondary_contact_number) {
        this.secondary_contact_number = secondary_contact_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photo_url;
    }

    public void setPhotoUrl(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getPrnNo() {
        return prn_no;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRelationId() {
        return relation_id;
    }

    public void setRelationId(String relation_id) {
        this.relation_id = relation_id;
    }

    /**
     * True until the master profile has been completed.
     */
    public boolean isNew() {
        return is_new;
    }

    /**
     * The account owner is listed with the relation "Self".
     */
    public boolean isSelfProfile() {
        // Case is ignored, so "self" also counts, and a null relation gives false.
        return "Self".equalsIgnoreCase(relation);
    }

    /**
     * Never null: Gson sets the field to null when the JSON holds "extra_info": null.
     */
    public ExtraInfo getExtraInfo() {
        // The new object is stored in the field, so setters called on the returned ExtraInfo
        // change this profile.
        if (extra_info == null)
            extra_info = new ExtraInfo();
        return extra_info;
    }
}
