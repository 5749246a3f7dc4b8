package com.dalreren.privotia.models;

import java.util.Date;

/**
 * A day of the date slider with the status of its slots.
 */
public class MyDate {
    Date date;
    String status;

    public MyDate(Date date, String status) {
        this.date = date;
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
