/*
 * Banner entry holding an ordering id, image URL, click-through URL, title and image md5. Every
 * field starts as an empty string, so getters return empty text rather than null until a setter
 * stores something else.
 */
package com.brabevia.kmeditor.bean;

public class HomeBannerEntity {
    private String id = "";        //顺序ID
    private String imgurl="";    //图片URL
    private String refurl = "";    //图片触发URL
    private String title = "";
    private String md5 = "";

    /**
     * getImgId and setImgId read and write the id field.
     */
    public String getImgId() {
        return id;
    }

    public String getImgUrl() {
        return imgurl;
    }

    public String getMd5(){
        return md5;
    }

    public String getRefUrl() {
        return refurl;
    }

    public String getTitle() {
        return title;
    }

    public void setImgId(String imgid) {
        id = imgid;
    }

    public void setImgUrl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setMd5(String imgMd5){
        md5 = imgMd5;
    }

    public void setRefUrl(String refurl) {
        this.refurl = refurl;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
