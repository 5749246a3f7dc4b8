/*
 * Pairs a message type code with its parsed data and is passed whole as a Serializable extra to
 * MainActivity. The constructor does not set id.
 */
package com.dalreren.privotia.models;

import java.io.Serializable;

public class NotificationEx implements Serializable {
    String id;
    String type;
    NotificationDataEx data;
    public NotificationEx(String type,NotificationDataEx data){
        this.type=type;
        this.data=data;
    }
    public NotificationDataEx getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
    /**
     * True only for the BA, CA and PA type codes.
     */
    public boolean isAppointment() {
        return type.equals("BA") || type.equals("CA") || type.equals("PA");
    }
    /**
     * These three codes are the ones that make GcmMessageHandler mark prescriptions and start the
     * doctor-report sync.
     */
    public boolean isSmartPrescription(){
            return type.equals("QS") || type.equals("QSR")||type.equals("QSA");
    }
}
