/*
 * Wraps a list of prescriptions; the list starts empty, not null, though setResults may replace
 * it.
 */
package com.dalreren.privotia.models;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionListResponse {
    List<Prescription> prescriptions = new ArrayList<>();

    public List<Prescription> getResults() {
        return prescriptions;
    }

    public void setResults(List<Prescription> prescriptions) {
        this.prescriptions = prescriptions;
    }
}
