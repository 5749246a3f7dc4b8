package com.dalreren.privotia.models;

/**
 * Item of GET profile_relation/. The id is the relation id, used by DELETE profile_relation/{id}/.
 */
public class PatientRelation {
    String id;
    String relation;
    Patient patient;

    public String getId() {
        return id;
    }

    public String getRelation() {
        return relation;
    }

    public Patient getPatient() {
        return patient;
    }
}
