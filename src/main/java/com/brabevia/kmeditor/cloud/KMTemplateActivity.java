/*
 * Shows cloud templates either as a category tree with a template list or as the user's favourites
 * list, chosen by header icons. onCreate and each icon click call loadCategory, which sets the
 * icons and the visible panel. It then either fetches favourites or starts a chain: getFirstLevel
 * fetches root names on a worker thread, then getSecondLevel adds their children and picks a
 * starting category. The main thread then rebuilds the tree through MSG_AFTER_LOADTREE and
 * getThirdLevel fetches that category's templates. Network callbacks hand row lists to the shared
 * handler, which replaces list contents on the main thread. The static listPurchasedLabels
 * collects template ids toggled from the cloud list adapter and drives the mall icon's count.
 */
package com.brabevia.kmeditor.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmeditor.bean.ModelNodeBean;
import com.brabevia.kmeditor.setting.MyListView;
import com.brabevia.kmeditor.tool.AsyncHttpCallback;
import com.brabevia.kmeditor.tool.AsyncHttpUtil;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmeditor.widget.CTreeListViewAdapter;
import com.brabevia.kmeditor.widget.CTreeNode;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMTemplateActivity extends KMBaseActivity implements View.OnClickListener, MyListView.ILoadListener {

    /**
     * Message codes for the shared handler; the values are distinct so each case in handleMessage
     * is reached only by its own sender.
     */
    private static final int MSG_PERSON_REFRESH = 0;
    private static final int MSG_COMMON_REFRESH = 1;
    private static final int MSG_AFTER_LOADTREE = 2;
    /**
     * Public because ListView_CloudFile_Adapter sends these codes to this activity's handler when
     * its cart icon is tapped.
     */
    public static final int MSG_ADD_PURCHASE = 11;
    public static final int MSG_DEL_PURCHASE = 12;
    ImageView iv_person, iv_common, iv_share;
    /**
     * Static, so the set of purchased ids is shared by every instance of this activity in the
     * process rather than starting empty each time it opens.
     */
    public static List<String> listPurchasedLabels = new ArrayList<String>();
    ImageNumView iv_mall;
    private ListView_LoveFile_Adapter adapterLove;
    private List<ModelFileInfo> listLoveLabels; //收藏列表

    private MyTreeListViewAdapter<ModelNodeBean> adapterTree;
    private LinearLayout ll_person; // 个人
    private ListView lv_person;
    private LinearLayout ll_common; // 公共
    private ListView treeLv;
    /**
     * Flat node list for the tree: roots get parent id 0, and children get the id of their root,
     * so ids and list order stay aligned.
     */
    private List<ModelNodeBean> dataTree = new ArrayList<>();
    private Button checkSwitchBtn;

    public MyListView lv_labels;
    public ListView_CloudFile_Adapter adapterCloud;
    public List<ModelFileInfo> listCloudLabels;

    public String m_userid;
    /**
     * Mode index: 0 is the cloud tree, 1 the share icon's tree view and 2 favourites; being
     * static, a reopened activity starts in the last chosen mode.
     */
    private static int curType = 0;
    /**
     * Passed to every tree adapter setAdapter builds and flipped by checkSwitchBtn.
     */
    private boolean isHide = true;


    /**
     * Set to 1 after the tree loads and to 0 on a leaf click, then incremented by loadData before
     * each template request.
     */
    private int pageNo = -1;
    private String curCategory;
    /**
     * Next tree node id; reset to 1 before each tree load so node ids equal dataTree index plus
     * one, which onCheckChange relies on.
     */
    private int newID = 0;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmtemplate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // User id sent with the favourites and template requests.
        m_userid = ((AppKMEditor) getApplication()).getUserInfo().getUid();

        setBackHome(true);

        iv_person = (ImageView) findViewById(R.id.img1);
        iv_common = (ImageView) findViewById(R.id.img2);
        iv_share = (ImageView) findViewById(R.id.img3);
        iv_person.setOnClickListener(this);
        iv_common.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_share.setVisibility(View.INVISIBLE);

        LinearLayout ll_title = (LinearLayout)findViewById(R.id.ll_title);
        ll_title.setVisibility(View.GONE);
        LinearLayout ll_images = (LinearLayout)findViewById(R.id.ll_images);
        ll_images.setVisibility(View.VISIBLE);

        iv_mall = (ImageNumView) findViewById(R.id.iv_mall);

        // Favourites list
        ll_person = (LinearLayout) findViewById(R.id.ll_person);
        lv_person = (ListView) findViewById(R.id.lv_person);
        listLoveLabels = new ArrayList<ModelFileInfo>();
        // Gets the handler so its rows can talk back to this activity; it is attached to lv_person
        // in setAdapter.
        adapterLove = new ListView_LoveFile_Adapter(listLoveLabels, this, handler);

        // Category tree and cloud template list
        ll_common = (LinearLayout) findViewById(R.id.ll_common);
        treeLv = (ListView) findViewById(R.id.treelist);
        lv_labels = (MyListView) findViewById(R.id.lv_labels);
        // MyListView calls loadData on this activity when it wants more rows.
        lv_labels.setOnILoadListener(this);
        listCloudLabels = new ArrayList<ModelFileInfo>();
        adapterCloud = new ListView_CloudFile_Adapter(listCloudLabels, this, handler);
        lv_labels.setAdapter(adapterCloud);

        // Toggles the checkbox display in the tree
        checkSwitchBtn = (Button) findViewById(R.id.check_switch_btn);
        // adapterTree is assigned by setAdapter at the end of onCreate, before a click on this
        // button can be delivered.
        checkSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHide = !isHide;
                adapterTree.setChecked(isHide);
            }
        });
        // The requests started here are asynchronous, so setAdapter below builds the tree from a
        // still empty dataTree; MSG_AFTER_LOADTREE rebuilds it once the reply arrives.
        loadCategory();

        setAdapter();
    }

    /**
     * Applies curType: sets the three icons, shows one panel and starts the matching load; the
     * badge count is refreshed on every call.
     */
    private void loadCategory()
    {
        switch (curType){
            case 0:
                iv_common.setImageResource(R.drawable.n_topcloudblue);
                iv_person.setImageResource(R.drawable.n_topheartspace);
                iv_share.setImageResource(R.drawable.n_lovenormal);
                ll_common.setVisibility(View.VISIBLE);
                ll_person.setVisibility(View.GONE);
                // Restarting ids at 1 and clearing dataTree keeps ids and indexes matched for the
                // fresh tree.
                newID = 1;
                dataTree.clear();
                getFirstLevel(0);
                break;
            case 1:
                iv_person.setImageResource(R.drawable.n_topheartspace);
                iv_share.setImageResource(R.drawable.n_lovered);
                iv_common.setImageResource(R.drawable.n_topcloudspace);
                ll_common.setVisibility(View.VISIBLE);
                ll_person.setVisibility(View.GONE);
                newID = 1;
                dataTree.clear();
                getFirstLevel(1);
                break;
            // Favourites mode only hides the tree panel; dataTree and the cloud list keep their
            // contents.
            case 2:
                iv_person.setImageResource(R.drawable.n_topheartred);
                iv_share.setImageResource(R.drawable.n_lovered);
                iv_common.setImageResource(R.drawable.n_topcloudspace);
                ll_common.setVisibility(View.GONE);
                ll_person.setVisibility(View.VISIBLE);
                loadFavouriteLabels(m_userid);
                break;
        }

        iv_mall.setNum(listPurchasedLabels.size());
    }

    /**
     * The list is cleared (and its list view told) before the request, and a reply's rows replace
     * whatever the list holds then, so old entries never mix with new ones, not even those of an
     * overlapping request. A status code of 0 or a null result counts as no reply, and the list
     * stays empty without a refresh.
     */
    private void loadFavouriteLabels(String userid) {

        listLoveLabels.clear();
        adapterLove.notifyDataSetChanged();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userid);

        AsyncHttpUtil.requestByPost(this, KMConfig.urlfavouritelist, params, new AsyncHttpCallback() {

            @Override
            public void back(String result, int statusCode) {
                if (statusCode != 0 && result != null) {
                    // The rows are handed to the handler, which puts them in place of the list's
                    // rows on the main thread.
                    List<ModelFileInfo> rows = new ArrayList<ModelFileInfo>();
                    try {
                        JSONObject jsobj = new JSONObject(result);
                        // getString throws when a key is missing; the catch below then sends no
                        // message and the list stays as cleared.
                        String status = jsobj.getString("status");
                        String content = jsobj.getString("content");
                        if (status.equals("1")) {
                            JSONArray array = new JSONArray(content);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsObj = array.getJSONObject(i);

                                ModelFileInfo lbFile = new ModelFileInfo(jsObj);

                                ModelFileInfo fileinfo = new ModelFileInfo();
                                fileinfo.setmodelId(jsObj.optString("fileId"));
                                fileinfo.setCloudMd5(jsObj.optString("md5"));
                                fileinfo.setLabelName(jsObj.optString("fileName"));
                                fileinfo.setCloudTime(jsObj.optString("addTime"));
                                fileinfo.setLabelsize(jsObj.optString("size"));
                                fileinfo.setLabelimgUrl(jsObj.optString("img"));
                                rows.add(fileinfo);
                                // Rows whose id is already in the purchase set are shown as
                                // purchased.
                                if(listPurchasedLabels.contains(fileinfo.getModelId())){
                                    fileinfo.setPurchased(1);
                                }
                            }
                        }
                        Clog.v("心仪数：= "+rows.size());
                        // Sent even when status is not "1", then carrying no rows, so the list
                        // ends up empty.
                        handler.obtainMessage(MSG_PERSON_REFRESH, rows).sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Clog.v("云端:无返回");
                }
            }
        });

    }



    /**
     * Posts with no parameters from a new thread. The reply is a JSON array of root names, each
     * becoming a node with parent 0 and the next newID. A failed call does nothing, leaving the
     * tree as it was.
     */
    public void getFirstLevel(int type){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/levelOne2", params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {

                        ResponseBody body = response.body();
                        if (body == null) {
                            return;
                        }
                        String content = body.string();
                        try {
                            JSONArray array = new JSONArray(content);
                            // Cleared again on reply so the roots are appended to an empty list
                            // and get indexes matching their ids.
                            dataTree.clear();
                            String firstRoot = "";
                            for (int i = 0; i < array.length(); i++) {
                                String data = array.getString(i);
                                ModelNodeBean node = new ModelNodeBean(newID++, 0, data);
                                // The first root's first child becomes the starting category; with
                                // an empty array firstRoot stays "", and the chain ends with
                                // curCategory "_".
                                if(i == 0) firstRoot = data;
                                dataTree.add(node);
                            }
                            // Started only after the roots are in dataTree, because the second
                            // level looks children up by root name.
                            getSecondLevel(firstRoot);
                        } catch (JSONException e) {
                            Clog.v("获取第一级：" + e.getMessage());
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * The reply is a JSON object keyed by root name whose values hold arrays of child names.
     * Children are appended after all roots with the root's id as parent. Example: roots A (id 1)
     * and B (id 2) with reply {"A":["x","y"]} add x as id 3 and y as id 4 under 1, and LevelFirst
     * "A" gives curCategory "A_x".
     */
    public void getSecondLevel(String LevelFirst){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/levelTwo2", params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (body == null) {
                            return;
                        }
                        String content = body.string();
                        try {
                            JSONObject jsob = new JSONObject(content);

                            // Taking the size before the loop keeps the scan to the roots;
                            // children appended inside it are not looked up as parents.
                            int nodeCount = dataTree.size();
                            String firstChild = "";
                            for (int i = 0; i < nodeCount; i++) {
                                ModelNodeBean node = dataTree.get(i);
                                String name = node.getName();
                                int sId = node.getId();
                                if(jsob.has(name)) {
                                    // getString turns the value into text, so the value may be a
                                    // JSON array or a string holding one.
                                    String childrenJson = jsob.getString(name);
                                    JSONArray children = new JSONArray(childrenJson);
                                    for (int j = 0; j < children.length(); j++) {
                                        String value = children.getString(j);
                                        ModelNodeBean child = new ModelNodeBean(newID++, sId, value);
                                        if(j == 0 && name.equals(LevelFirst)) firstChild = value;

                                        dataTree.add(child);
                                    }
                                }
                            }
                            // Category keys use the form parent_child, as a click on a child builds.
                            // If LevelFirst has no children the key ends in "_" here, while a click
                            // on such a root sends just its name.
                            curCategory = LevelFirst+"_"+firstChild;
                            // pageNo is 1 here, while a leaf click leads to 1 through loadData's
                            // increment from 0.
                            pageNo = 1;
                            // Queued before the runnable below on the same main looper, so the
                            // tree is rebuilt before the template request starts.
                            handler.sendEmptyMessage(MSG_AFTER_LOADTREE);

                            Handler handlerNew = new Handler(getMainLooper());
                            handlerNew.post(new Runnable() {
                                @Override
                                public void run() {
                                    getThirdLevel(curCategory);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    // 点击树形目录，获取三级内容
    public void getThirdLevel(String category)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("categoryName", category);
                params.put("userId", m_userid);

                OkHttpUtil.post(KMConfig.HttpServer + "/templete/listOnApp2", params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        String content = response.body().string();
                        // The rows are handed to the handler, which swaps them in on the main
                        // thread.
                        List<ModelFileInfo> rows = new ArrayList<ModelFileInfo>();
                        try {
                            JSONObject jsob = new JSONObject(content);
                            String status = jsob.getString("status");
                            if (status.equals("0")) {

                                // Status "0" means the category has no templates: the loading
                                // footer ends and an empty row list clears the list.
                                lv_labels.loadFinish();
                                handler.obtainMessage(MSG_COMMON_REFRESH, rows).sendToTarget();

                            } else if (status.equals("1")) {

                                content = jsob.getString("content");
                                JSONArray array = new JSONArray(content);
                                for (int i = 0; i < array.length(); i++) {
                                    HashMap<String, String> hashm = new HashMap<String, String>();
                                    JSONObject jsobj = array.getJSONObject(i);
                                    // getString throws on a missing field, which drops every row
                                    // of this reply because no message is sent.
                                    String modelId = jsobj.getString("id");

                                    String name = jsobj.getString("name");
                                    String previewImg = jsobj.getString("previewImg");
                                    String size = jsobj.getString("size");
                                    String description = jsobj.getString("description");

                                    ModelFileInfo fileinfo = new ModelFileInfo();
                                    fileinfo.setmodelId(modelId);
                                    fileinfo.setLabelimgUrl(previewImg);
                                    fileinfo.setLabelName(name);
                                    fileinfo.setLabelsize(size);
                                    fileinfo.setDescription(description);
                                    fileinfo.setPrice("0");
                                    // Mark "1" makes a tap on the row open ModelDetailsActivity in
                                    // the cloud adapter.
                                    fileinfo.setMark("1");
                                    rows.add(fileinfo);

                                    if(listPurchasedLabels.contains(modelId)){
                                        fileinfo.setPurchased(1);
                                    }
                                }
                                handler.obtainMessage(MSG_COMMON_REFRESH, rows).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }).start();
    }

    /**
     * Runs 100 ms later on the calling thread's looper. It raises pageNo and requests curCategory
     * again. The reply replaces the list rather than appending to it. notifyDataSetChanged and
     * loadFinish run at once, before that reply arrives.
     */
    @Override
    public void loadData() {
        Handler mHandlerloadmore = new Handler();
        mHandlerloadmore.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageNo++;
                getThirdLevel(curCategory);

                adapterCloud.notifyDataSetChanged();
                lv_labels.loadFinish();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        // img1 selects favourites (2), img2 the cloud tree (0) and img3 the share view (1); any
        // other view is ignored.
        switch (v.getId()) {
            case R.id.img1:
                curType = 2;
                loadCategory();
                break;

            case R.id.img2:
                curType = 0;
                loadCategory();
                break;
            case R.id.img3:
                curType = 1;
                loadCategory();
                break;

            default:
                break;
        }
    }

    /**
     * Created with the activity on the main thread, so every case runs on the main thread; it is
     * the one place the list contents are replaced with network results.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AFTER_LOADTREE:
                    // Rebuilds the tree adapter from dataTree as filled by the first and second
                    // level requests.
                    setAdapter();
                    break;
                case MSG_PERSON_REFRESH:
                    listLoveLabels.clear();
                    // The cast holds because every MSG_PERSON_REFRESH and MSG_COMMON_REFRESH
                    // sender attaches a List of ModelFileInfo.
                    listLoveLabels.addAll((List<ModelFileInfo>) msg.obj);
                    adapterLove.notifyDataSetChanged();
                    break;
                case MSG_COMMON_REFRESH:
                    listCloudLabels.clear();
                    listCloudLabels.addAll((List<ModelFileInfo>) msg.obj);
                    adapterCloud.notifyDataSetChanged();
                    break;
                case MSG_ADD_PURCHASE:
                    String labelId = (String)msg.obj;
                    // Duplicates are skipped, so the badge counts distinct ids.
                    if(!listPurchasedLabels.contains(labelId)){
                        listPurchasedLabels.add(labelId);
                        iv_mall.setNum(listPurchasedLabels.size());
                    }
                    break;
                case MSG_DEL_PURCHASE:
                    String removedId = (String)msg.obj;
                    // Because adds skip duplicates, one removal clears the id. Example: ["a","b"]
                    // minus "a" gives ["b"] and a badge of 1; an unknown id changes nothing.
                    int idx = listPurchasedLabels.indexOf(removedId);
                    if(idx >= 0){
                        listPurchasedLabels.remove(idx);
                        iv_mall.setNum(listPurchasedLabels.size());
                    }
                    break;
            }
        }
    };

    /**
     * Attaches the favourites adapter and builds a new tree adapter over dataTree with the current
     * isHide flag on every call. The two catches cover the exceptions the tree adapter's
     * constructor declares.
     */
    private void setAdapter() {
        try {
            lv_person.setAdapter(adapterLove);
            adapterTree = new MyTreeListViewAdapter<ModelNodeBean>(treeLv, this, dataTree, 10, isHide);
            adapterTree.setOnTreeNodeClickListener(new CTreeListViewAdapter.OnTreeNodeClickListener() {

                @Override
                public void onClick(CTreeNode node, int position) {
                    // Only a leaf loads templates. Its category key is the parent name and the
                    // leaf name joined by "_", or just the leaf name for a root without children.
                    if (node.isLeaf()) {
                        String cur = node.getName();
                        CTreeNode nodePar = node.getParent();
                        curCategory = nodePar == null ? cur : nodePar.getName()+"_"+cur;
                        // Set to 0 because loadData increments before requesting, so the first
                        // request for this category runs with pageNo 1.
                        pageNo = 0;
                        loadData();
                    }
                }

                @Override
                public void onCheckChange(CTreeNode node, int position,
                                          List<CTreeNode> selectNodes) {
                    StringBuffer str = new StringBuffer();
                    for (CTreeNode n : selectNodes) {
                        // Maps a node id back to its dataTree index, valid because ids start at 1
                        // in list order; node id 3 reads dataTree.get(2) and adds "name---3;".
                        int pos = n.getId() - 1;
                        str.append(dataTree.get(pos).getName()).append("---")
                                .append(pos + 1).append(";");
                    }
                    Toast.makeText(getApplicationContext(), str.toString(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        treeLv.setAdapter(adapterTree);
    }
}
