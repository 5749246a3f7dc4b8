/*
 * The detail block inside a notification's data; the handler uses its doctor id, doctor type and
 * patient id to mark prescriptions. It is Serializable because it travels inside the
 * NotificationEx intent extra.
 */
package com.dalreren.privotia.models;

import java.io.Serializable;

public class NotificationDataDetailEx implements Serializable{
    String id;
    String content_type;
    String doctor_id;
    String doctor_type;
    String patient_id;

    public String getId() {
        return id;
    }

    public String getContentType() {
        return content_type;
    }

    public String getDoctorId() {
        return doctor_id;
    }

    public String getDoctorType() {
        return doctor_type;
    }

    public String getPatientId() {
        return patient_id;
    }
}
