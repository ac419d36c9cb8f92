/*
 * Lets the user browse logos in three levels: top category tabs, a left list of subcategories for
 * the selected tab, and the logo list for the selected subcategory. initViews loads the tabs from
 * a cached preference or the server; message 101 fills them and requests subcategories for the
 * selected tab; that response refills the left list, selects its first row and requests that row's
 * logos, which arrive as message 102 or 103. Network callbacks never touch views directly: they
 * hand rows to messageHandler or post to the main looper. Each list is refilled in place, so the
 * object given to its adapter stays the same.
 */
package com.brabevia.kmeditor.ui;

import com.brabevia.kmlib.kmapi.KMConfig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.LeftMenuAdapter;
import com.brabevia.kmeditor.adapter.LogoSelectAdapter;
import com.brabevia.kmeditor.adapter.TopLogoAdapter;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.Logger;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoSelectActivity extends BaseActivity implements View.OnClickListener {
    private ListView categoryListView;
    /**
     * Rows of "id" and "text" for the left list, replaced wholesale by each subcategory load.
     */
    private List<Map<String, String>> categoryList;
    private ListView contentListView;
    /**
     * Rows of mark, id, text and url for the logo list, created once in initViews and given to
     * contentAdapter; messageHandler is the only place it is refilled.
     */
    private List<Map<String, Object>> contentItems;
    private LeftMenuAdapter categoryAdapter;
    private LogoSelectAdapter contentAdapter;
    private HorizontalListView categoryTabs;

    /**
     * Rows of "name" and "id" for the tabs, refilled only by message 101.
     */
    private List<Map<String, String>> tabItems;
    private TopLogoAdapter tabAdapter;
    /**
     * Id of the first subcategory from the last successful subcategory load, or empty when that
     * load returned no rows; showCategoryList loads its logos.
     */
    private String selectedCategoryId;
    /**
     * Row of the last clicked subcategory.
     */
    private HashMap<String, String> selectedItem = new HashMap<>();

    private void loadSubCategories(String parentId) {
        RequestParams params = new RequestParams();
        params.put("parentId", parentId);

        // Sends parentId and expects code "10000" with a data array of objects holding "id" and
        // "name"; any other code only logs msg, and a JSON error leaves everything unchanged.
        HttpClient.requestWithCallback(LogoSelectActivity.this, KMConfig.serverUrl("http://203.0.113.1:8085/logo/getSonCategory"), params, new NetworkCallback() {
            @Override
            public void onData(String data) {
                try {
                    JsonWrapper obj = new JsonWrapper(data);
                    String code = obj.getString("code");
                    if (code.equals("10000")) {  // Success
                        JSONArray a = obj.getArray("data");
                        List<Map<String, String>> rows = new ArrayList<>();
                        // Reset before the loop, so an empty array leaves it empty and the logo
                        // request then goes out with an empty typeid.
                        selectedCategoryId = "";
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject o = a.getJSONObject(i);
                            String id = o.getString("id");
                            String text = o.getString("name");
                            Map<String, String> m = new HashMap<String, String>();
                            m.put("id", id);
                            m.put("text", text);
                            rows.add(m);
                            // Only the first row sets the id, e.g. ids "7" and "9" leave "7".
                            if (i == 0) selectedCategoryId = id;
                        }
                        // The rows and showCategoryList touch the list and its views, so they are
                        // posted to the main looper rather than run on the callback.
                        new Handler(getMainLooper()).post(() -> {
                            categoryList.clear();
                            categoryList.addAll(rows);
                            showCategoryList();
                        });
                    } else {
                        String msg = obj.getString("msg");
                        Logger.logPlain("ERROR=" + msg);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Expects a JSON array of objects with "name" and "id". On success, message 101 carries the
     * tabs, which replace tabItems' rows on the main thread; it refreshes the tabs and loads the
     * selected tab's subcategories. On a parse error tabItems is left as it was and no message is
     * sent.
     */
    private void parseTopCategories(String str) {
        try {
            JSONArray array = new JSONArray(str);
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Map<String, String> hashMap = new HashMap<>();
                JSONObject jSONObject = array.getJSONObject(i);
                hashMap.put("name", jSONObject.getString("name"));
                hashMap.put("id", jSONObject.getString("id"));
                rows.add(hashMap);
            }
            // obtainMessage carries the list as obj, so the handler, not this thread, touches
            // tabItems.
            messageHandler.obtainMessage(101, rows).sendToTarget();
        } catch (JSONException e) {
        }
    }

    private void showCategoryList() {
        if (categoryList != null) {
            // A new adapter is built on each load, and selection is reset to row 0 to match
            // selectedCategoryId, whose logos are requested at once.
            categoryAdapter = new LeftMenuAdapter(categoryList, LogoSelectActivity.this);
            categoryListView.setAdapter(categoryAdapter);
            categoryAdapter.setSelectedIndex(0);
            loadLogos(selectedCategoryId);
            // The listener is set again on every load; a click marks the row, stores it in
            // selectedItem and loads its logos. The cast holds because loadSubCategories builds
            // each row as a HashMap.
            categoryListView.setOnItemClickListener((parent, view, position, id) -> {
                categoryAdapter.setSelectedIndex(position);        //当前位置
                categoryAdapter.notifyDataSetChanged();
                selectedItem = (HashMap<String, String>) categoryList.get(position);
                loadLogos(selectedItem.get("id"));
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_logo_select;
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 101: {
                    tabItems.clear();
                    tabItems.addAll((List<Map<String, String>>) message.obj);
                    tabAdapter.notifyDataSetChanged();
                    // The selected tab index is static on TopLogoAdapter and can outlast an
                    // earlier tab list; e.g. index 4 with three tabs loads no subcategories.
                    int selectedIndex = TopLogoAdapter.getSelectedIndex();
                    if (selectedIndex < tabItems.size()) {
                        Map<String, String> hashMap = tabItems.get(selectedIndex);
                        String id = hashMap.get("id");
                        loadSubCategories(id);
                        break;
                    } else {
                        break;
                    }
                }
                // 102 follows a failure or an empty result, 103 a filled list, whose rows it
                // carries. Either way contentItems' rows are replaced and the adapter refreshed
                // in the same step.
                case 102:
                case 103:
                    contentItems.clear();
                    if (message.obj != null)
                        contentItems.addAll((List<Map<String, Object>>) message.obj);
                    contentAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    public void loadTopCategories() {
        // Use the cached top categories if present.
        final String prefsKey = "logo_top";
        String s = PrefsHelper.getInstance().getString(prefsKey, "");
        if (!TextUtils.isEmpty(s)) {
            parseTopCategories(s);
            return;
        }

        RequestParams params = new RequestParams();
        HttpClient.requestWithCallback(LogoSelectActivity.this, KMConfig.serverUrl("http://203.0.113.1:8085/logo/getCategoryTreeTop"), params, new NetworkCallback() {
            @Override
            public void onData(String data) {
                JsonWrapper obj = new JsonWrapper(data);
                String code = obj.getString("code");
                if ("10000".equals(code)) {  // Success
                    String s = obj.getString("data");
                    // The raw data string is stored before parsing, so the next call takes the
                    // cached branch even if parsing then fails.
                    PrefsHelper.getInstance().putString2(prefsKey, s);
                    parseTopCategories(s);
                } else {
                    String msg = obj.getString("msg");
                    Logger.logPlain("ERROR=" + msg);
                }
            }
        });
    }

    public void initViews() {
        findViewById(R.id.goback).setOnClickListener(this);
        categoryListView = (ListView) findViewById(R.id.lv_title_show);
        categoryList = new ArrayList<>();
        contentListView = (ListView) findViewById(R.id.lv_content_show);
        contentItems = new ArrayList<>();
        contentAdapter = new LogoSelectAdapter(contentItems, this);
        contentListView.setAdapter(contentAdapter);
        categoryTabs = (HorizontalListView) findViewById(R.id.hlv);
        tabItems = new ArrayList<>();
        // When the cache hits, this only queues message 101 on the main looper; it is handled
        // after onCreate returns, by which time tabAdapter below exists.
        loadTopCategories();
        tabAdapter = new TopLogoAdapter(tabItems, this);
        categoryTabs.setAdapter(tabAdapter);
        tabAdapter.notifyDataSetChanged();
        categoryTabs.setOnItemClickListener((parent, view, position, id) -> {
            // A tab click requests its subcategories and stores the position as the static
            // selection read back when message 101 arrives.
            Map<String, String> hashMap = (Map) tabAdapter.getItem(position);
            loadSubCategories(hashMap.get("id"));  //左边分类显示
            TopLogoAdapter.setSelectedIndex(position);
            tabAdapter.notifyDataSetChanged();
        });
    }

    public void loadLogos(String typeid) {
        RequestParams params = new RequestParams();
        params.put("typeid", typeid);  // 商标分类ID
        // Only page 1 is requested; each data entry is taken as a logo URL, with mark "0" and
        // empty id and text, e.g. two strings give two rows.
        params.put("page", "1");  // 页码
        HttpClient.requestWithCallback(LogoSelectActivity.this, KMConfig.serverUrl("http://203.0.113.1:8085/logo/listOnApp2"), params, new NetworkCallback() {
            @Override
            public void onData(String data) {
                try {
                    // 102 empties the list, so a failed request leaves it empty.
                    JsonWrapper obj = new JsonWrapper(data);
                    String code = obj.getString("code");
                    if (code.equals("10000")) {  // Success
                        JSONArray a = obj.getArray("data");
                        // A missing data array counts as an empty result.
                        if (a == null) {
                            messageHandler.sendEmptyMessage(102);
                            return;
                        }
                        List<Map<String, Object>> rows = new ArrayList<>();
                        for (int i = 0; i < a.length(); i++) {
                            Map<String, Object> m = new HashMap<String, Object>();
                            String url = a.get(i).toString();
                            m.put("mark", "0");
                            m.put("id", "");
                            m.put("text", "");
                            m.put("url", url);
                            rows.add(m);
                        }
                        messageHandler.obtainMessage(103, rows).sendToTarget();
                    } else {
                        messageHandler.sendEmptyMessage(102);
                    }
                } catch (JSONException e) {
                    // A JSON error sends no message, so the list keeps its previous rows.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.goback) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText("徽标选择");

        initViews();
    }
}
