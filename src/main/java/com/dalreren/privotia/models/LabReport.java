/*
 * Builds a lab report from a database cursor row, turning the JSON in its pages column into a list
 * of ReportPage. count records the number of pages parsed at construction. getPagesJson writes the
 * list back as JSON with the same default Gson setup.
 */
package com.dalreren.privotia.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class LabReport {
    String patient;
    String id;
    List<ReportPage> pages = new ArrayList<>();
    String created;
    String description;
    private boolean pagesDownloaded=false;
    int count = 0;

    public LabReport(Cursor c){
        id = c.getString(c.getColumnIndex("id"));
        // The patient id comes from the "p_id" column.
        patient = c.getString(c.getColumnIndex("p_id"));
        created = c.getString(c.getColumnIndex("created"));
        description = c.getString(c.getColumnIndex("description"));
        String pagesJson=c.getString(c.getColumnIndex("pages"));
        // An empty or null pages column keeps the empty list, so count ends up 0.
        if (!TextUtils.isEmpty(pagesJson)) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            pages = gson.fromJson(pagesJson, new TypeToken<List<ReportPage>>(){}.getType());


        }
        // Counted once: a pages array of three entries gives 3. setPages does not change count
        // afterwards; only setCount does.
        count=pages.size();
        // True only when the column holds exactly "1".
        pagesDownloaded = c.getString(c.getColumnIndex("pages_downloaded")).equals("1");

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
    public void setPagesDownloaded(boolean pagesDownloaded) {
        this.pagesDownloaded = pagesDownloaded;
    }
    public boolean isPagesDownloaded() {
        return pagesDownloaded;
    }
    public int getCount(){
        return count;
    }
    public void setCount(int count){
        this.count=count;
    }
}
