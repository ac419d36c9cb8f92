/*
 * Caches the ChainProject entries of the current group in a list and an id map, filled by an
 * asynchronous GET whose JSON array replaces the cached entries. fetchList sends the user id and
 * ProjectSession.groupId, and the shared listCallback routes the response through onListReceived
 * to parseList. parseList rebuilds both collections, stamps each project with the session group id
 * and posts a Chain event. reload, switchGroup and clearAll empty memory before fetching, so
 * readers see empty collections until the response arrives.
 */
package com.brabevia.kmeditor.appchain.project;

import com.brabevia.kmlib.kmapi.KMConfig;
import org.greenrobot.eventbus.EventBus;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.appchain.chain.Chain;

import app.database.DatabaseManager;
import app.net.http.HttpUtil;
import app.net.http.HttpUtil.DownloadCallback;
import app.util.KMApplication;
import app.util.MessageLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCache {
    /**
     * Kept in step with appsById: every add, remove, clear and rebuild in this class touches both.
     */
    public static final List<ChainProject> apps = new ArrayList<ChainProject>();
    public static final Map<String, ChainProject> appsById = new HashMap<String, ChainProject>();

    public static void clearAll() {
        SQLiteDatabase mDb = DatabaseManager.getDatabase();
        if (mDb == null) return;

        try {
            String sql = "delete from tblproject";
            mDb.execSQL(sql);

            apps.clear();
            appsById.clear();

            fetchList();
        } catch (SQLiteException ex) {
            MessageLog.logPlain("列标签：" + ex.getMessage());
        }
        // Posted even when the SQL delete failed, but not when no database is open, because that
        // case returns before anything is cleared.
        notifyChanged();
    }

    /**
     * One callback is shared by every list request; only onSuccess changes state, while errors and
     * progress are just logged.
     */
    private static DownloadCallback listCallback = new DownloadCallback() {

        @Override
        public void onError(int error, String message) {
            MessageLog.logPlain("网络失败=" + error);
        }

        @Override
        public void onProgress(long total, long current) {
            MessageLog.logPlain("网络访问中=" + total + "/" + current);
        }

        @Override
        public void onSuccess(String data) {
            AppCache.onListReceived(data);
        }
    };

    private static void clearMemory() {
        apps.clear();
        appsById.clear();
    }

    static void onListReceived(String data) {
        parseList(data);
    }

    public static void addApp(ChainProject chainProject) {
        apps.add(chainProject);
        appsById.put(chainProject.projectId, chainProject);
    }

    public static void removeApp(ChainProject chainProject) {
        appsById.remove(chainProject.projectId);
        apps.remove(chainProject);

        // The in-memory removal happens first and does not wait on deleteRemote; no change event
        // is posted here.
        chainProject.deleteRemote();
    }

    public static void switchGroup(String groupId) {
        // 重新设置工程序，刷新内容
        ProjectGroup.setCurrentId(groupId);
        clearMemory();
        fetchList();
    }

    /**
     * Never returns null: a miss yields a fresh placeholder that is not stored, so each lookup of
     * an unknown id makes a new object.
     */
    public static ChainProject getApp(String appId) {
        ChainProject app = appsById.get(appId);
        if (app == null) {
            app = new ChainProject();
            app.name = "未定义";
        }
        return app;
    }

    private static void fetchList() {
        String serviceUrl = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/app/list");
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userId", KMApplication.getInstance().getUserId_2());
        paramMap.put("id", ProjectSession.groupId);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.request(serviceUrl, "GET", paramMap, listCallback);
    }

    private static void parseList(String data) {
        MessageLog.logPlain("装载应用列表:=" + data);
        try {
            Gson gson = new Gson();
            List<ChainProject> projectList = gson.fromJson(data, new TypeToken<ArrayList<ChainProject>>() {
            }.getType());
            // Gson gives null for empty input, and malformed JSON throws into the catch; in both
            // cases the current entries stay and the event below still fires. Duplicate projectIds
            // stay twice in apps but only the last is kept in appsById.
            if (projectList != null) {
                clearMemory();
                apps.addAll(projectList);
                for (ChainProject chainProject : projectList) {
                    appsById.put(chainProject.projectId, chainProject);
                    // Uses the group id current when the response is parsed, not the one sent with
                    // the request.
                    chainProject.chainId = ProjectSession.groupId;
                }
            }
        } catch (Exception e) {
            MessageLog.logPlain(e.getMessage());
        }

        notifyChanged();
    }

    public static void notifyChanged() {
        MessageLog.logPlain("SEND EVENT EventChangeApp ");
        EventBus eventBus = EventBus.getDefault();
        Chain uiChain = new Chain();
        uiChain.self();
        eventBus.post(uiChain);
    }

    public static void reload() {
        clearMemory();
        fetchList();
    }
}
