/*
 * Represents one project and loads, saves and deletes it through the /appchain/app endpoints.
 * getCurrent resolves ProjectSession.projectId through AppCache. When that project is not loaded,
 * it starts the detail request and reloads ChainManager's item cache. Loads and saves post a Chain
 * event so views refresh, and deletes call AppCache.notifyChanged. Each remote action has a
 * callback form and a form that posts with a Context and reads the reply in the calling thread.
 */
package com.brabevia.kmeditor.appchain.project;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.appchain.chain.Chain;
import com.brabevia.kmeditor.bean.BeanBase;

import app.net.http.ApiClient;
import app.net.http.HttpUtil;
import app.net.http.RequestParams;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.util.Logger;
import app.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class ChainProject extends BeanBase {
    @SerializedName(value = "id")
    public String projectId;

    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "description")
    public String description;

    /**
     * chainId is sent as chainID on save; chainData and others are filled only by copyFrom.
     */
    public String chainId;
    public String chainData;
    public String others;
    public int status;

    /**
     * Default used when no project is selected; it is not added to AppCache.
     */
    public ChainProject() {
        projectId = "999999";
        name = "未定义";
    }

    public ChainProject(String _projectId) {
        this.projectId = _projectId;
        this.isLoaded = false;
    }

    /**
     * Copies the loaded fields but keeps this object's projectId and chainId. It marks the project
     * loaded, so getCurrent stops requesting it.
     */
    private void copyFrom(ChainProject system) {
        this.name = system.name;
        this.description = system.description;
        this.updateTime = (system.updateTime);
        this.createTime = system.createTime;
        this.chainData = system.chainData;
        this.others = system.others;
        this.isLoaded = true;
    }

    /**
     * A project missing from AppCache is built here without being stored in it. While isLoaded is
     * false, each call starts loadDetail and ChainManager.refresh, which clears and reloads the
     * item cache. isLoaded becomes true only when copyFrom runs on a detail reply.
     */
    public static ChainProject getCurrent() {
        if (TextUtils.isEmpty(ProjectSession.projectId)) {
            return new ChainProject();
        }

        ChainProject system = AppCache.appsById.get(ProjectSession.projectId);
        if (system == null) {
            system = new ChainProject(ProjectSession.projectId);
        }
        if (!system.isLoaded) {
            system.loadDetail();
            ChainManager.refresh();
        }
        return system;
    }

    /**
     * The first call seeds the selection from the PROJECTID preference. A non-empty argument then
     * overrides it, and an empty one keeps the stored or previous id: stored "5" with argument ""
     * leaves projectId "5".
     */
    public static void setCurrentProjectId(String parentId) {
        if (!initialized) {
            initialized = true;
            ProjectSession.projectId = PrefsHelper.getInstance().getString("PROJECTID", "");

        }

        if (!TextUtils.isEmpty(parentId) ) {
            ProjectSession.projectId = parentId;
        }
    }

    /**
     * Requests the project by id for the current user, with type person. A parsed reply is copied
     * in, and a Chain event is posted after self() is called on it. A failure is only logged, so
     * isLoaded stays as it was.
     */
    public void loadDetail() {
        String url = AppConfig.serverUrl + "/appchain/app/detail";
        Map<String, Object> params = new HashMap<>();
        params.put("type", "person");
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("id", this.projectId);

        Logger.logPlain("REQUEST=load " + this.projectId);
        new HttpUtil().request(url, "GET", params, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String returnData) {
                Logger.logPlain("LOAD:" + returnData);

                Gson gson = new Gson();
                ChainProject system = gson.fromJson(returnData,
                        new TypeToken<ChainProject>() {
                        }.getType());
                if (system != null) {
                    Logger.logPlain("SUCCESS:" + projectId);
                    copyFrom(system);

                    // 广播应用信息的改变
                    Logger.logPlain("SEND EVENT EventChangeApp ");
                    EventBus eventBus = EventBus.getDefault();
                    Chain myEvent = new Chain();
                    myEvent.self();
                    eventBus.post(myEvent);
                }
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.logPlain("FAIL:" + errorNo);
            }
        });


    }

    /**
     * Asks the server to delete by projectId. Only a reply that chkResponse accepts triggers
     * AppCache.notifyChanged, and this object is not removed from any cache here.
     */
    public void deleteRemote() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "person");
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("projectId", this.projectId);
        String url = AppConfig.serverUrl + "/appchain/app/delete";

        new HttpUtil().request(url, "GET", params, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String returnData) {
                if (chkResponse(returnData)) {

                    AppCache.notifyChanged();
                }
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.logPlain("FAIL:" + errorNo);
            }
        });


    }

    /**
     * Same request as deleteRemote, but the reply is returned by ApiClient in the calling thread,
     * which waits for it.
     */
    public void deleteLocal(Context context) {

        RequestParams params = new RequestParams();
        params.put("type", "person");
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("projectId", this.projectId);

        String url = AppConfig.serverUrl + "/appchain/app/delete";

        ApiClient api = new ApiClient();
        String returnData = api.post(context, url, params);
        if (chkResponse(returnData)) {
            AppCache.notifyChanged();
        }
    }

    /**
     * Sends the editable fields with others always empty; isNew tells the server whether this is a
     * new project.
     */
    public void saveRemote() {
        String url = AppConfig.serverUrl + "/appchain/app/save";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("chainID", this.chainId);
        params.put("projectId", this.projectId);
        params.put("name", this.name);
        params.put("description", this.description);
        params.put("resources", "1");
        params.put("others", "");
        params.put("isNew", String.valueOf(this.isNew));

        new HttpUtil().request(url, "GET", params, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String returnData) {
                if (chkResponse(returnData)) {

                    JsonWrapper parser = new JsonWrapper(returnData);
                    // For a new project, the server's projectId, createtime and updtime replace
                    // the local values, the session switches to it and it is added to AppCache. An
                    // existing project takes only updtime.
                    if (isNew) {
                        isNew = false;
                        projectId = parser.getString("projectId");
                        ProjectSession.projectId = projectId;
                        createTime = parser.getString("createtime");
                        updateTime = parser.getString("updtime");
                        AppCache.addApp(ChainProject.this);
                    } else {
                        updateTime = parser.getString("updtime");
                    }
                    // Clearing isLoaded makes the next getCurrent request the saved project again
                    // and refresh the item cache.
                    isLoaded = false;
                    // 广播应用信息的改变
                    EventBus eventBus = EventBus.getDefault();
                    Chain myEvent = new Chain();
                    myEvent.self();
                    eventBus.post(myEvent);
                }
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.logPlain("FAIL:" + errorNo);
            }
        });


    }

    /**
     * Same request as saveRemote, with the reply read in the calling thread. Unlike saveRemote, it
     * also calls AppCache.notifyChanged, does not switch ProjectSession.projectId to a new project
     * and leaves isLoaded unchanged.
     */
    public void saveLocal(Context context) {
        String url = AppConfig.serverUrl + "/appchain/app/save";
        RequestParams params = new RequestParams();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("chainID", this.chainId);
        params.put("projectId", this.projectId);
        params.put("name", this.name);
        params.put("description", this.description);
        params.put("resources", "1");
        params.put("others", "");
        params.put("isNew", String.valueOf(this.isNew));

        String returnData = new ApiClient().post(context, url, params);
        if (chkResponse(returnData)) {
            AppCache.notifyChanged();

            if (chkResponse(returnData)) {

                JsonWrapper parser = new JsonWrapper(returnData);
                if (isNew) {
                    isNew = false;
                    projectId = parser.getString("projectId");
                    createTime = parser.getString("createtime");
                    updateTime = parser.getString("updtime");
                    AppCache.addApp(ChainProject.this);
                } else {
                    updateTime = parser.getString("updtime");
                }
                // 广播应用信息的改变
                EventBus eventBus = EventBus.getDefault();
                Chain myEvent = new Chain();
                myEvent.self();
                eventBus.post(myEvent);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Set by the first setCurrentProjectId call, so the stored preference is read only once while
     * the class stays loaded.
     */
    private static boolean initialized;
}
