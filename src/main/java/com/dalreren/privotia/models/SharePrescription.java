package com.dalreren.privotia.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed reply to a share request. The numeric ids are Integer, so a missing key leaves null rather
 * than 0.
 */
public class SharePrescription {

    @SerializedName("id")
    private Integer id;
    @SerializedName("shared_by_user")
    private Integer sharedByUser;
    @SerializedName("to_email")
    private String toEmail;
    @SerializedName("to_phone")
    private String toPhone;
    /**
     * Declared as Object, so Gson keeps whatever JSON type arrives: a number as Double, an object
     * as a map, null as null. Check the type before casting.
     */
    @SerializedName("to_doctor")
    private Object toDoctor;
    @SerializedName("share_url")
    private String shareUrl;
    @SerializedName("short_share_url")
    private Object shortShareUrl;
    @SerializedName("shared_on")
    private String sharedOn;
    /**
     * Under this key the items are plain integer ids, unlike the entity objects ShareHistory reads
     * from the same key. The list starts empty.
     */
    @SerializedName("sharingentity")
    private List<Integer> sharingentity = new ArrayList<Integer>();

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The sharedByUser
     */
    public Integer getSharedByUser() {
        return sharedByUser;
    }

    /**
     * 
     * @param sharedByUser
     *     The shared_by_user
     */
    public void setSharedByUser(Integer sharedByUser) {
        this.sharedByUser = sharedByUser;
    }

    /**
     * 
     * @return
     *     The toEmail
     */
    public String getToEmail() {
        return toEmail;
    }

    /**
     * 
     * @param toEmail
     *     The to_email
     */
    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    /**
     * 
     * @return
     *     The toPhone
     */
    public String getToPhone() {
        return toPhone;
    }

    /**
     * 
     * @param toPhone
     *     The to_phone
     */
    public void setToPhone(String toPhone) {
        this.toPhone = toPhone;
    }

    /**
     * 
     * @return
     *     The toDoctor
     */
    public Object getToDoctor() {
        return toDoctor;
    }

    /**
     * 
     * @param toDoctor
     *     The to_doctor
     */
    public void setToDoctor(Object toDoctor) {
        this.toDoctor = toDoctor;
    }

    /**
     * 
     * @return
     *     The shareUrl
     */
    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * 
     * @param shareUrl
     *     The share_url
     */
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * 
     * @return
     *     The shortShareUrl
     */
    public Object getShortShareUrl() {
        return shortShareUrl;
    }

    /**
     * 
     * @param shortShareUrl
     *     The short_share_url
     */
    public void setShortShareUrl(Object shortShareUrl) {
        this.shortShareUrl = shortShareUrl;
    }

    /**
     * 
     * @return
     *     The sharedOn
     */
    public String getSharedOn() {
        return sharedOn;
    }

    /**
     * 
     * @param sharedOn
     *     The shared_on
     */
    public void setSharedOn(String sharedOn) {
        this.sharedOn = sharedOn;
    }

    /**
     * 
     * @return
     *     The sharingentity
     */
    public List<Integer> getSharingentity() {
        return sharingentity;
    }

    /**
     * 
     * @param sharingentity
     *     The sharingentity
     */
    public void setSharingentity(List<Integer> sharingentity) {
        this.sharingentity = sharingentity;
    }
}
