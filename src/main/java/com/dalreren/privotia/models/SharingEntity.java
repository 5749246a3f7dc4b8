/*
 * Describes one item in a share: its id, a content type that tells prescriptions from lab reports,
 * and the id of the shared object. It is built from a JSONObject and written back out by
 * toJSONObject, which ShareHistory uses to rebuild its entity array.
 */
package com.dalreren.privotia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingEntity {
    String id;
    String content_type;
    String object_id;
    boolean is_smart;

    /**
     * optString gives "" for a missing key; is_smart is not read here and stays false until
     * setSmart is called.
     */
    public SharingEntity(JSONObject jsonObject) {
        content_type = jsonObject.optString("content_type");
        id = jsonObject.optString("id");
        object_id = jsonObject.optString("object_id");
    }

    public String getContentType() {
        return content_type;
    }

    /**
     * Case-insensitive, so "Prescription" and "PRESCRIPTION" both match.
     */
    public boolean isPrescription() {
        return content_type.equalsIgnoreCase("prescription");
    }

    public boolean isReport() {
        return content_type.equalsIgnoreCase("labreports");
    }

    public void setContentType(String content_type) {
        this.content_type = content_type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return object_id;
    }

    public void setObjectId(String object_id) {
        this.object_id = object_id;
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    /**
     * Writes is_smart as a boolean alongside the three strings, so the output carries a key the
     * constructor ignores.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content_type",getContentType());
        jsonObject.put("id",getId());
        jsonObject.put("object_id",getObjectId());
        jsonObject.put("is_smart",isSmart());
        return jsonObject;
    }

    public boolean isSmart() {
        return is_smart;
    }

    public void setSmart(boolean smart) {
        is_smart = smart;
    }
}
