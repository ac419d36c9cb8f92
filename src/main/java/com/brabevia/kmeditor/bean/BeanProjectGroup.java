/*
 * Project group record kept both in the local table tblprojectgroup, with columns named by
 * DBFieldAnnotation, and on the server, with JSON names given by SerializedName. As with
 * BeanProject, save, detail load and delete are asynchronous GET requests whose results feed
 * BeanProjectGroupTable: a saved new group is added to it and the list view refreshed.
 * loadFromCloud overwrites this object's fields in place and sends no notification of its own;
 * BeanProjectGroupTable calls it for each group of a fetched list.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmprintsdk.annotation.DBFieldAnnotation;

import java.util.HashMap;
import java.util.Map;

public class BeanProjectGroup extends BeanBase {
    @DBFieldAnnotation(name = "groupid")
    @SerializedName("id")
    public String groupid; //文档组标识ID

    @DBFieldAnnotation(name = "groupname")
    @SerializedName("name")
    public String name;  //文档组名称

    @DBFieldAnnotation(name = "groupdesp")
    @SerializedName("description")
    public String groupdesp; //文档组描述

    /**
     * groupnum is read from the JSON field resources and stored as an Integer column.
     */
    @DBFieldAnnotation(name = "groupnum",type = "Integer")
    @SerializedName("resources")
    public int groupnum;

    /**
     * misc holds the others field, both in JSON and in the local table.
     */
    @DBFieldAnnotation(name = "others")
    @SerializedName("others")
    public String misc;

    public static final String TBLNAME = "tblprojectgroup";

    /**
     * Both constructors set tblName to this class's table; this one also starts id and name as
     * empty strings rather than null.
     */
    public BeanProjectGroup() {
        tblName = TBLNAME;
        this.groupid = "";
        this.name = "";
    }
    public BeanProjectGroup(String id, String name, String description, int groupnum) {
        tblName = TBLNAME;
        this.groupid = id;
        this.name = name;
        this.groupdesp = description;
        this.groupnum = groupnum;
    }
    /**
     * groupid is not copied, so the object keeps the id it is filed under in ITEM_MAP; createTime
     * and isLoaded come from BeanBase.
     */
    private void assign(BeanProjectGroup chain) {
        this.name = chain.name;
        this.groupdesp = chain.groupdesp;
        this.groupnum = chain.groupnum;
        this.misc = chain.misc;
        this.createTime = chain.createTime;
        this.isLoaded = true;
    }
    public void saveToCloud(){
        Map<String, Object> map = new HashMap<>();
        map.put("type","person");
        // The server gets isNew as "true" or "false" and the group id as chainId in both cases.
        map.put("isNew",String.valueOf(this.isNew));
        map.put("userId", AppKMEditor.getInstance().getUserId_2());
        map.put("chainId",this.groupid);
        map.put("name",this.name);
        map.put("description",this.groupdesp);
        // resources is sent as the number 1 rather than groupnum, and misc goes out under the key
        // Others.
        map.put("resources",1);
        map.put("Others",this.misc);

        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/projectgroup/save");
        httpUtil.asyncRequest(url, "GET", map, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                if(chkResponse(result)) {
                    // BeanProjectGroupTable.addItem files the group in the list of whichever tab
                    // is current there; clearing isNew first stops a repeated save from adding it
                    // twice.
                    if(BeanProjectGroup.this.isNew){
                        BeanProjectGroup.this.isNew = false;
                        BeanProjectGroupTable.addItem(BeanProjectGroup.this);
                    }
                    BeanProjectGroupTable.refreshListView();
                }
            }

            @Override
            public void onFailed(int errcode, String errmsg) {
                Clog.v("FAIL:" + errcode);
            }

            @Override
            public void onProgress(long bytesWrite, long totalSize) {
            }
        });
    }

    public void loadFromCloud() {
        Map<String, Object> args = new HashMap<>();
        args.put("type","person");
        args.put("userId", AppKMEditor.getInstance().getUserId_2());
        args.put("id", this.groupid);
        Clog.v("ASK=load "+this.groupid);
        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/projectgroup/detail");
        httpUtil.asyncRequest(url, "GET", args, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                Clog.v("LOAD:" + result);
                // A parse error is caught and logged, leaving this object unchanged.
                try {
                    Gson gson = new Gson();
                    BeanProjectGroup chain = gson.fromJson(result, new TypeToken<BeanProjectGroup>(){}.getType());
                    if (chain != null) {
                        Clog.v("SUCCESS:"+groupid);
                        // No handler message is sent here; updated fields appear on the next
                        // refreshListView.
                        assign(chain);
                    }
                }catch (Exception e){
                    Clog.v("FAIL:" + e);
                }
            }

            @Override
            public void onFailed(int errcode, String errmsg) {
                Clog.v("FAIL:" + errcode);
            }

            @Override
            public void onProgress(long bytesWrite, long totalSize) {
            }
        });
    }

    public void removeFromCloud() {
        Map<String, Object> map = new HashMap<>();
        map.put("type","person");
        map.put("userId", AppKMEditor.getInstance().getUserId_2());
        map.put("chainId",this.groupid);

        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/projectgroup/delete");
        httpUtil.asyncRequest(url, "GET", map, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                // Only the list view is refreshed; taking the group out of the lists and ITEM_MAP
                // is done by BeanProjectGroupTable.delItem before it calls this.
                if(chkResponse(result))
                    BeanProjectGroupTable.refreshListView();
            }

            @Override
            public void onFailed(int errcode, String errmsg) {
                Clog.v("FAIL:" + errcode);
            }

            @Override
            public void onProgress(long bytesWrite, long totalSize) {
            }
        });
    }
}
