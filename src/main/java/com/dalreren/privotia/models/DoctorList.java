/*
 * Holds a patient id with a list of doctors, both read through getters only.
 */
package com.dalreren.privotia.models;

import java.util.List;

public class DoctorList {
    List<Doctor> doctors;
    String patient_id;

    public String getPatientId() {
        return patient_id;
    }

    public List<Doctor> getDoctors() {
        return doctors;
    }
}
