/*
 * Filled by Gson from a message's "data" JSON. The title and message become the notification text,
 * and getTime returns the created value. It is Serializable so it can travel inside a
 * NotificationEx extra.
 */
package com.dalreren.privotia.models;

import java.io.Serializable;

public class NotificationDataEx implements Serializable {
    String title;
    String message;
    NotificationDataDetailEx detail;
    String created;
    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return created;
    }

    public NotificationDataDetailEx getDetails() {
        return detail;
    }

}
