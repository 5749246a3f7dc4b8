/*
 * Builds a Serializable doctor record either from Gson, where "work_details" fills the clinic
 * list, or from a database cursor row whose column names differ from the field names. Most text
 * getters pass through validate, so a null or a literal "null" reaches callers as an empty string.
 * getDoctorType falls back to TYPE_REAL when the stored type is empty. patient_id is transient, so
 * it is attached after loading rather than carried in serialized form.
 */
package com.dalreren.privotia.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

public class Doctor implements Serializable {
    /**
     * Java deserialization of older stored instances fails if this number no longer matches
     * theirs.
     */
    private static final long serialVersionUID = 2L;
    public static final String TYPE_REAL="real";
    public static final String TYPE_VIRTUAL="virtual";
    String profile_picture = "", specialities = "", qualification = "";
    @SerializedName("work_details")
    List<Clinic> clinics;
    String id,reg_no,title, first_name, last_name, contact_number, email,dob,count,last_visit;
    boolean appointment=false;
    /**
     * Being transient, this field is skipped by Java serialization and by Gson's default settings.
     */
    transient String patient_id;
    String doctor_type = TYPE_REAL;
    boolean isPrescriptionsDownloaded=false;

    /**
     * Column names do not match the field names: first, last, mobile, photo_url,
     * affiliated_hospitals, appointments and pre_downloaded. Every column listed here must be in
     * the row's projection.
     */
    public Doctor(Cursor c) {
        id = c.getString(c.getColumnIndex("id"));
        reg_no= c.getString(c.getColumnIndex("reg_no"));
        title = c.getString(c.getColumnIndex("title"));
        first_name = c.getString(c.getColumnIndex("first"));
        last_name = c.getString(c.getColumnIndex("last"));
        contact_number = c.getString(c.getColumnIndex("mobile"));
        email = c.getString(c.getColumnIndex("email"));
        dob=c.getString(c.getColumnIndex("dob"));
        count = c.getString(c.getColumnIndex("count"));
        profile_picture = c.getString(c.getColumnIndex("photo_url"));
        specialities = c.getString(c.getColumnIndex("specialities"));
        qualification = c.getString(c.getColumnIndex("qualification"));
        last_visit = c.getString(c.getColumnIndex("last_visit"));
        doctor_type= c.getString(c.getColumnIndex("doctor_type"));
        // Only the exact string "1" yields true; null, "0" or any other value yields false.
        appointment= "1".equals(c.getString(c.getColumnIndex("appointments")));
        String clinicsJson=c.getString(c.getColumnIndex("affiliated_hospitals"));
        // When the stored JSON is empty or null, clinics stays unset rather than becoming an empty
        // list.
        if (!TextUtils.isEmpty(clinicsJson)) clinics = new Gson().fromJson(clinicsJson,new TypeToken<List<Clinic>>() {}.getType());
        isPrescriptionsDownloaded = c.getString(c.getColumnIndex("pre_downloaded")).equals("1");
    }
    public String getId() {
        return id;
    }

    public String getFirst() {return validate(first_name);}

    public void setFirst(String first_name) {this.first_name = first_name;}
    /**
     * The parts are joined with one space, so a first name "Ann" and a null last name give "Ann "
     * with a trailing space.
     */
    public String getFullName(){return getFirst()+" "+getLast();}
    public String getLast() {return  validate(last_name);}

    public void setLast(String last_name) {this.last_name = last_name;}

    public String getSpecialities() {return validate(specialities);}

    public String getQualification() {return validate(qualification);}

    public String getEmail() {return validate(email);}

    public void setEmail(String email) {this.email = email;}

    public String getMobile() {return validate(contact_number);}

    public void setMobile(String mobile) {this.contact_number = mobile;}

    public String getPicUrl() {return  validate(profile_picture);}

    public void setPicUrl(String pic_url) {this.profile_picture = pic_url;}
    /**
     * Trims the value before comparing, so " null " becomes "", " Smith " becomes "Smith", and
     * null becomes "".
     */
    static String validate(String string){
        return string==null?"":string.trim().equals("null") ? "":string.trim();
    }

    public List<Clinic> getClinics() {
        return clinics;
    }
    public void setQualification(String qualification) {
       this.qualification = qualification;
    }

    public String getTitle() {
        return title;
    }

    public String getRegNo() {
        return reg_no;
    }

    public void setSpecialities(String spec) {
        specialities = spec;
    }
    public void setDob(String dob) {
        this.dob= dob;
    }

    /**
     * Unlike validate, this only turns null into "" and neither trims nor filters "null".
     */
    public String getDob() {
        return dob==null?"":dob;
    }
    public String getCount() {
        return count;
    }
    public void setCount(String count) {
        this.count= count;
    }

    public boolean isPrescriptionsDownloaded() {
        return isPrescriptionsDownloaded;
    }

    public void setPrescriptionsDownloaded(boolean prescriptionsDownloaded) {
        isPrescriptionsDownloaded = prescriptionsDownloaded;
    }

    public String getLastVisit() {
        return last_visit;
    }

    public void setLastVisit(String lastVisit) {
        this.last_visit = lastVisit;
    }

    public String getPatientId() {
        return patient_id;
    }

    public void setPatientId(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getDoctorType() {
        // Both an empty and a null stored type report as TYPE_REAL.
        return TextUtils.isEmpty(doctor_type)?TYPE_REAL:doctor_type;
    }

    public boolean getAppointment() {
        return appointment;
    }
}
