package com.dalreren.privotia.models;

/**
 * Item of the upload/ reply.
 */
public class ContentUpload {
    String url;

    public String getUrl() {
        return url;
    }
}
