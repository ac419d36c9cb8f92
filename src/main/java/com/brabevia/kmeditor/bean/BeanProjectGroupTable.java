/*
 * Static, process-wide cache of project groups split by tab into PersonList (0), SharedList (1)
 * and CommonList (2), plus ITEM_MAP by group id. setCurrent picks a tab and fills an empty list:
 * personal groups from the local table and then the server, the others from the server only. The
 * UI Handler kept from the last setCurrent gets message 0 whenever a list changes; addItem and
 * delItem act on the tab in currPage.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanProjectGroupTable {
    /**
     * Null until setCurrent is called; while null, loads and refreshes happen without notifying
     * anyone.
     */
    static Handler m_handler;

    /**
     * 项目组分成三个大组 :个人组，共享组，标配组
     */

    public static final List<BeanProjectGroup> CommonList = new ArrayList<>();
    public static final List<BeanProjectGroup> SharedList = new ArrayList<>();
    public static final List<BeanProjectGroup> PersonList = new ArrayList<>();
    public static int currPage = 0;
    public static List<BeanProjectGroup> currGroupList = PersonList;

    /**
     * A map of items, by ID.
     */

    public static final Map<String, BeanProjectGroup> ITEM_MAP = new HashMap<>();

    public static boolean bInited = false;

    /**
     * An empty list starts a load and returns, leaving message 0 to the load; a filled list gets
     * it at once. An index outside 0 to 2 keeps the previous list but still sends the message.
     */
    public static void setCurrent(int tabIndex, Handler handler) {
        m_handler = handler;
        currPage = tabIndex;
        switch (currPage) {
            case 0:
                currGroupList = PersonList;
                if(PersonList.size()==0) {
                    loadFromLocal();
                    loadFromCloud("person");
                    return;
                }
                break;

            case 1:
                currGroupList = SharedList;
                if(SharedList.size()==0) {
                    loadFromCloud("shared");
                    return;
                }
                break;

            case 2:
                currGroupList = CommonList;
                if(CommonList.size()==0) {
                    loadFromCloud("common");
                    return;
                }
                break;
        }
        if(m_handler!=null)
            m_handler.sendEmptyMessage(0);
    }
    /**
     * The list is chosen by currPage, not by the group; ITEM_MAP replaces any entry with the same
     * id, and a currPage outside 0 to 2 updates only the map.
     */
    public static void addItem(BeanProjectGroup item) {
        switch (currPage) {
            case 0:
                PersonList.add(item);
                break;
            case 1:
                SharedList.add(item);
                break;
            case 2:
                CommonList.add(item);
                break;
        }
        ITEM_MAP.put(item.groupid, item);

    }
    /**
     * Deleting is allowed only on the personal tab; the group leaves ITEM_MAP and PersonList
     * first, then the server delete is sent.
     */
    public static void delItem(BeanProjectGroup item) {
        if(currPage!=0){
            return;
        }
        ITEM_MAP.remove(item.groupid);
        int index = PersonList.indexOf(item);
        if (index>=0)
            PersonList.remove(index);
        item.removeFromCloud();
    }

    public static void delItem(int index) {
        if(currPage!=0){
            return;
        }
        if (index >= 0 && index<PersonList.size()) {
            BeanProjectGroup item = PersonList.get(index);
            ITEM_MAP.remove(item.groupid);
            PersonList.remove(index);
            item.removeFromCloud();
        }
    }

    private static void loadFromCloud(String typeName) {
        Map<String, Object> args = new HashMap<>();
        args.put("userId", AppKMEditor.getInstance().getUserId_2());
        args.put("type",typeName);
        KMHttpUtil httpUtil = new KMHttpUtil();
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/appchain/projectgroup/list");
        // The target list is fixed before the request so the reply lands in the list asked for
        // even if the tab changes meanwhile; any other type name falls back to PersonList.
        final List<BeanProjectGroup> target = "shared".equals(typeName) ? SharedList
                : "common".equals(typeName) ? CommonList : PersonList;
        httpUtil.asyncRequest(url, "GET", args, new KMHttpUtil.RequestListener(){
            @Override
            public void onSuccess(String result) {
                Cjson cjson = new Cjson(result);
                String code = cjson.getStr("code");
                if("10000".equals(code))
                    loadFromJson(cjson.getStr("data"), target);
                else
                    Clog.v(cjson.getStr("msg"));
            }

            @Override
            public void onFailed(int result, String msg) {
                Clog.v("网络失败=" + result);
            }

            @Override
            public void onProgress(long bytesWrite, long totalSize) {
                Clog.v("网络访问中=" + bytesWrite + "/" + totalSize);
            }
        });
    }

    public static void refreshListView() {
        if(m_handler!=null)
            m_handler.sendEmptyMessage(0);
    }

    /**
     * Only PersonList is emptied; ITEM_MAP keeps its entries, and setCurrent(0) switches to the
     * personal tab and refills it because the list is now empty.
     */
    public static void reload(){
        PersonList.clear();
        setCurrent(0,m_handler);
    }

    /**
     * Builds a sample project from a position: 2 gives id "2", name 项目 2, itemnum 2 and two extra
     * detail lines.
     */
    private static BeanProject createBeanProject(int position) {
        return new BeanProject(String.valueOf(position), "项目 " + position, makeDetails(position), 2);
    }

    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("项目: ");
        builder.append(position);
        builder.append("的详细情况");
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * Reads every row of tblprojectgroup into PersonList and ITEM_MAP. With no database it returns
     * without a refresh; on SQLiteException the rows read so far are kept, and the cursor is
     * closed either way.
     */
    private static void loadFromLocal() {
        SQLiteDatabase dbRead = KMSQLite.getInstance().getReadableDB();
        if( dbRead == null)
            return;
        Cursor cursor = null;
        try {
            for (cursor = dbRead.rawQuery("select * from "+ BeanProjectGroup.TBLNAME,null);  cursor.moveToNext();  ) {
                BeanProjectGroup group = new BeanProjectGroup();
                group.setData(cursor);
                PersonList.add(group);
                ITEM_MAP.put(group.groupid, group);
            }
        }catch (SQLiteException e){
            Clog.v("列标签："+e.getMessage());
        }finally {
            if (cursor != null)
                cursor.close();
        }
        refreshListView();
    }

    private static void loadFromJson(String jsonBody, List<BeanProjectGroup> target) {
        Gson gson = new Gson();
        List<BeanProjectGroup> groups = gson.fromJson(jsonBody,new TypeToken<ArrayList<BeanProjectGroup>>(){}.getType());
        if(groups!=null){
            target.addAll(groups);
            for(BeanProjectGroup group : groups) {
                ITEM_MAP.put(group.groupid, group);
                // Each group fetches its detail asynchronously; message 0 below goes out before
                // those replies arrive, so the list first shows the fields from the list response.
                group.loadFromCloud();
            }
        }
        if(m_handler!=null)
            m_handler.sendEmptyMessage(0);
    }

    public static BeanProjectGroup getProjectGroupInfo(String theGroupId) {
        BeanProjectGroup group = ITEM_MAP.get(theGroupId);
        // An unknown id gets a fresh placeholder named 未定义 that is not stored in ITEM_MAP, so each
        // such call builds a new object.
        if(group==null) {
            group = new BeanProjectGroup();
            group.groupid = theGroupId;
            group.name = "未定义";
        }
        return group;
    }

    public static void removePerson(String groupid) {

    }

    /**
     * Deletes every local row, empties PersonList and fetches personal groups from the server
     * again; ITEM_MAP is left as it is. The refresh at the end runs even after an SQLiteException,
     * which leaves PersonList untouched.
     */
    public static void clearPersons() {
        SQLiteDatabase dbRead = KMSQLite.getInstance().getReadableDB();
        if( dbRead == null)
            return;
        try {
            String sql = "delete from "+ BeanProjectGroup.TBLNAME;
            dbRead.execSQL(sql);
            PersonList.clear();
            loadFromCloud("person");
        }catch (SQLiteException e){
            Clog.v("列标签："+e.getMessage());
        }
        refreshListView();
    }
}
