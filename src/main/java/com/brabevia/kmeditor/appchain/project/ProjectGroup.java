/*
 * A group (chain) bean mapped to JSON through SerializedName and to the tblprojectgroup table
 * through XmlField, with static helpers that resolve the current group from ProjectSession.groupId
 * and ProjectGroupCache. Instance methods send asynchronous GET requests: loadDetail fills this
 * object from the detail response and posts a PairChain event, while delete and save send the
 * group's fields. A successful save of a new group adopts the server id, makes it current, adds it
 * to the cache and reloads the cache. setCurrentId restores the stored id once from preferences
 * before applying its argument.
 */
package com.brabevia.kmeditor.appchain.project;

import com.brabevia.kmlib.kmapi.KMConfig;
import org.greenrobot.eventbus.EventBus;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.appchain.chain.PairChain;
import com.brabevia.kmeditor.bean.BeanBase;

import app.net.http.HttpUtil;
import app.net.http.HttpUtil.DownloadCallback;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.util.MessageLog;
import app.util.PrefsHelper;
import app.zennovan.XmlField;

import java.util.HashMap;
import java.util.Map;

public class ProjectGroup extends BeanBase {
    private static boolean initialized = false;

    /**
     * Gson also builds groups through this constructor, so JSON-parsed groups start with this
     * table name and placeholder id and name, overwritten only by keys present in the JSON.
     */
    public ProjectGroup() {
        super();
        tblName = "tblprojectgroup";
        this.groupId = "999999";
        this.groupName = "未定义";
    }

    /**
     * Used by getCurrent for an id not in ProjectGroupCache; the placeholder name differs from the
     * no-arg one and stays until loadDetail's response is copied in.
     */
    public ProjectGroup(String id) {
        super();
        tblName = "tblprojectgroup";
        this.groupId = id;
        this.groupName = "未进表";
    }

    // 分组信息
    @SerializedName("id")
    @XmlField(name = "groupid")
    public String groupId;

    @SerializedName("name")
    @XmlField(name = "groupname")
    public String groupName;

    @SerializedName("description")
    @XmlField(name = "groupdesp")
    public String groupDescription;

    /**
     * Carries no annotations, so Gson maps it by its field name and it has no table column;
     * ProjectGroupCache sorts groups into lists by its values 1, 2 and 3, and loadFromDb sets it
     * to 1.
     */
    public Integer groupType;

    @SerializedName("resources")
    @XmlField(name = "groupnum", type = "Integer")
    public int resourceCount;

    @SerializedName("others")
    @XmlField(name = "misc")
    public String otherInfo;

    @SerializedName("img")
    @XmlField(name = "icon")
    public String imageUrl;

    /**
     * Copies the displayed fields but not groupId or groupType, so the id this object was
     * requested with and its list placement stay, then marks the group loaded.
     */
    private void copyFrom(ProjectGroup g) {
        this.groupName = g.groupName;
        this.groupDescription = g.groupDescription;
        this.resourceCount = g.resourceCount;
        this.otherInfo = g.otherInfo;
        this.imageUrl = g.imageUrl;
        this.createTime = g.createTime;
        this.updateTime = g.updateTime;

        this.isLoaded = true;
    }

