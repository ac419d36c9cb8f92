/*
 * Models one resource item of a project and keeps it in step with the server through three
 * asynchronous GET requests: save, detail load and delete. The JSON-named fields carry the
 * server's data. The local fields localfile, position and modelid travel packed inside the others
 * string: mkOthers builds it before saving and exPlainOthers unpacks it after loading. Each reply
 * lands on a listener callback, which writes back into this object and then updates the shared
 * BeanProjectItemTable collections or sends a message to a Handler, so the screen learns of
 * results only through those messages.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.project.ProjectBaseActivity;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 工程内的资源项，可与云端同步
 *
 */
public class BeanProjectItem extends BeanBase implements Cloneable {
    /**
     * Gson fills these five fields from the keys id, name, description, data and others; the
     * fields below carry no annotation, so Gson would match them only by their own field names.
     */
    @SerializedName("id")public String itemid;
    @SerializedName("name")public String name;
    @SerializedName("description")public String desp;
    @SerializedName("data")public String Data;
    @SerializedName("others")public String others;//格式：本地文件;界面位置;模型id:
    public String projectid;
    public String createTime;
    public String localfile;
    public String modelid;
    public int position;
    public String binds;
    public boolean needReset;
    /**
     * Decides whether a save reply's id replaces itemid and the item is then added to
     * BeanProjectItemTable; BeanProjectItemTable.getItem sets it for ids it does not know.
     */
    public boolean isNew;
    public boolean isLoaded;
    /**
     * Handler given to loadFromCloud; it gets an empty message with what 0 after a successful
     * detail load.
     */
    private Handler m_handler;

    /**
     * itemid starts as an empty string, which BeanProjectItemTable.LoadFromLocal treats as having
     * no id and skips.
     */
    public BeanProjectItem(){
        super();
        itemid = "";
    }

    public BeanProjectItem(String id, String name, String desc){
        itemid = id;
        this.name = name;
        this.desp = desc;
    }

