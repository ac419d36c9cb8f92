/*
 * Holds the resource items of the one project currently open: a static list in display order and a
 * static map keyed by itemid for lookup. Both are filled from a server list request and from a
 * scan of the project's local folder. setCurrent stores the screen's Handler and reloads only when
 * the project id changes. List and detail replies arrive later, add items, and send message 0 or 1
 * to that Handler. latestOnly numbers each list request so that a reply to a superseded request is
 * ignored, and BeanProjectTable reuses it.
 */
package com.brabevia.kmeditor.bean;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BeanProjectItemTable {
    /**
     * ITEMS and ITEM_MAP are kept in step by addItem and the delItem methods; code that changes
     * one directly must change the other, or lookups by id and positions in the list disagree.
     */
    public static final List<BeanProjectItem> ITEMS = new ArrayList<>(); //current

    public static final Map<String, BeanProjectItem> ITEM_MAP = new HashMap<>();

    /**
     * Id of the project whose items are loaded; null until the first setCurrent.
     */
    public static String m_projectid;
    /**
     * Handler used by the refresh methods; while it is null no messages are sent.
     */
    static Handler m_handler;
    private static final AtomicInteger m_loadSeq = new AtomicInteger();
    /**
     * Returns true when projectId is already current and nothing is reloaded, and false after
     * starting a reload; the handler is replaced either way. Example: with p1 current, a call with
     * p2 reloads and returns false, and a second call with p2 returns true.
     */
    public static boolean setCurrent(String projectId,Handler handler){
        m_handler = handler;
        if(TextUtils.isEmpty(m_projectid) || !m_projectid.equals(projectId)){
            m_projectid = projectId;
            reload();
            return false;
        }
        return true;
    }
    public static void clear(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static void reload(){
        // Both collections are emptied first so the new project's items do not mix with the old.
        // loadFromCloud only starts a request, so LoadFromLocal runs without waiting for its
        // reply.
        clear();
        createTestItem(m_projectid);
        loadFromCloud();
        LoadFromLocal();
    }

    /**
     * A second item with the same itemid is appended to ITEMS again, while the map keeps only the
     * newest.
     */
    public static void addItem(BeanProjectItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.itemid, item);
    }

    public static void delItem(String itemID) {
        BeanProjectItem pi = ITEM_MAP.get(itemID);
        if(pi != null)
            delItem(pi);
    }

    /**
     * An item that is not held leaves both collections unchanged, but message 0 still goes out.
     */
    public static void delItem(BeanProjectItem item) {
        ITEM_MAP.remove(item.itemid);
        int pos = ITEMS.indexOf(item);
        if(pos >= 0)
            ITEMS.remove(pos);
        refreshListView();
    }

    public static void delItem(int position) {
        // Positions out of range, including every position on an empty list, do nothing and send
        // no message.
        if(position>=0 && position < ITEMS.size()){
            BeanProjectItem item = ITEMS.get(position);
            String itemid = item.itemid;
            ITEM_MAP.remove(itemid);
            ITEMS.remove(position);
            refreshListView();
        }
    }

    private static void createTestItem(String projectId) {
    }

    /**
     * Never returns null: an unknown id yields a placeholder marked isNew with a name built from
     * the id. The placeholder is not added to the table; saving it through saveToCloud adds it
     * once the server replies.
     */
    public static BeanProjectItem getItem(String itemid) {
        BeanProjectItem item = ITEM_MAP.get(itemid);
        if(item == null){
            item = new BeanProjectItem();
            item.isNew = true;
            item.itemid = itemid;
            item.name = "未定义的"+itemid;
        }
        return item;
    }

    private static String getHome(){
        // Example: a home path of /h, user u1 and project p1 give /h/projectu1/p1, with the user
        // id joined to project without a separator.
        return KMConfig.getHomePath()+"/project"+ AppKMEditor.getInstance().getUserId_2()+"/"+m_projectid;

    }

    //扫描本地目录
    private static void LoadFromLocal() {
        String path = getHome();
        File dir = new File(path);
        // listFiles returns null when the folder does not exist, so no local items are added.
        File[] files = dir.listFiles();// 读取
        if(files != null && files.length>0){
            for (File file : files) { // 遍历
                String xmlpath = file.getAbsolutePath();
                String filename =  file.toString();
                String filepre = KMFile.getFileName(filename);
                // Only entries whose name ends with .xml are read; all others are ignored.
                if( filepre != null && filepre.endsWith(".xml")) {
                    BeanProjectItem item = new BeanProjectItem();
                    item.loadFromFile(xmlpath);
                    if(!TextUtils.isEmpty(item.itemid)){
                        ITEMS.add(item);
                        ITEM_MAP.put(item.itemid, item);
                    }
                }
            }
        }
    }

    private static void loadFromCloud() {
        // Unlike the other requests, this URL is built from KMConfig.HttpServer rather than
        // through KMConfig.serverUrl.
        String url= KMConfig.HttpServer+"/appchain/projectitem/list";
        Map<String,Object> params = new HashMap<>();
        params.put("userId", AppKMEditor.getInstance().getUserId_2());
        params.put("id", m_projectid);
        // The request is numbered when it starts, so a reload begun before this reply arrives
        // causes the reply to be ignored.
        new KMHttpUtil().asyncRequest(url, "GET", params, latestOnly(m_loadSeq, mylistenerLoad));
    }

    /**
     * Numbers a new request from loads and hands its reply on to listener only while that number
     * is still the latest, so a late reply for an earlier request is dropped.
     */
    static KMHttpUtil.RequestListener latestOnly(final AtomicInteger loads, final KMHttpUtil.RequestListener listener) {
        // Example: two reloads take the numbers 1 and 2; if reply 1 arrives after request 2 has
        // started, loads holds 2 and reply 1 is dropped. Failures and progress are passed on
        // whatever their number.
        final int seq = loads.incrementAndGet();
        return new KMHttpUtil.RequestListener(){
            @Override
            public void onSuccess(String responseJson) {
                if(seq == loads.get())
                    listener.onSuccess(responseJson);
            }

            @Override
            public void onFailed(int httpStatus, String errDesc) {
                listener.onFailed(httpStatus, errDesc);
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                listener.onProgress(currentSize, totalSize);
            }
        };
    }

    /**
     * One shared listener serves every item list request; latestOnly wraps it anew for each
     * request.
     */
    static KMHttpUtil.RequestListener mylistenerLoad = new KMHttpUtil.RequestListener(){

        @Override
        public void onSuccess(String responseJson) {
            loadFromJson(responseJson);
        }

        @Override
        public void onFailed(int httpStatus, String errDesc) {
            Clog.v("网络失败="+httpStatus);
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            Clog.v("网络访问中="+currentSize+"/"+totalSize);
        }
    };

    // 解析资源列表的JSON数组，逐项再从云端加载详情
    private static void loadFromJson(String json) {
        // Expects a JSON array of items. Each parsed item starts its own detail request with no
        // handler, so detail replies fill the items in place without sending messages.
        Clog.v("装入工程的所有资源列表:"+json);
        try{
            Gson gson = new Gson();
            List<BeanProjectItem> list = gson.fromJson(json, new TypeToken<ArrayList<BeanProjectItem>>() {
            }.getType());
            if(list != null){
                // Parsed items are appended to whatever ITEMS already holds, including local items
                // from LoadFromLocal.
                ITEMS.addAll(list);
                for (BeanProjectItem item : list) {
                    ITEM_MAP.put(item.itemid, item);
                    item.loadFromCloud(null);
                }
            }
        }catch (Exception err){
            // A parse error is only logged; message 1 is still sent below, so the screen refreshes
            // with whatever was loaded.
            Clog.v("解析资源列表失败="+err);
        }
        refreshCompleteListView();
    }

    /**
     * Both refresh methods post an empty message to the handler saved by setCurrent: what 0 from
     * deletions, and what 1 after list parsing and accepted saves.
     */
    public static void refreshListView(){
        if(m_handler!=null)
            m_handler.sendEmptyMessage(0);
    }
    public static void refreshCompleteListView(){
        if(m_handler!=null)
            m_handler.sendEmptyMessage(1);
    }
}
