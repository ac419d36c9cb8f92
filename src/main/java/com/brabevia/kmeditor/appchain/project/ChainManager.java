/*
 * Keeps the in-memory item cache for the current project: a list that holds arrival order and a
 * map for lookup by id. Both are static state shared by every method here and by ChainItem.
 * refresh empties both, requests the item list from the server and scans the project folder on
 * disk. The server reply is parsed into items, and a finished NamedPairChain event is posted. Code
 * that adds items outside addItem must keep the list and the map in step.
 */
package com.brabevia.kmeditor.appchain.project;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;

import app.net.http.HttpUtil;
import app.util.KMApplication;
import app.util.FileUtils2;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChainManager {

    /**
     * Adds to both collections. An id already present is replaced in the map but appears twice in
     * the list.
     */
    public static void addItem(ChainItem array) {
        items.add(array);
        itemsById.put(array.itemId, array);
    }

    public static void clearAll() {
        items.clear();
        itemsById.clear();
    }

    private static void ensureChain(String chainId) {
    }

    /**
     * items may hold the same id more than once; itemsById holds the last item put for each id.
     */
    public static final List<ChainItem> items = new ArrayList<>();
    public static final Map<String, ChainItem> itemsById = new HashMap<>();

    private static String getProjectDir() {
        // For user 42 and project 7 this gives the app dir followed by "/project42/7", with no
        // slash between "project" and the user id.
        return AppConfig.getUserAppDir() + "/project" + KMApplication.getInstance().getUserId_2() + "/" + ProjectSession.projectId;
    }

    /**
     * A missing id yields a new item marked isNew and named after the id. It is not added to the
     * cache; a successful save of the new item is what registers it.
     */
    public static ChainItem getById(String arrayId) {
        ChainItem array = itemsById.get(arrayId);
        if (array == null) {
            array = new ChainItem();
            array.isNew = true;
            array.itemId = arrayId;
            array.name = "未定义的" + arrayId;
        }
        return array;
    }

    private static void fetchList() {
        String url = AppConfig.serverUrl + "/appchain/item/list";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("id", ProjectSession.projectId);

        new HttpUtil().request(url, "GET", params, listCallback);
    }

    /**
     * Lists the project folder and keeps only names ending in ".xml". A missing folder makes
     * listFiles return null, which ends the scan early. An item is registered only if its id is
     * non-empty after checkDbFile.
     */
    private static void loadFromDisk() {

        String path = getProjectDir();
        File dir = new File(path);
        File[] folders = dir.listFiles();
        if (folders == null || folders.length <= 0) {
            return;
        }
        for (File folder : folders) {
            String filePath = folder.getAbsolutePath();
            String fileName = FileUtils2.getFileName(String.valueOf(folder));
            if (fileName == null || !fileName.endsWith(".xml")) {

                continue;
            }
            ChainItem array = new ChainItem();
            array.checkDbFile(filePath);
            if (!TextUtils.isEmpty(array.itemId)) {
                items.add(array);
                itemsById.put(array.itemId, array);
            }
        }

    }

    static HttpUtil.DownloadCallback listCallback = new HttpUtil.DownloadCallback() {
        @Override
        public void onSuccess(String returnData) {
            parseList(returnData);
        }

        @Override
        public void onError(int errorNo, String strMsg) {
            Logger.logPlain("网络失败=" + errorNo);
        }

        @Override
        public void onProgress(long currentBytes, long totalBytes) {
            Logger.logPlain("网络访问中=" + currentBytes + "/" + totalBytes);
        }
    };

    /**
     * Items are appended to what is already cached. A parse failure is logged and the change event
     * is still posted, so listeners always hear that the load ended.
     */
    private static void parseList(String jsonString) {
        Logger.logPlain("装入工程的所有资源列表:" + jsonString);
        try {
            Gson gson = new Gson();
            List<ChainItem> list = gson.fromJson(jsonString,
                    new TypeToken<ArrayList<ChainItem>>() {
                    }.getType());
            if (list != null) {
                items.addAll(list);
                for (ChainItem x : list) {
                    itemsById.put(x.itemId, x);
                }
            }
        } catch (Exception ex) {
            Logger.logPlain("资源列表解析失败=" + ex);
        }
        postChangeEvent();
    }

    public static void postChangeEvent() {
        EventBus eventBus = EventBus.getDefault();
        NamedPairChain eventMsg = new NamedPairChain();

        eventMsg.finish();
        eventBus.post(eventMsg);
    }

    /**
     * Clearing first matters because parseList and loadFromDisk only append.
     */
    public static void refresh() {
        clearAll();
        ensureChain(ProjectSession.projectId);
        fetchList();
        loadFromDisk();
    }


    /**
     * Unlike ChainItem.setCurrentChainId, this accepts null or empty and overwrites the selection.
     */
    public static void setCurrentId(String series) {
        ProjectSession.projectItemId = series;

    }
}
