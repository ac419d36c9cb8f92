/*
 * Holds groups split into personal, team and public lists plus an id map, filled from the local
 * tblprojectgroup table and from a server list request. reload clears the three lists, loads table
 * rows as personal groups, then fetches; two flags drop overlapping list requests and record that
 * a response arrived, so setTab reloads only until the first response. Changes are announced by
 * posting a PairChain after finish() on the default EventBus.
 */
package com.brabevia.kmeditor.appchain.project;

import org.greenrobot.eventbus.EventBus;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.appchain.chain.PairChain;

import app.database.DatabaseManager;
import app.net.http.HttpUtil;
import app.net.http.HttpUtil.DownloadCallback;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.util.MessageLog;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectGroupCache {

    public static final List<ProjectGroup> personalGroups = new ArrayList<ProjectGroup>();
    public static final List<ProjectGroup> teamGroups = new ArrayList<ProjectGroup>();
    public static final List<ProjectGroup> publicGroups = new ArrayList<ProjectGroup>();
    public static final Map<String, ProjectGroup> groupsById = new HashMap<String, ProjectGroup>();
    /**
     * Selects the list addGroup appends to: 0 personal, 1 team, 2 public; any other value adds the
     * group to the id map only.
     */
    public static int currentTab = 0;
    /**
     * Set while a list request is outstanding so fetchList drops overlapping calls; both callback
     * outcomes clear it.
     */
    private static boolean listRequesting = false;
    /**
     * Set only after a server response, even one with an error code; a network failure leaves it
     * false so the next tab switch retries.
     */
    private static boolean listLoaded = false;

    static DownloadCallback listCallback = new DownloadCallback() {

        @Override
        public void onError(int error, String message) {
            MessageLog.logPlain("网络失败=" + error);
            listRequesting = false;
        }

        @Override
        public void onProgress(long total, long current) {
            MessageLog.logPlain("网络访问中=" + total + "/" + current);
        }

        @Override
        public void onSuccess(String data) {
            JsonWrapper jsonWrapper = new JsonWrapper(data);
            // The payload is nested: code must be the string 10000 and the group array is read
            // from data; any other code shows msg as a toast and parses nothing.
            if ("10000".equals(jsonWrapper.getString("code"))) {
                ProjectGroupCache.onListReceived(jsonWrapper.getString("data"));
            } else {
                ToastUtil.showText(jsonWrapper.getString("msg"));
            }
            listRequesting = false;
            listLoaded = true;
        }
    };

    static void onListReceived(String data) {
        parseList(data);
    }

    /**
     * Example: with currentTab 1 the group goes to teamGroups; in every case it is keyed by
     * groupId, replacing any group with the same id.
     */
    public static void addGroup(ProjectGroup g) {
        List<ProjectGroup> list = null;

        switch (currentTab) {
            case 0:
                list = personalGroups;
                break;
            case 1:
                list = teamGroups;
                break;
            case 2:
                list = publicGroups;
                break;
        }

        if (list != null) {
            list.add(g);
        }
        groupsById.put(g.groupId, g);
    }

    /**
     * Returns before doing anything when no database is open. A failed SQL delete is ignored and
     * the remote deletes still run, but only for personal groups; teamGroups and publicGroups keep
     * their objects though the map is emptied.
     */
    public static void clearAll() {
        SQLiteDatabase mDb = DatabaseManager.getDatabase();
        if (mDb == null) return;

        try {
            String sql = "delete from tblprojectgroup";
            mDb.execSQL(sql);
        } catch (SQLiteException ex) {
        }

        // 删除远程数据
        for (ProjectGroup group : personalGroups) {
            group.delete();
        }

        personalGroups.clear();
        groupsById.clear();

        notifyChanged();
    }

    /**
     * Null is ignored, team and public lists are left untouched, and unlike removeGroupById no
     * change event is posted.
     */
    public static void removeGroup(ProjectGroup group) {
        if (group == null) return;

        groupsById.remove(group.groupId);
        int index = personalGroups.indexOf(group);
        if (index >= 0) {
            personalGroups.remove(index);
        }

        // 删除远程数据
        group.delete();
    }

    /**
     * Never returns null: a miss gives an uncached placeholder carrying the requested id.
     */
    public static ProjectGroup getGroup(String groupId) {
        ProjectGroup group = groupsById.get(groupId);
        if (group == null) {
            group = new ProjectGroup();
            group.groupId = groupId;
            group.groupName = "未定义";
        }
        return group;
    }

    private static void fetchList() {
        if (listRequesting) return;
        listRequesting = true;

        String serviceUrl = AppConfig.serverUrl + "/appchain/chain/list";
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userId", KMApplication.getInstance().getUserId_2());
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.request(serviceUrl, "GET", paramMap, listCallback);
    }

    /**
     * Sorts by groupType: 1 personal, 2 team, 3 public, other values only into the map. The group
     * matching the session id also gets its detail loaded. No event is posted when Gson returns
     * null for empty input.
     */
    private static void parseList(String jsonStr) {
        Gson gson = new Gson();
        List<ProjectGroup> list = gson.fromJson(jsonStr, new TypeToken<ArrayList<ProjectGroup>>() {
        }.getType());

        if (list != null) {
            for (ProjectGroup g : list) {
                groupsById.put(g.groupId, g);

                switch (g.groupType) {
                    case 1:
                        personalGroups.add(g);
                        break;
                    case 2:
                        teamGroups.add(g);
                        break;
                    case 3:
                        publicGroups.add(g);
                        break;
                }

                // 加载当前工程序详细信息
                if (g.groupId.equals(ProjectSession.groupId)) {
                    g.loadDetail();
                }
            }
            notifyChanged();
        }
    }

    /**
     * Every row becomes a personal group, whatever it was stored as; the event is posted after a
     * query failure too, but not when no database is open.
     */
    private static void loadFromDb() {
        Cursor cursor = null;
        SQLiteDatabase mDb = DatabaseManager.getDatabase();
        if (mDb == null) return;

        try {
            String sql = "select * from tblprojectgroup";
            cursor = mDb.rawQuery(sql, null);

            ProjectGroup group;
            while (cursor.moveToNext()) {
                group = new ProjectGroup();
                group.setData(cursor);
                group.groupType = 1;
                personalGroups.add(group);
                groupsById.put(group.groupId, group);
            }

        } catch (SQLiteException ex) {
            MessageLog.logPlain("列标签：" + ex.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        notifyChanged();
    }

    public static void notifyChanged() {
        EventBus eventBus = EventBus.getDefault();
        PairChain uiChain = new PairChain();
        uiChain.finish();
        eventBus.post(uiChain);
    }

    /**
     * The lists are cleared, table rows are added and announced at once, and the server list is
     * appended when it arrives. groupsById is not cleared, so entries with the same id are
     * replaced and others remain.
     */
    public static void reload() {
        personalGroups.clear();
        teamGroups.clear();
        publicGroups.clear();

        loadFromDb();

        fetchList();
    }

    /**
     * Posts a change event even when the id is not cached.
     */
    public static void removeGroupById(String groupId) {
        ProjectGroup currentGroup = groupsById.get(groupId);
        if (currentGroup != null) {
            groupsById.remove(groupId);
            personalGroups.remove(currentGroup);
            currentGroup.delete();
        }

        notifyChanged();
    }

    /**
     * Notifies first so views show the lists already loaded for the new tab, then reloads only
     * while no list response has been received.
     */
    public static void setTab(int tabIndex) {
        ProjectGroupCache.currentTab = tabIndex;

        notifyChanged();

        if (!listLoaded) ProjectGroupCache.reload();
    }
}