    @Override
    public String toString() {
        return name + "(" + itemid + ")" + desp;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies only the server-backed fields plus needReset and createTime; projectid, localfile,
     * position, modelid, isNew, isLoaded and the handler keep their current values, which is why
     * loadFromCloud calls exPlainOthers right after this.
     */
    public void assign(BeanProjectItem pi){
        itemid = pi.itemid;
        name = pi.name;
        desp = pi.desp;
        Data = pi.Data;
        others = pi.others;
        needReset = pi.needReset;
        createTime = pi.createTime;
    }

    /**
     * Compares only itemid, name, desp and Data with KMString.equals; others, position and the
     * flags are ignored. The capital E makes this an overload, not an override of Object.equals,
     * so HashMap and List.indexOf do not use it.
     */
    public boolean Equals(BeanProjectItem o) {
        if(!KMString.equals(itemid,o.itemid) ||!KMString.equals(name,o.name)
                    ||!KMString.equals(desp,o.desp) ||!KMString.equals(Data,o.Data))
                return false;
        return true;
    }

    public void saveToCloud(){
        // Packs the local fields first so the request carries the current localfile, position and
        // modelid.
        others = mkOthers();
        Map<String,Object> params = new HashMap<>();
        params.put("userId", AppKMEditor.getInstance().getUserId_2());
        params.put("projectID", projectid);
        params.put("id", itemid);
        params.put("name", name);
        params.put("description", desp);
        params.put("data", Data);
        params.put("others", others);
        params.put("resources", "1");
        // Sent as the text true or false; the reply's id is adopted only when it was true.
        params.put("isNew",String.valueOf(isNew));
        new KMHttpUtil().asyncRequest(KMConfig.serverUrl("http://203.0.113.23:8085/appchain/projectitem/save"), "GET", params, new KMHttpUtil.RequestListener(){

            @Override
            public void onSuccess(String responseJson) {
                Clog.v("RESP:" + responseJson);
                //{"id": "3"}
                if(chkResponse(responseJson)){
                    Cjson rsp = new Cjson(responseJson);
                    // For a reply such as {"id": "3"}, itemid becomes 3 and the item is indexed in
                    // the table under 3; clearing isNew means a later save is not added to the
                    // table a second time.
                    if (isNew) {
                        String newid=rsp.getStr("id");
                        itemid = newid;
                        isNew=false;
                        BeanProjectItemTable.addItem(BeanProjectItem.this);
                    }
                    // Message 1 goes out for every accepted reply, whether or not the item was
                    // new.
                    BeanProjectItemTable.refreshCompleteListView();
                }
            }

            @Override
            public void onFailed(int httpStatus, String errDesc) {
                Clog.v("FAIL:"+httpStatus+":"+errDesc);
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
            }
        });
    }

    /**
     * Example: localfile a.xml, position 2 and modelid m1 give "a.xml;2;m1:"; a null field appears
     * as the text null.
     */
    private String mkOthers() {
        return localfile+";"+position+";"+modelid+":" ;
    }

    /**
     * Reverses mkOthers: "a.xml;2;m1:" splits into a.xml, 2 and m1:, giving localfile a.xml,
     * position 2 and modelid m1 (the text before the colon). An empty others, or one with fewer
     * than three parts, leaves all three fields as they were.
     */
    private void exPlainOthers() {
        if(TextUtils.isEmpty(others))
            return;
        String[] sep=others.split(";");
        if(sep.length<3)
            return;
        localfile =sep[0];
        position = KMString.parseStringToInt(sep[1]);
        if(!TextUtils.isEmpty(sep[2])){
            String[] sep2=sep[2].split(":");
            modelid = sep2[0];
        }
    }


    /**
     * Fetches this item's details by itemid. A null handler, as BeanProjectItemTable.loadFromJson
     * passes, means the fields are filled in place and no message is sent.
     */
    public void loadFromCloud(Handler handler){
        m_handler = handler;
        Map<String,Object> params = new HashMap<>();
        params.put("userId", AppKMEditor.getInstance().getUserId_2());
        params.put("id", itemid);
        Clog.v("ASK=load "+itemid);
        new KMHttpUtil().asyncRequest(KMConfig.serverUrl("http://203.0.113.23:8085/appchain/projectitem/detail"), "GET", params, new KMHttpUtil.RequestListener(){

            @Override
            public void onSuccess(String responseJson) {
                //gson解析
                Clog.v("LOAD:"+responseJson);
                Gson gson = new Gson();
                // Gson builds a separate object; its values are copied into this one through
                // assign, so the table keeps referring to this same instance.
                BeanProjectItem item = gson.fromJson(responseJson, new TypeToken<BeanProjectItem>() {
                }.getType());
                // An empty reply gives a null result, which leaves this item unchanged, isLoaded
                // false and no message sent.
                if(item != null) {
                    Clog.v("SUCCESS:" + itemid);
                    assign(item);
                    exPlainOthers();
                    isLoaded = true;
                    // When no project id is set yet, the project currently open in
                    // ProjectBaseActivity is used.
                    if(TextUtils.isEmpty(BeanProjectItem.this.projectid))
                        BeanProjectItem.this.projectid = ProjectBaseActivity.g_projectid;
                    if(m_handler!=null)
                        m_handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailed(int httpStatus, String errDesc) {
                Clog.v("FAIL:"+httpStatus);
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
            }
        });
    }

    /**
     * The item leaves the local table only after a reply that passes chkResponse; after a failed
     * request it stays listed.
     */
    public void removeFromCloud(){
        Map<String,Object> params = new HashMap<>();
        params.put("type", "person");
        params.put("userId", AppKMEditor.getInstance().getUserId_2());
        // Sent under the key Id with a capital I, unlike the id key that the save and detail
        // requests use.
        params.put("Id", itemid);
        new KMHttpUtil().asyncRequest(KMConfig.serverUrl("http://203.0.113.23:8085/appchain/projectitem/delete"), "GET", params, new KMHttpUtil.RequestListener(){

            @Override
            public void onSuccess(String responseJson) {
                if(chkResponse(responseJson)) {
                    // delItem sends message 0 itself when it finds the item, so the screen can be
                    // told twice.
                    BeanProjectItemTable.delItem(itemid);
                    BeanProjectItemTable.refreshListView();
                }
            }

            @Override
            public void onFailed(int httpStatus, String errDesc) {
                Clog.v("FAIL:"+httpStatus);
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
            }
        });
    }

    public void loadFromFile(String file) {
        File modelfile = new File(file);
        if(!modelfile.exists()){
        }

    }
}
