/*
 * Holds one label model known locally, in the cloud, or both, and works out which copy is newer. A
 * row from the static ModelInfo query fills the local fields by position through getRecord, which
 * turns the stored millisecond date into labelDate text. The JSONObject constructor fills the
 * cloud fields from a server listing. CheckSync then compares localMD5 with cloudMd5 and labelDate
 * with cloudTime to set one of the FILE_ flags that getFlag exposes. updateDescription also writes
 * through ModelDatabase, while setDescription only changes the field.
 */
package com.brabevia.kmeditor.bean;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brabevia.kmeditor.db.ModelDatabase;

import app.util.Logger;
import app.util.StringUtils;

import org.json.JSONObject;

/**
 *  已保存到云端的标签模型数据
 */
public class BeanModel {
    /**
     * Column order must match the indices read in getRecord, 0 for modelid through 11 for shared.
     */
    public static String sql = "select modelid,LabelName,LabelSize,LabelRotation," +
            "printparams,LocalPath,localMD5,createdate,userid,description,deleted,shared from ModelInfo";
    public String modelid="";
    //标签名称
    public String labelName;
    public String labelSize;
    public int labelRotation;
    public int printParams;

    private String cloudTime;

    public String labelDate;
    private String cloudMd5;
    public String localPath;
    public String localMD5;
    private String fileSize;

    public String printers;
    private Bitmap labelimg;
    private String labelimgUrl;
    private String labelUrl;
    public String description;
    public int deleted;
    public int shared;
    private int purchased;
    private String type;
    private String fileName;
    public String wholeSize;
    private String paperDirection;
    private String tailDirection;
    private String price;
    private String mark;
    public boolean selected;

    /**
     * Values for flag: CheckSync chooses among CLOUD_ONLY, SYNCED, CLOUD_NEWER and LOCAL_NEWER,
     * and the JSON constructor between CLOUD_ONLY and CLOUD_DELETED.
     */
    public static final int FILE_LOCAL_ONLY = 0;        //本地独有
    public static final int FILE_LOCAL_NEWER = 1;        //本地更新
    public static final int FILE_CLOUD_ONLY = 2;     //云端独有
    public static final int FILE_CLOUD_NEWER = 3;       //云端较新
    public static final int FILE_CLOUD_DELETED = 4;       //云端删除
    public static final int FILE_SYNCED = 5;          //已同步
    /**
     * Sync state, one of the FILE_ constants above.
     */
    private int flag;
    /**
     * 同步标志
     */
    public boolean CheckSync(){
        //与线上信息比较
        if(TextUtils.isEmpty(localMD5) || TextUtils.isEmpty(labelDate)){
            // With no local hash or local date the model counts as cloud-only; CheckSync returns
            // true whenever the copies need syncing.
            setFlag(FILE_CLOUD_ONLY);
            return true;
        }
        // The hashes are compared without regard to case, so upper- and lower-case hex of the same
        // digest count as synced; setCloudMd5 left-pads to 32 characters so that a short server
        // value can still match.
        if(localMD5.equalsIgnoreCase(cloudMd5)){
            setFlag(FILE_SYNCED);
            return false;
        }
        Logger.logPlain("检查："+modelid+"-->"+localMD5+"("+labelDate+"),"+cloudMd5+"("+cloudTime+")");
        // Dates are compared as strings, so the order holds only when both share the same
        // zero-padded format; a local date that sorts earlier marks the cloud copy newer, and an
        // equal or later one marks the local copy newer.
        if(labelDate.compareTo(cloudTime)<0){
            setFlag(FILE_CLOUD_NEWER);
        }
        else{
            setFlag(FILE_LOCAL_NEWER);
        }
        return true;
    }

    /**
     * Builds a cloud-side entry. optString gives an empty string and optInt gives 0 for a missing
     * key, and the md5 is stored as given, without the padding setCloudMd5 applies.
     */
    public BeanModel(JSONObject json){
        modelid = json.optString("fileId");
        labelName = json.optString("fileName");
        cloudTime = json.optString("updateTime");
        cloudMd5 = json.optString("md5");
        labelimgUrl = json.optString("img");
        shared = json.optInt("shared");
        int flag = json.optInt("flag");
        // flag 1 means present in the cloud; any other value, including a missing key read as 0,
        // marks it deleted there.
        setFlag(flag==1?FILE_CLOUD_ONLY:FILE_CLOUD_DELETED);
    }

