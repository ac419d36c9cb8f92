/*
 * Serializable holder for one record's code, product id and name, photo URI, annotation and
 * location, passed to the activity as its 'bean' intent extra; seekBarHidden hides the threshold
 * control and originalPhotoPath points at the original photo.
 */
package com.brabevia.mugan;

import java.io.Serializable;

public class MuganRecord implements Serializable {
    private String code;
    private String pid;
    private String pname;

    private String photo;
    private String annotation;  // Annotation text
    private String location;

    /**
     * Bits read by the activity's loadBitmaps: 1 original replaced, 2 colour image saved, 4
     * black-and-white image saved; the activity sets it back to 0 after use.
     */
    public int status;
    public boolean seekBarHidden;
    public String originalPhotoPath;

    public void setUserId(String uid){}

    public String getCode() {
        return code;
    }

    public String getLocation() {
        return location;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPid() {
        return pid;
    }

    public String getPname() {
        return pname;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }
}