    /**
     * Returns null for malformed JSON as well as for empty input, which Gson maps to null;
     * loadDetail treats null as nothing to copy.
     */
    public static ProjectGroup fromJson(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<ProjectGroup>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    public static ProjectGroup getCurrent() {
        ProjectGroup group = null;

        String groupId = ProjectSession.groupId;

        // With no selected id, returns a new default group without loading anything or touching
        // the cache.
        if (TextUtils.isEmpty(groupId)) {
            group = new ProjectGroup();
            return group;
        }

        group = ProjectGroupCache.groupsById.get(groupId);
        // A group created here is not added to groupsById, so until the cache holds this id every
        // call makes a new unloaded group and repeats both requests below.
        if (group == null) {
            group = new ProjectGroup(groupId);
        }

        // Starts an asynchronous detail request and an app list reload and returns at once; the
        // returned object shows placeholder values until loadDetail's callback fills it.
        if (!group.isLoaded) {
            group.loadDetail();
            AppCache.reload();
        }

        return group;
    }

    public static void setCurrentId(String groupId) {
        // The first call, whatever its argument, copies the stored PROJECTGROUPID preference into
        // the session; after that a non-empty argument replaces it. Example: a first call with ""
        // restores the saved id, and a later call with "42" sets "42". Nothing is written back to
        // preferences here.
        if (!initialized) {
            initialized = true;
            PrefsHelper pref = PrefsHelper.getInstance();
            ProjectSession.groupId = pref.getString("PROJECTGROUPID", "");
        }

        if (!TextUtils.isEmpty(groupId)) {
            ProjectSession.groupId = groupId;
        }
    }

    /**
     * Sends id, groupType and user id. On a parsable response it fills this object via copyFrom
     * and posts a PairChain after start(); a failed request or unparsable body leaves the object
     * unloaded and posts nothing.
     */
    public void loadDetail() {
        // 参数
        String serviceUrl = AppConfig.serverUrl + "/appchain/chain/detail";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("id", this.groupId);
        paramMap.put("type", this.groupType);

        paramMap.put("userId", KMApplication.getInstance().getUserId_2());

        HttpUtil httpUtil = new HttpUtil();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onError(int error, String message) {
                MessageLog.logPlain("FAIL:" + error);
            }

            @Override
            public void onSuccess(String data) {
                MessageLog.logPlain("LOAD:" + data);

                ProjectGroup group = ProjectGroup.fromJson(data);
                if (group != null) {
                    ProjectGroup.this.copyFrom(group);
                    isLoaded = true;

                    EventBus eventBus = EventBus.getDefault();
                    PairChain uiChain = new PairChain();
                    uiChain.start();
                    eventBus.post(uiChain);
                }
            }

            @Override
            public void onProgress(long total, long current) {
            }
        };
        httpUtil.request(serviceUrl, "GET", paramMap, callback);
    }

    /**
     * Asks the server to delete this group as a personal chain and only logs the outcome; the
     * ProjectGroupCache callers drop the group from memory before calling this.
     */
    public void delete() {

        String serviceUrl = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/chain/delete");

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("type", "person");

        paramMap.put("userId", KMApplication.getInstance().getUserId_2());
        paramMap.put("chainId", this.groupId);

        HttpUtil httpUtil = new HttpUtil();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onError(int error, String message) {
                MessageLog.logPlain("FAIL:" + error);
            }

            @Override
            public void onSuccess(String data) {
                if (chkResponse(data)) MessageLog.logPlain("DeleteSuccess");
            }

            @Override
            public void onProgress(long total, long current) {
            }
        };
        httpUtil.request(serviceUrl, "GET", paramMap, callback);
    }

    /**
     * Sends the editable fields; resources is sent as 1 whatever resourceCount holds, and
     * otherInfo goes under the key Others.
     */
    public void save() {
        String serviceUrl = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/chain/save");

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("type", "person");
        paramMap.put("isNew", String.valueOf(this.isNew));

        paramMap.put("userId", KMApplication.getInstance().getUserId_2());
        paramMap.put("chainId", this.groupId);
        paramMap.put("name", this.groupName);
        paramMap.put("description", this.groupDescription);
        paramMap.put("resources", 1);
        paramMap.put("Others", this.otherInfo);

        HttpUtil httpUtil = new HttpUtil();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onError(int error, String message) {
                MessageLog.logPlain("FAIL:" + error);
            }

            @Override
            public void onSuccess(String data) {
                if (chkResponse(data)) {

                    // For a new group the server's id is read from the response's id field, made
                    // the session's current group and added to the current tab's list, before the
                    // cache reload below rebuilds the lists.
                    if (ProjectGroup.this.isNew) {
                        ProjectGroup.this.isNew = false;
                        JsonWrapper jsonWrapper = new JsonWrapper(data);
                        ProjectGroup.this.groupId = jsonWrapper.getString("id");
                        ProjectSession.groupId = ProjectGroup.this.groupId;
                        ProjectGroupCache.addGroup(ProjectGroup.this);
                    }

                    // reload clears the three lists but not groupsById, then refills them from the
                    // table and the server.
                    ProjectGroupCache.reload();

                    EventBus eventBus = EventBus.getDefault();
                    PairChain uiChain = new PairChain();
                    uiChain.start();
                    eventBus.post(uiChain);
                }
            }

            @Override
            public void onProgress(long total, long current) {
            }
        };
        httpUtil.request(serviceUrl, "GET", paramMap, callback);
    }
}
