/*
 * Shows a category tree beside a list of printable templates and prints a chosen template.
 * onCreate builds the list, then initTreeData seeds a root node and loadGroups fetches child
 * categories. Its callback appends them and posts message 2, which builds the tree and calls
 * onLoad. onLoad later runs loadModels, whose callback refills the shared models list and posts
 * message 1 to refresh the list. A message 98 carrying a BeanModel downloads that template on a
 * worker thread, then prints sample data into it on the main looper.
 */
package com.brabevia.kmeditor.pkgproject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.BeanTreeNode;
import com.brabevia.kmeditor.cloud.KMModelDetailsShowActivity;
import com.brabevia.kmeditor.bean.Cjson;
import com.brabevia.kmeditor.cloud.CloudModelAdapter;
import com.brabevia.kmeditor.cloud.MyTreeListViewAdapter;
import com.brabevia.kmeditor.widget.CTreeListViewAdapter;
import com.brabevia.kmeditor.widget.CTreeNode;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmwidget.KMComboBox;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMListView;

import app.util.ToastUtil;
import app.net.http.HttpClient;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.printer.ui.PrintHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMQuickPrintActivity extends BaseActivity implements View.OnClickListener, KMListView.OnLoadListener {

    private TextView staticsView;
    private KMListView listView;
    /**
     * The same list instance is handed to CloudModelAdapter, so it is cleared and refilled in
     * place, never replaced.
     */
    private List<BeanModel> models;
    private CloudModelAdapter adapter;

    private ListView treeListView;

    /**
     * Passed to the tree adapter and flipped by the switch button.
     */
    private boolean checked = true;

    /**
     * Node ids are handed out from nodeIndex starting at 0 and nodes are only appended, so each
     * node's id equals its position in this list, which onCheckChange relies on.
     */
    private List<BeanTreeNode> treeNodes = new ArrayList<BeanTreeNode>();
    private MyTreeListViewAdapter<BeanTreeNode> treeAdapter;
    private int nodeIndex = 0;
    /**
     * Category sent to loadModels, built as "517_" plus a name after the groups load, or as
     * "parent_leaf" after a leaf is tapped.
     */
    private String categoryCode;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // model list loaded / list adapter refresh
                case 1:
                case 99:
                    // The list view and the "共N个模板" count both read the shared models list, so
                    // they refresh together.
                    adapter.notifyDataSetChanged();
                    staticsView.setText("共" + models.size() + "个模板");
                    break;
                // category tree loaded
                case 2:
                    // The tree can only be built once loadGroups has appended every child node,
                    // and the first template load waits for that.
                    setupTree();
                    onLoad();
                    break;
                // model selected: download and print it
                case 98:
                    new Intent(KMQuickPrintActivity.this, KMModelDetailsShowActivity.class);
                    // Case 98 expects msg.obj to hold the selected BeanModel.
                    BeanModel model = (BeanModel) msg.obj;
                    downloadModelFile(model.getModelId());
                    return;
            }
        };
    };

    /**
     * Resets the id counter with the list so that ids again start at 0 and match positions. The
     * root node takes id 0.
     */
    private void initTreeData() {
        treeNodes.clear();
        nodeIndex = 0;

        treeNodes.add(new BeanTreeNode(nodeIndex++, 0, "快捷打印", "快捷"));

        loadGroups("517");
    }

    /**
     * The download runs on a plain thread, and both outcomes post back to the main looper because
     * toasts and printing touch the UI.
     */
    private void downloadModelFile(final String id) {

        ((AppKMEditor) (getApplication())).getUserInfo();

        final String url = AppConfig.serverUrl + "/templete/dnldModelFile?uuid=" + id;

        Thread thread = new Thread() {
              public void run() {
                  // Every download uses the same file name in the download directory.
                  ImageLoader.getInstance().downloadFile(url, AppConfig.getDownloadDir(), "__tmp.xlsd", new ImageLoader.DownloadCallback() {
                      @Override
                      public void onError(Exception e) {
                          Handler handler = new Handler(KMQuickPrintActivity.this.getMainLooper());
                          handler.post(() -> {
                              ToastUtil.show("下载失败 请稍后重试!!!");
                          });
                      }

                      @Override
                      public void onSuccess(File file) {

                          Handler handler = new Handler(KMQuickPrintActivity.this.getMainLooper());
                          handler.post(() -> {

                              ToastUtil.show("下载完成!!!" + file.getAbsolutePath());

                              // sample print data filled into the downloaded template
                              String code = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                      "<Data><Print><PrintType>1001</PrintType><Code>123456780</Code>" +
                                      "<Text>测试数据1ZZZZZ示例公司，厦门Z</Text>" +
                                      "<Text>示例测试YYYYY，示例公司，上海</Text>" +
                                      "<Text>示例测试YYYYY，示例公司，杭州</Text>" +
                                      "</Print></Data>";

                              // Prints the fixed sample XML into the downloaded template file.
                              new PrintHelper(KMQuickPrintActivity.this).printLabel(code, file.getPath(), true);
                          });


                      }

                      @Override
                      public void onProgress(int percent) {
                      }
                  });

              }
        };

        thread.start();

    }

    /**
     * The request always asks for group "517". The argument only chooses which node's first child
     * becomes the initial category.
     */
    private void loadGroups(final String checkCategroyName) {
        String queryUrl = AppConfig.serverUrl + "/templete/levelTwo2";
        RequestParams param = new RequestParams();
        param.put("zone", "common");
        param.put("groupId", "517");

        HttpClient.requestWithCallback(this, queryUrl, param, new NetworkCallback() {
            @Override
            public void onData(String response) {
                try {
                    Cjson json = new Cjson(response);

                    // Only the nodes present before this response are examined, so the children
                    // added in the loop are not themselves looked up.
                    int nodeCount = treeNodes.size();
                    String category = "";
                    for (int i = 0; i < nodeCount; i++) {
                        BeanTreeNode node = treeNodes.get(i);
                        String categroyName = node.getKey();
                        int parentId = node.getId();
                        // For each node whose key is in the response, the value is parsed as a
                        // JSON array of names. For example, ["A","B"] under the root appends A and
                        // B with the next two ids and parent 0.
                        if (json.has(categroyName)) {


                            String modelInfos = json.getStr(categroyName);
                            JSONArray array;
                            try {
                                array = new JSONArray(modelInfos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A node whose value does not parse is skipped, and the other
                                // nodes are still processed.
                                continue;
                            }
                            for (int k = 0; k < array.length(); k++) {
                                String name = array.getString(k);
                                BeanTreeNode model = new BeanTreeNode(nodeIndex++, parentId, name, "");
                                if (k == 0) {
                                    // Only the first child of the node whose key equals the
                                    // argument sets category. If no node matches, categoryCode
                                    // becomes "517_".
                                    if (categroyName.equals(checkCategroyName))
                                        category = name;
                                }

                                treeNodes.add(model);
                            }
                        }
                    }

                    categoryCode = "517_" + category;

                    // Message 2 is sent only when parsing succeeds, so an unreadable response
                    // leaves the tree unbuilt and loads no templates.
                    handler.sendEmptyMessage(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * The adapter constructor can throw reflective exceptions. These are only logged, and
     * setAdapter below still runs.
     */
    private void setupTree() {

        try {
            treeAdapter = new MyTreeListViewAdapter<BeanTreeNode>(treeListView, this, treeNodes, 10,
                    checked);
            treeAdapter.setOnTreeNodeClickListener(new CTreeListViewAdapter.OnTreeNodeClickListener() {

                @Override
                public void onClick(CTreeNode user, int position) {
                    // Only leaves trigger a reload. A leaf B under parent A gives "A_B", and a
                    // leaf with no parent gives just its own name.
                    if (user.isLeaf()) {
                        categoryCode = user.getName();
                        CTreeNode parent = user.getParent();
                        if (parent != null) {
                            categoryCode = parent.getName() + "_" + categoryCode;

                        }
                        onLoad();
                    }
                }

                @Override
                public void onCheckChange(CTreeNode user, int position, List<CTreeNode> selectUsers) {
                    StringBuilder str = new StringBuilder();
                    for (CTreeNode item : selectUsers) {
                        // Looks nodes up by id as a list index, which holds because ids equal
                        // positions.
                        str.append(treeNodes.get(item.getId()).getName()).append("---")
                                .append(item.getId()).append(";");
                    }
                    Toast.makeText(getApplicationContext(), str.toString(), Toast.LENGTH_SHORT)
                            .show();

                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        treeListView.setAdapter(treeAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmquick_print;
    }

    /**
     * Runs both as the list's load listener and after the tree is built. After 100 ms it starts
     * loadModels, which is asynchronous, so the refresh here shows the current list and the new
     * data arrives through message 1.
     */
    @Override
    public void onLoad() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            loadModels(categoryCode);
            adapter.notifyDataSetChanged();
            listView.finishLoading();
        }, 100);

    }

    public void loadModels(String categroyName) {

        RequestParams param = new RequestParams();
        param.put("zone", "common");
        param.put("categoryName", categroyName);


        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/templete/listOnApp2", param, new NetworkCallback() {
            @Override
            public void onData(String response) {

                try {
                    // The list is cleared before parsing, so the old templates vanish even when
                    // the response fails.
                    models.clear();

                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // Status "0" means no templates, so an empty list and a count of 0 are shown.
                    // Any status other than "0" or "1" leaves the list cleared and sends nothing.
                    if (status.equals("0")) {
                        listView.finishLoading();
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    if (status.equals("1")) {
                        String modelList = json.getString("content");
                        JSONArray array = new JSONArray(modelList);
                        for (int i = 0; i < array.length(); i++) {
                            // Each item must have id, previewImg, name, size and description, or
                            // getString throws and the rest of the array is dropped.
                            JSONObject item = array.getJSONObject(i);
                            String id = item.getString("id");
                            BeanModel model = new BeanModel();
                            model.setmodelId(id);
                            model.setZone("common");
                            model.setLabelimgUrl(item.getString("previewImg"));
                            model.setLabelName(item.getString("name"));
                            model.setLabelsize(item.getString("size"));
                            model.setDescription(item.getString("description"));
                            // Cloud fields are fixed for this screen: mark "1" and price "0".
                            model.setMark("1");
                            model.setPrice("0");
                            models.add(model);
                        }
                        handler.sendEmptyMessage(1);
                        return;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a parse error, whatever was added before the failure is still shown,
                    // and the toast is posted to run on the main looper.
                    handler.sendEmptyMessage(1);
                    handler.post(() -> ToastUtil.show("加载失败 请稍后重试!!!"));
                }


            }
        });

    }


    @Override
    public void onClick(View view) {

        // Only the check switch button is handled here. It flips checked and pushes the new value
        // to the tree adapter.
        if (view.getId() == R.id.check_switch_btn) {
            checked = !checked;
            treeAdapter.setChecked(checked);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textTitle = (TextView) findViewById(R.id.text);

        LinearLayout ll_searchedit = (LinearLayout) findViewById(R.id.ll_searchedit);
        KMEDTextView searchView = (KMEDTextView) findViewById(R.id.tv_search);

        KMComboBox selectBox = (KMComboBox) findViewById(R.id.kc_select);

        staticsView = (TextView) findViewById(R.id.tv_statics);
        LinearLayout common = (LinearLayout) findViewById(R.id.ll_common);
        treeListView = (ListView) findViewById(R.id.treelist);

        listView = (KMListView) findViewById(R.id.lv_labels);
        listView.setOnILoadListener(this);

        // The list and its adapter must exist before initTreeData, because the asynchronous chain
        // it starts ends in adapter refreshes.
        models = new ArrayList<BeanModel>();
        adapter = new CloudModelAdapter(models, this, 1, handler);
        listView.setAdapter(adapter);

        initTreeData();

    }

}
