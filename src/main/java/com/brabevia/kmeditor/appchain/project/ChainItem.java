/*
 * Represents one item of a project and caches it in ChainManager's shared list and id map.
 * getOrLoad picks the item named by ProjectSession.projectItemId, registers a placeholder if
 * needed and starts a detail request. On a reply the data is copied in, the others field is split
 * into the local settings, and a NamedPairChain event carrying the id is posted. The local
 * settings travel as one semicolon string, built by toConfigString and read back by parseOthers.
 * save sends the item with a callback, while saveLocal posts it and reads the reply in the calling
 * thread.
 */
package com.brabevia.kmeditor.appchain.project;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;
import com.brabevia.kmeditor.bean.BeanBase;

import app.net.http.ApiClient;
import app.net.http.HttpUtil;
import app.net.http.RequestParams;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.util.Logger;
import app.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChainItem extends BeanBase implements Cloneable{
    // 这里是app_id
    @SerializedName(value = "appid")
    public String projectId;
    @SerializedName(value = "id")
    public String itemId = "";
    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "description")
    public String description;
    @SerializedName(value = "data")
    public String data;
    @SerializedName(value = "others")
    public String others;

    @SerializedName(value = "dbtype")
    public String dbType;
    @SerializedName(value = "dbpath")
    public String dbPath;
    /**
     * These settings are unpacked from others by parseOthers after a load and packed back into
     * others by toConfigString before each save.
     */
    public String kind;

    public int level;
    public String tagName;
    public String tagValue;
    public int count;
    // 数据库浏览中的打印位置
    public int printIndex;

    public static void reset(){

    }



    /**
     * With no item id selected, a fresh item is returned that is not registered anywhere.
     * Otherwise the cached item is returned at once and may still be empty. The isLoading check
     * stops repeated calls from starting a second request, and listeners learn of the finished
     * load from the posted event.
     */
    public static ChainItem getOrLoad() {
        if (TextUtils.isEmpty(ProjectSession.projectItemId)) {
            return new ChainItem();
        }

        ChainItem array = ChainManager.itemsById.get(ProjectSession.projectItemId);
        if (array==null){
            array = new ChainItem();
            array.itemId = ProjectSession.projectItemId;
            // The placeholder goes into both the list and the map so later calls find it instead
            // of creating another.
            ChainManager.items.add(array);
            ChainManager.itemsById.put(array.itemId, array);
        }
        if (!array.isLoaded ) {
            if (!array.isLoading ) {
                array.loadDetail();
            }
        }
        return array;
    }

    /**
     * Null or empty ids are ignored, so the previous selection is kept.
     */
    public static void setCurrentChainId(String chainId) {
        if (!TextUtils.isEmpty(chainId) ) {
            ProjectSession.projectItemId = chainId;
        }
    }

    /**
     * Copies the server fields and the parsed settings, but not kind, isNew, isLoaded or
     * updateTime; after a load, kind comes from parseOthers instead.
     */
    public void copyFrom(ChainItem one) {
        this.projectId = one.projectId;
        this.itemId = one.itemId;
        this.name = one.name;
        this.data = one.data;

        this.dbType = one.dbType;;
        this.dbPath = one.dbPath;
        this.level = one.level;
        this.tagName = one.tagName;
        this.tagValue = one.tagValue;
        this.count = one.count;
        this.printIndex = one.printIndex;
        this.others = one.others;

        this.description = one.description;
        this.createTime = one.createTime;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // kind;level;tagName:tagValue;count;dbPath;dbType;printIndex;
    public String toConfigString(){
        StringBuilder buffer = new StringBuilder();
        buffer.append(kind == null ? "" : kind).append(";");

        buffer.append(level).append(";");

        buffer.append(tagName == null ? "" : tagName).append(":").append(tagValue == null ? "" : tagValue).append(";");

        buffer.append(count).append(";");

        buffer.append(dbPath == null ? "" : dbPath).append(";");

        buffer.append(dbType == null ? "" : dbType).append(";");

        buffer.append(printIndex).append(";");

        return buffer.toString();
    }

    /**
     * Reverses toConfigString; fewer than three fields leaves everything unchanged. Count, the
     * database pair and printIndex are read only when their positions exist. Splitting
     * "a;2;:;5;;;0;" gives seven fields, so all of them are set, with dbPath and dbType empty.
     */
    public void parseOthers(){
        if (TextUtils.isEmpty(others)){
            return;
        }

        String array[] = others.split(";");
        if (array.length<3){
            return;
        }
        this.kind = array[0];
        this.level = StringUtils.parseIntSafe(array[1]);

        if (!TextUtils.isEmpty(array[2])) {
            // The -1 limit keeps an empty value after the colon, so ":" gives two empty strings
            // and "t:" sets tagValue to empty.
            String tagpair[] = array[2].split(":", -1);
            this.tagName = tagpair[0];
            if (tagpair.length>1){
                this.tagValue = tagpair[1];
            }
        }
        if (array.length > 3){
            // Integer.parseInt throws NumberFormatException when the fourth field is not an
            // integer, for example when it is an empty string.
            this.count = Integer.parseInt( array[3]);
        }
        // dbPath and dbType are set together, and only when a sixth field exists.
        if (array.length > 5){
            this.dbPath = array[4];
            this.dbType = array[5];

        }
        if (array.length > 6){
            this.printIndex = StringUtils.parseIntSafe(array[6]);
        }
    }
    public void checkDbFile(String file) {
        new File(file).exists();
    }

    /**
     * Marks the item as loading before the request so getOrLoad does not start another one, then
     * asks for the item by id for the current user.
     */
    public void loadDetail() {
        this.isLoading = true;

        String url = AppConfig.serverUrl + "/appchain/item/detail";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("id", this.itemId);

        new HttpUtil().request(url, "GET", params, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String returnData) {
                Logger.logPlain("LOAD:" + returnData);

                Gson gson = new Gson();
                ChainItem array = gson.fromJson(returnData,
                        new TypeToken<ChainItem>() {
                        }.getType());
                // On a parsed reply the fields are copied and the settings unpacked. A missing
                // projectId falls back to the current project, and the id is broadcast so views
                // can refresh.
                if (array!=null){
                    Logger.logPlain("SUCCESS:"+itemId);
                    copyFrom(array);

                    parseOthers();

                    // 标记加载
                    isLoaded = true;
                    if (TextUtils.isEmpty( projectId) ){
                        projectId = ProjectSession.projectId;
                    }

                    EventBus eventBus = EventBus.getDefault();
                    NamedPairChain eventMsg = new NamedPairChain();
                    eventMsg.withText(itemId);
                    eventBus.post(eventMsg);

                }
                // Both flags are reset on every success, so a reply that parses to null leaves
                // isLoaded false and a later getOrLoad requests the item again.
                isLoading = false;
                isLoaded = array != null;


            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.logPlain("FAIL:" + errorNo);
                // Only isLoading is cleared, so an item that was never loaded is requested again
                // by the next getOrLoad.
                isLoading = false;
            }
        });


    }

    /**
     * Packs the settings into others first so the request carries the current values. On an
     * accepted reply for a new item, the server's id replaces itemId, the item is added to
     * ChainManager and its id is broadcast. Every accepted reply also posts the list change event.
     */
    public void save() {
        this.others = toConfigString();
        Map<String, Object> params = new HashMap<>();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("projectID", this.projectId);
        params.put("id", this.itemId);
        params.put("name", this.name);
        params.put("description", this.description);
        params.put("data", this.data);
        params.put("others", this.others);
        params.put("resources", "1");
        params.put("isNew", String.valueOf(this.isNew));

        String url = AppConfig.serverUrl + "/appchain/item/save";
        new HttpUtil().request(url, "GET", params, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String returnData) {
                if (chkResponse(returnData)) {
                    if (isNew) {
                        JsonWrapper parser = new JsonWrapper(returnData);
                        itemId  = parser.getString("id");
                        isNew = false;
                        ChainManager.addItem(ChainItem.this);
                        EventBus eventBus = EventBus.getDefault();
                        NamedPairChain eventMsg = new NamedPairChain();
                        eventMsg.withText(itemId);
                        eventBus.post(eventMsg);
                    }
                    ChainManager.postChangeEvent();
                }
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.logPlain("FAIL:" + errorNo + ":" + strMsg);
            }
        });
    }

    /**
     * Sends the same request as save, but through ApiClient with the caller's context, and the
     * reply is returned directly, so the calling thread waits for it. Unlike save, it posts no
     * events.
     */
    public void saveLocal(Context context) {
        this.others = toConfigString();
        RequestParams params = new RequestParams();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("projectID", this.projectId);
        params.put("id", this.itemId);
        params.put("name", this.name);
        params.put("description", this.description);
        params.put("data", this.data);
        params.put("others", this.others);
        params.put("resources", "1");
        params.put("isNew", String.valueOf(this.isNew));

        Object log = HttpUtil.LOG;
        String returnData = new ApiClient().post(context, AppConfig.serverUrl + "/appchain/item/save", params);
        if (chkResponse(returnData)) {
            if (isNew) {
                JsonWrapper parser = new JsonWrapper(returnData);
                itemId = parser.getString("id");
                isNew = false;
                ChainManager.addItem(ChainItem.this);
            }
        }
    }

    @Override
    public String toString() {
        return name + "(" + itemId + ")" + description;
    }

}
