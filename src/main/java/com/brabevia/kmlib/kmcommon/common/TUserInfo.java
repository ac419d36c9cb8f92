package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;

import app.util.ClientInfo;

/**
 * Plain data holder. Most fields are public and set directly; only user_name, user_title, the
 * user id and user_photourl go through accessors. Everything starts null or 0. It is the older
 * generation's view of ClientInfo: the user id is ClientInfo's "userid" slot (download url), the
 * one that app.util.KMApplication saves, loads and tests for login.
 */
public class TUserInfo extends ClientInfo {

    public String compid;
    public String groupid;
    public String spotid;
    public String seatid;
    public int data_need;
    public int user_level;
    public String iccid;
    public String imsi;
    public String imei;
    public String uuid;
    private String user_title;
    public String user_role;
    public String user_step;
    public String user_date;
    public String user_flag;
    public String mobile;
    public String email;
    public String user_lic;
    public Bitmap user_photo;

    public String score;
    public String market;

    private String user_name;
    private String user_photourl;

    public TUserInfo() {

    }

    public void setName(String n) {
        user_name = n;
    }

    public String getName() {
        return user_name;
    }
    public void setTitle(String n) {
        user_title = n;
    }

    public String getTitle() {
        return user_title;
    }

    /**
     * Despite the plural name, this stores one string in the public mobile field.
     */
    public void SetMobiles(String m) {
        mobile = m;
    }

    public String GetMobiles() {
        return mobile;
    }

    /**
     * The identity value lives in user_lic.
     */
    public void SetIdentity(String m) {
        user_lic = m;
    }

    public String GetIdentity() {
        return user_lic;
    }

    public String getUid() {
        return getDownloadUrl();
    }

    public void setUid(String n) {
        setDownloadUrl(n);
    }

    public void setSpotid(String spotid) {
        this.spotid = spotid;
    }

    public String getSpotid() {
        return spotid;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPhotoUrl() {
        return user_photourl;
    }

    public void setPhotoUrl(String user_photourl) {
        this.user_photourl = user_photourl;
    }

}
