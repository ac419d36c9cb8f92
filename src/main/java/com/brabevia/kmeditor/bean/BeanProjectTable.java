/*
 * Holds the projects of one group in a static list and an id map. Both are filled from a server
 * list request whose reply is parsed and then starts a detail load for each project. setCurrent
 * stores the group id and Handler, empties the list and starts the request; reload repeats this
 * for the same group. Replies pass through BeanProjectItemTable.latestOnly with this class's own
 * counter, so only the reply to the most recent request is parsed.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BeanProjectTable {

    /**
     * clearSet empties only ITEMS; ITEM_MAP keeps entries from earlier groups, so getProjectInfo
     * can still find them.
     */
    public static final List<BeanProject> ITEMS = new ArrayList<>(); //current

    public static final Map<String, BeanProject> ITEM_MAP = new HashMap<>();
    static Handler m_handler;
    /**
     * Group id sent with each list request and copied into every parsed project.
     */
    private static String groupid2;
    private static final AtomicInteger m_loadSeq = new AtomicInteger();

    public static void addItem(BeanProject item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.projectid, item);
    }

    private static BeanProject createBeanProject(int position) {
        // Example: position 3 gives id 3, a name ending in 3 and details from makeDetails(3); the
        // final argument 2 is passed to the BeanProject constructor as is.
        return new BeanProject(String.valueOf(position), "项目 " + position, makeDetails(position),2);
    }

    private static void loadFromCloud() {
        String url= KMConfig.serverUrl("http://203.0.113.23:8085/appchain/project/list");
        Map<String,Object> params = new HashMap<>();
        params.put("userId", AppKMEditor.getInstance().getUserId_2());
        params.put("id", groupid2);
        new KMHttpUtil().asyncRequest(url, "GET", params,
                BeanProjectItemTable.latestOnly(m_loadSeq, mylistener));
    }

    static KMHttpUtil.RequestListener mylistener = new KMHttpUtil.RequestListener(){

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

    // 解析工程列表的JSON数组，逐项再从云端加载详情
    public static void loadFromJson(String json) {
        // Each parsed project takes the current groupid2 and is handed the stored Handler for its
        // own detail load.
        Clog.v("装载应用列表:="+json);
        try{
            Gson gson = new Gson();
            List<BeanProject> list = gson.fromJson(json, new TypeToken<ArrayList<BeanProject>>() {
            }.getType());
            if(list != null){
                ITEMS.addAll(list);
                for (BeanProject item : list) {
                    ITEM_MAP.put(item.projectid, item);
                    item.groupid = groupid2;
                    item.loadFromCloud(m_handler);
                }
            }
        }catch (Exception err){
            // A parse failure is only logged, and the list view is still refreshed.
            Clog.v("解析应用列表失败="+err);
        }
        refreshListView();
    }

    public static void refreshListView() {
        if(m_handler!=null)
            m_handler.sendEmptyMessage(0);
    }

    private static String makeDetails(int position) {
        // Example: position 2 gives the heading followed by two extra lines; a position of 0 or
        // less gives only the heading.
        StringBuilder builder = new StringBuilder();
        builder.append("项目: ").append(position).append("的详细情况");
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }
    /**
     * Unlike BeanProjectItemTable.setCurrent, this always clears and reloads, even when the group
     * id is unchanged.
     */
    public static void setCurrent(String groupid,Handler handler){
        groupid2 = groupid;
        m_handler = handler;
        clearSet();
        loadFromCloud();
    }

    public static void reload(){
        clearSet();
        loadFromCloud();
    }
    public static void clearSet(){
        ITEMS.clear();
    }

    /**
     * Never returns null: an unknown id yields a placeholder with a fixed name, which is not
     * stored in the map.
     */
    public static BeanProject getProjectInfo(String projectid) {
        BeanProject item = ITEM_MAP.get(projectid);
        if(item == null){
            item = new BeanProject();
            item.projectname = "未定义";
        }
        return item;
    }
}
