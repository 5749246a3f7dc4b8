/*
 * Holds a type and an id, used for a message's sender and recipient.
 */
package com.dalreren.privotia.models;

public class MessageTo {
    String type;
    String id;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
