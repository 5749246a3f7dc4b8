/*
 * Writes its id and content type out as JSON with a default Gson.
 */
package com.dalreren.privotia.models;

import com.google.gson.Gson;

public class MessageDetails {
    String id;
    String content_type;

    public String toJson(){
        return new Gson().toJson(this,MessageDetails.class);
    }
}
