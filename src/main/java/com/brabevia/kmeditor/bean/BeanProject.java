/*
 * Project record that Gson fills from server JSON, mapping id, name and description to projectid,
 * projectname and projectdesp. It syncs itself with the server by three asynchronous GET requests:
 * save, load detail and delete. Successful results go to BeanProjectTable: saving a new project
 * adds it there, and save or delete then refreshes the list. isNew decides whether save creates a
 * project under groupid or updates the one named by projectid.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.util.HashMap;
import java.util.Map;

public class BeanProject extends BeanBase {
    @SerializedName("id")
    public String projectid;
    public String groupid;
    @SerializedName("name")
    public String projectname;
    @SerializedName("description")
    public String projectdesp;
    public int itemnum;
    public String resources;
    public String others;
    public boolean newer = false;
    public boolean isLoaded;
    public boolean isNew;

    public BeanProject() {
    }

    public BeanProject(String id, String name, String description, int itemnum) {
        this.projectid = id;
        this.projectname = name;
        this.projectdesp = description;
        this.itemnum = itemnum;
    }

    /**
     * Returns only the name, so anything that renders the object as text shows the project name.
     */
    public String toString(){
        return this.projectname;
    }

    /**
     * Copies only name, description, resources and others from a fetched copy; id, groupid,
     * itemnum and isNew stay local, and isLoaded marks the detail as fetched.
     */
    private void assign(BeanProject project) {
        this.projectname = project.projectname;
        this.projectdesp = project.projectdesp;
        this.resources = project.resources;
        this.others = project.others;
        this.isLoaded = true;
    }

    public void saveToCloud(){
        Map<String, Object> map = new HashMap<>();
        map.put("userId", AppKMEditor.getInstance().getUserId_2());
        // A new project is sent with its group id as chainID; an existing one is sent with its own
        // projectId.
        if(isNew)
            map.put("chainID",this.groupid);
        else
            map.put("projectId", this.projectid);
        map.put("name",this.projectname);
        map.put("description",this.projectdesp);
        // resources and others are sent as the fixed values "1" and empty string, not taken from
        // the fields.
        map.put("resources","1");
        map.put("others","");
        // isNew travels as the text "true" or "false".
        map.put("isNew",String.valueOf(this.isNew));
        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/project/save");
        httpUtil.asyncRequest(url, "GET", map, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                if(chkResponse(result)) {
                    // Clearing isNew before adding keeps the project from being added again and
                    // makes a later save send projectId instead of chainID.
                    if(BeanProject.this.isNew){
                        BeanProject.this.isNew = false;
                        BeanProjectTable.addItem(BeanProject.this);
                    }
                    BeanProjectTable.refreshListView();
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

    public void loadFromCloud(Handler handler) {
        Map<String, Object> args = new HashMap<>();
        args.put("type","person");
        args.put("userId", AppKMEditor.getInstance().getUserId_2());
        args.put("id", this.projectid);
        Clog.v("REQUEST=load "+this.projectid);
        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/project/detail");
        httpUtil.asyncRequest(url, "GET", args, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                Clog.v("LOAD:" + result);
                Gson gson = new Gson();
                // The body is parsed as a single project; Gson yields null for an empty body,
                // which skips both the copy and the handler message.
                BeanProject project = gson.fromJson(result, new TypeToken<BeanProject>(){}.getType());
                if(project!=null) {
                    Clog.v("SUCCESS:"+projectid);
                    assign(project);
                    // Message 1 tells the caller the fields were copied; failures only log, so the
                    // handler hears nothing then.
                    if(handler!=null)
                        handler.sendEmptyMessage(1);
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
        map.put("projectId",this.projectid);

        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/project/delete");
        httpUtil.asyncRequest(url, "GET", map, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                // Delete does not touch BeanProjectTable's lists; it only refreshes the list once
                // chkResponse accepts the reply.
                if(chkResponse(result))
                    BeanProjectTable.refreshListView();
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
