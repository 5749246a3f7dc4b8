/*
 * Gson maps message JSON into this class; sender and recipient come from the keys "m_from" and
 * "m_to", and "notify_type" is exposed as getType. It has getters only.
 */
package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

public class Message {
    String id;
    @SerializedName("m_from")
    MessageTo from;
    @SerializedName("m_to")
    MessageTo to;
    MessageDetails detail;
    String content;
    String notify_type;
    String read_at;
    boolean is_temporary;
    String created,updated;
    public boolean isTemporary() {
        return is_temporary;
    }

    public String getId() {
        return id;
    }

    public MessageTo getFrom() {
        return from;
    }

    public MessageTo getTo() {
        return to;
    }

    public MessageDetails getDetail() {
        return detail;
    }

    public String getType() {
        return notify_type;
    }

    public String getReadAt() {
        return read_at;
    }

    public String getContent() {
        return content;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }
}
