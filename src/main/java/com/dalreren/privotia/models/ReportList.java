/*
 * Groups lab reports with a patient id; both are read-only, with no setters.
 */
package com.dalreren.privotia.models;

import java.util.List;

public class ReportList {
    List<LabReport> reports;
    String patient_id;

    public String getPatientId() {
        return patient_id;
    }

    public List<LabReport> getReports() {
        return reports;
    }
}
