/*
 * Serializable record of a document's date, description, doctor id, name and type, and its pages.
 * getPagesJson turns the page list into a JSON array with a default Gson, the same setup LabReport
 * uses to read its pages column. The date accessors read and write the field named created.
 */
package com.dalreren.privotia.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Document implements Serializable {
    String created;
    String description;
    String doctor_id;
    String doctor_name;
    String doctor_type;
    /**
     * Starts as an empty list, so getPagesJson yields "[]" until pages are added or replaced.
     */
    List<ReportPage> pages = new ArrayList<>();

    /**
     * Returns the created field, so the JSON key "created" supplies the document date.
     */
    public String getDocumentDate() {
        return created;
    }

    public void setDocumentDate(String document_date) {
        this.created = document_date;
    }

    public List<ReportPage> getPages() {
        return pages;
    }

    public String getPagesJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        return gson.toJson(getPages());
    }

    public void setPages(List<ReportPage> pages) {
        this.pages = pages;
    }

    public String getDocumentDescription() {
        return description;
    }

    public void setDocumentDescription(String document_description) {
        this.description = document_description;
    }

    public void setDoctorName(String name){
        doctor_name=name;
    }
    public void setDoctorType(String type){
        doctor_type=type;
    }
    public void setDoctorId(String id){
        doctor_id=id;
    }

    public String getDoctorId() {
        return doctor_id;
    }
    public String getDoctorType() {
        return doctor_type;
    }
}