    public BeanModel(){
    }

    /**
     * Accepts every filter key, including null.
     */
    public boolean satisfy(String filterKey) {
        return true;
    }

    public String getModelId() {

        return modelid;
    }

    public String getLabelName() {

        return labelName;
    }

    /**
     * Returns an empty string instead of null.
     */
    public String getLabelsize() {

        return labelSize==null?"":labelSize;
    }

    public String getType() {

        return type;
    }

    public String getFileName() {

        return fileName;
    }

    public String getFilePath() {
        return localPath;
    }

    public String getFileTime() {

        return labelDate;
    }

    public String getFileSize() {

        return fileSize;
    }

    public String getPrinters() {

        return printers;
    }

    public Bitmap getLabelimg() {

        return labelimg;
    }

    public String getWholeSize() {

        return wholeSize;
    }

    public String getPaperDirection() {

        return paperDirection;
    }

    public String getTailDirection() {

        return tailDirection;
    }

    public String getPrice() {

        return price;
    }

    /**
     * The zone is kept in userid, the same field getRecord fills from the userid column; setZone
     * writes it too.
     */
    public String getZone() {

        return userid;
    }

    public int getPurchased() {

        return purchased;
    }

    public String getMark() {

        return mark;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unlike setDescription, this also writes the new text to the database for this modelid.
     */
    public void updateDescription(String description) {
        this.description = description;
        ModelDatabase.updateDescription(modelid,description);
    }

    public boolean his = false;

    public void setmodelId(String s) {
        modelid = s;

    }

    public void setLabelName(String s) {

        labelName = s;
    }

    public void setLabelsize(String s) {
        labelSize = s;
    }

    public void setType(String s) {

        type = s;
    }

    public void setFileName(String s) {

        fileName = s;
    }

    public void setFilePath(String s) {

        localPath = s;
    }

    public void setFileTime(String s) {

        labelDate = s;
    }

    public void setLabelimg(Bitmap labelimg) {

        this.labelimg = labelimg;
    }

    public void setLabelUrl(String labelUrl) {

        this.labelUrl = labelUrl;
    }

    public void setFileSize(String s) {

        fileSize = s;
    }

    public void setPrinters(String s) {
        printers = s;
    }

    public void setWholesize(String wholesize) {

        wholeSize = wholesize;
    }

    public void setPaperdirection(String paperdirection) {
        paperDirection = paperdirection;
    }

    public void setTailDirection(String tailDirection) {
        this.tailDirection = tailDirection;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setZone(String zone) {
        this.userid = zone;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * Reads by column index from a cursor on the static sql; a null or empty description becomes
     * an empty string.
     */
    public void getRecord(Cursor cursor) {
        modelid= cursor.getString(0);
        labelName = cursor.getString(1);
        labelSize = cursor.getString(2);
        labelRotation = cursor.getInt(3);
        printParams = cursor.getInt(4);
        localPath = cursor.getString(5);
        localMD5 = cursor.getString(6);
        // The stored millisecond timestamp becomes the text that CheckSync compares with
        // cloudTime.
        labelDate = StringUtils.formatDateTimeMillis(cursor.getLong(7));
        userid = cursor.getString(8);
        description = cursor.getString(9);
        deleted = cursor.getInt(10);
        shared  = cursor.getInt(11);
        if(TextUtils.isEmpty(description)){
            description = "";
        }
    }

    public String userid;

    public String getLabelUrl() {
        return labelUrl;
    }

    public String getLabelimgUrl() {

        return labelimgUrl;
    }

    public void setLabelimgUrl(String labelimgUrl) {

        this.labelimgUrl = labelimgUrl;
    }

    public String getCloudMd5() {
        return cloudMd5;
    }

    /**
     * Null becomes "0", then zeros are prepended up to 32 characters, e.g. null gives 32 zeros and
     * "abc" gives 29 zeros then "abc"; longer values are left as they are.
     */
    public void setCloudMd5(String md5) {
        if(md5==null)md5 = "0";
        while(md5.length()<32) {
            md5 = "0" + md5;
        }
        cloudMd5 = md5;
    }

    public String getLocalMd5() {
        return localMD5;
    }

    public void setLocalMd5(String md5) {
        localMD5 = md5;
    }

    public void setCloudTime(String cloudTime){
        this.cloudTime = cloudTime;
    }

    public String getCloudTime(){
        return cloudTime;
    }

}
