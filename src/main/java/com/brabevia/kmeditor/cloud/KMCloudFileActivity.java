/*
 * Shows cloud label templates in three zones: a common and a shared catalog, each browsed through
 * a two-level category tree, and the user's favourites list. Switching zone saves it to
 * preferences and starts a chain of requests: level-one categories, then level-two children for
 * the first group, which posts message 2 so the main-thread handler rebuilds the tree and loads
 * templates for the chosen category. Parsed template and favourite lists reach their adapters only
 * through uiHandler, which swaps them into the adapters' backing lists. The static purchasedIds
 * cart marks parsed templates as purchased and drives the badge count.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.BeanTreeNode;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmeditor.widget.BaseListAdapter;
import com.brabevia.kmeditor.widget.TreeNode;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.kmlib.kmwidget.KMComboBox;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMListView;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.Logger;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as click listener for the tabs, search icon and category buttons, and as load
 * listener of the template list so its load gesture ends in onLoad.
 */
public class KMCloudFileActivity extends BaseActivity implements View.OnClickListener, KMListView.OnLoadListener {
    /**
     * Zone index: 0 common, 1 share, 2 favourites; getZoneName sends any other value to the user's
     * own zone. Being static it outlives an instance, which is why onCreate forces the saved zone
     * in switchZone.
     */
    private static int currentZone;
    private LinearLayout bottomToolsLayout;
    private LinearLayout searchLayout;
    private LinearLayout personLayout;

    private ListView personListView;
    private FavouriteModelAdapter personAdapter;
    private List<BeanModel> personModels;

    private KMComboBox searchTypeBox;
    private KMEDTextView searchText;

    private LinearLayout commonLayout;
    private ListView treeListView;
    private TreeItemAdapter<BeanTreeNode> treeAdapter;
    private String currentCategory;
    ImageView heartTab;
    ImageView commonTab;
    ImageView shareTab;
	private KMListView labelListView;
    private List<BeanModel> labelModels;

    private CloudModelAdapter labelAdapter;
	private String userId;

    ImageNumView mallBadge;//商城上的角标

    /**
     * 1 when the user's level is "9999", else 0; it gates the bottom tools in the common zone and
     * is handed to CloudModelAdapter.
     */
    private int userLevel;//普通用户还是管理员

    /**
     * Static cart of template ids shared by every instance; messages 11 and 12 edit it and it
     * holds no duplicates because message 11 checks before adding.
     */
    public static List<String> purchasedIds = new ArrayList<>();

    private TextView staticsText;

    /**
     * Flat tree: level-one nodes first with parent id 0, then level-two nodes appended with their
     * parent's id. Ids come from nodeIdCounter starting at 1 and are given in list order, so the
     * node with id n sits at index n-1; onCheckChange relies on this.
     */
    private List<BeanTreeNode> treeNodes = new ArrayList<>();
    /**
     * Passed to each new TreeItemAdapter and flipped by the check switch button.
     */
    private boolean checkMode = true;

    /**
     * Next node id; it must be reset to 1 whenever treeNodes is cleared to keep id n at index n-1.
     */
    private int nodeIdCounter = 0;
    /**
     * Bound to the main looper so adapter data and views change on the UI thread, whichever thread
     * a request callback runs on.
     */
    @SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 refreshes favourites, 1 and 99 the template list and count, each
            // first putting in the list that a request hands over as obj; 11 and 12 add or remove a
            // cart id; 2 rebuilds the tree, then loads templates for currentCategory.
            switch (msg.what) {
                case 0:
                    // A null list keeps the old favourites but still redraws them.
                    if (msg.obj != null) {
                        personModels.clear();
                        personModels.addAll((List<BeanModel>) msg.obj);
                    }
                    personAdapter.notifyDataSetChanged();
                    break;
                case 1:
                case 99:
                    if (msg.obj != null) {
                        labelModels.clear();
                        labelModels.addAll((List<BeanModel>) msg.obj);
                    }
                    labelAdapter.notifyDataSetChanged();
                    // The count text follows the list just swapped in, e.g. twelve parsed
                    // templates show 12.
                    staticsText.setText("共"+labelModels.size()+"个模板");
                    break;
                case 11://添加到购物车
                    String modelId = (String)msg.obj;
                    // A repeated add is ignored and the badge keeps its number.
                    if(purchasedIds.contains(modelId)){
                        break;
                    }
                    purchasedIds.add(modelId);
                    mallBadge.setNum(purchasedIds.size());
                    break;
                case 12://从购物车移除
                    modelId  = (String)msg.obj;
                    int position = purchasedIds.indexOf(modelId);
                    // Removing an id that is not in the cart changes nothing.
                    if(position<0){
                        break;
                    }
                    purchasedIds.remove(position);
                    mallBadge.setNum(purchasedIds.size());
                    break;
                case 2:
                    // Rebuild first, so the new adapter shows the nodes loadLevelTwo appended,
                    // then fetch templates for the currentCategory it chose.
                    initTree();
                    onLoad();
                    break;
            }
        }
	};


    /**
     * Reads the keyword and search type, appends "*" when the keyword has none (e.g. "box" becomes
     * "box*", "b*x" stays), saves both, and queries searchOnApp2. A status of "1" posts message 99
     * and replaces the template list; any other status leaves it as it was. The saved keyword
     * keeps the added wildcard, so onCreate later restores "box*".
     */
    private void search() {
        RequestParams params = new RequestParams();

        String keyword = searchText.getText().toString();
        int type = searchTypeBox.getSelected();
        if(!keyword.contains("*")){
            keyword += "*";
        }
        PrefsHelper.getInstance().putInt2("CLOUDFILE_SEARCH_TYPE",type);
        PrefsHelper.getInstance().putString2("CLOUDFILE_SEARCH_TEXT",keyword);
        PrefsHelper.getInstance().commit();
        // Every zone other than 0 is searched as SHARE.
        String zone = currentZone==0?"common":"SHARE";
        params.put("zone", zone);
        params.put("userId", userId);
        params.put("name", keyword);
        params.put("type",type);

        String url = AppConfig.serverUrl + "/templete/searchOnApp2";
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
            @Override
            public void onData(String body) {
                try {
                    JsonWrapper json = new JsonWrapper(body);
                    String flag = json.getString("status");
                    String arryString = json.getString("content");
                    List<BeanModel> found = new ArrayList<>();
                    if (flag.equals("1")) {
                        JSONArray array = new JSONArray(arryString);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String labelId = obj.getString("id");
                            BeanModel model = new BeanModel();
                            model.setmodelId(labelId);
                            String zone = currentZone==0?"common":"SHARE";
                            model.setZone(zone);
                            model.setLabelimgUrl(obj.getString("previewImg"));
                            model.setLabelName(obj.getString("name"));
                            model.setPrice("0");
                            model.setMark("1");

                            found.add(model);
                            // The purchased flag reflects the cart as it stands when the response
                            // is parsed.
                            if(purchasedIds.contains(labelId)){
                                model.setPurchased(1);
                            }
                        }
                        uiHandler.obtainMessage(99, found).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Zone passed to the category dialogs: "common" for 0, "SHARE" for 1, otherwise the user id.
     */
    private String getZoneName() {
        String zone = "";
        switch (currentZone) {
            case 0:
                zone = "common";
                break;
            case 1:
                zone = "SHARE";
                break;
            default:
                zone = userId;
                break;
        }
        return zone;
    }

    /**
     * Unless forced, selecting the current zone does nothing. The new zone is saved at once; zones
     * 0 and 1 reset the tree and start loadLevelOne, zone 2 loads favourites. Any other value is
     * only saved and refreshes the badge.
     */
    private void switchZone(int value, boolean forced) {
    	if(value==currentZone && !forced){
    		return;
    	}
        currentZone = value;
        PrefsHelper.getInstance().putInt2("CLOUD_ZONE", currentZone);
        PrefsHelper.getInstance().commit();
        switch(currentZone) {
        case 0:
            commonTab.setImageResource(R.drawable.n_topcommonon);
            heartTab.setImageResource(R.drawable.n_topheartoff);
            shareTab.setImageResource(R.drawable.n_topshareoff);
            searchLayout.setVisibility(View.VISIBLE);
            commonLayout.setVisibility(View.VISIBLE);
            personLayout.setVisibility(View.GONE);
            // In the common zone the category tools appear only for level-1 users of the advanced
            // edition; in the shared zone any logged-in user of that edition gets them.
            bottomToolsLayout.setVisibility(AppConfig.advancedEdition&&1==userLevel?View.VISIBLE:View.GONE);
            // Clearing here empties the tree until the level-one response arrives; loadLevelOne
            // clears and resets again when it does.
            nodeIdCounter = 1;
            treeNodes.clear();
            loadLevelOne("common");
            break;
        case 1:
            heartTab.setImageResource(R.drawable.n_topheartoff);
            shareTab.setImageResource(R.drawable.n_topshareon);
            commonTab.setImageResource(R.drawable.n_topcommonoff);
            searchLayout.setVisibility(View.VISIBLE);
            commonLayout.setVisibility(View.VISIBLE);
            personLayout.setVisibility(View.GONE);
            bottomToolsLayout.setVisibility(AppConfig.advancedEdition&&!TextUtils.isEmpty(userId)?View.VISIBLE:View.GONE);
            nodeIdCounter = 1;
            treeNodes.clear();
            loadLevelOne("SHARE");
            break;
        case 2:
            shareTab.setImageResource(R.drawable.n_topshareoff);
            commonTab.setImageResource(R.drawable.n_topcommonoff);
            heartTab.setImageResource(R.drawable.n_tophearton);
            searchLayout.setVisibility(View.GONE);
            commonLayout.setVisibility(View.GONE);
            personLayout.setVisibility(View.VISIBLE);
            bottomToolsLayout.setVisibility(View.GONE);
            loadHeartList(userId);
            bottomToolsLayout.setVisibility(View.GONE);
            break;
        }
        mallBadge.setNum(purchasedIds.size());
    }


    /**
     * Posts the user id to the favourites URL and builds each model straight from its JSON object,
     * flagging those already in the cart as purchased.
     */
    private void loadHeartList(String userId) {
        // The list view is refreshed through message 0 once a response is parsed, whatever its
        // status; an empty list replaces the old one when the status is not "1".
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        String url = AppConfig.favouriteListUrl;
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
            @Override
            public void onData(String body) {
                try {
                    JsonWrapper json = new JsonWrapper(body);
                    String flag = json.getString("status");
                    String arryString = json.getString("content");
                    List<BeanModel> hearts = new ArrayList<>();
                    if (flag.equals("1")) {
                        JSONArray array = new JSONArray(arryString);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            BeanModel model = new BeanModel(obj);
                            hearts.add(model);
                            if(purchasedIds.contains(model.getModelId())){
                                model.setPurchased(1);
                            }
                        }
                    }
                    Logger.logPlain("心仪数：= "+hearts.size());
                    uiHandler.obtainMessage(0, hearts).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Binds the favourites adapter and wraps treeNodes in a fresh TreeItemAdapter with the current
     * checkMode. If setup throws one of the caught exceptions it is only printed, and treeListView
     * gets whatever treeAdapter held before.
     */
    private void initTree() {
        try {
            personListView.setAdapter(personAdapter);
            treeAdapter = new TreeItemAdapter<BeanTreeNode>(treeListView, this, treeNodes, 10, checkMode);
            treeAdapter.setOnTreeNodeClickListener(new BaseListAdapter.OnNodeClickListener() {
                @Override
                public void onNodeClick(TreeNode node, int position) {
                    // Only leaves load templates; the category is the parent's key, an underscore
                    // and the leaf name, e.g. parent key "food" and leaf "cake" give "food_cake".
                    // A leaf with no parent uses its name alone.
                    if (node.isLeaf()) {
                        //leaf node
                        currentCategory = node.getName();
                        TreeNode parentNode = node.getParent();
                        if(parentNode!=null)currentCategory = parentNode.getKey()+"_"+currentCategory;
                        onLoad();
                    }
                }

                @Override
                public void onCheckChange(TreeNode node, int position, List<TreeNode> recusiveCheckedNodes) {
                    StringBuilder selections = new StringBuilder();
                    for (TreeNode nod : recusiveCheckedNodes) {
                        // Node ids start at 1 and follow list order, so id-1 is the node's index
                        // in treeNodes.
                        int index = nod.getId() - 1;
                        selections.append(treeNodes.get(index).getName());
                        selections.append("---");
                        selections.append(index + 1);
                        selections.append(";");
                    }
                    Toast.makeText(getApplicationContext(), selections.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
        treeListView.setAdapter(treeAdapter);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmcloudfile;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnTypeRemove:
            	ModelTypeRemoveDialog.showRemoveDialog(this, getZoneName());
                break;
			case R.id.btnTypeRename:
					RenameCategoryDialog.showRenameDialog(this, getZoneName());
				break;
            case R.id.btnTypeAdd:
                ModelTypeAddDialog.showAddDialog(this,getZoneName());
                break;
            case R.id.check_switch_btn:
                checkMode= !checkMode;
                // treeAdapter exists by now because onCreate calls initTree before any click can
                // arrive.
                treeAdapter.setCheckMode(checkMode);
                break;
            case R.id.imgbtn1:
                switchZone(2, false);
                break;   
            case R.id.imgbtn2:
                switchZone(0, false);
                break;
            case R.id.imgbtn3:
                switchZone(1, false);
                break;
            case R.id.iv_search:
                search();;
                break;
            default:
                break;
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = KMApplication.getInstance().getUserId_2();
        // The level string "9999" marks an administrator.
        userLevel = "9999".equals(KMApplication.getInstance().getUserInfo().getLevel())?1:0;//9999管理员
        this.setHeaderTitleWithBack("", true);
        heartTab= (ImageView)ViewUtil.setOnClickListener(this, R.id.imgbtn1, this);
        commonTab= (ImageView)ViewUtil.setOnClickListener(this, R.id.imgbtn2, this);
        shareTab= (ImageView)ViewUtil.setOnClickListener(this, R.id.imgbtn3, this);
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        titleLayout.setVisibility(View.GONE);
        LinearLayout imageLayout = (LinearLayout) findViewById(R.id.ll_images);
        imageLayout.setVisibility(View.VISIBLE);
        mallBadge = (ImageNumView) findViewById(R.id.iv_mall);
        searchLayout = (LinearLayout) findViewById(R.id.ll_searchedit);
        searchText = (KMEDTextView) findViewById(R.id.tv_search);
        searchTypeBox = (KMComboBox) findViewById(R.id.kc_select);
        staticsText = (TextView) findViewById(R.id.tv_statics);
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Restores the last search text and type saved by search.
        searchText.setText(prefs.getString("CLOUDFILE_SEARCH_TEXT", ""));
        searchTypeBox.setSelected(prefs.getInt("CLOUDFILE_SEARCH_TYPE",0));
        ViewUtil.setOnClickListener(this, R.id.iv_search, this);
        searchText.setOnValueChangedListener(new OnMultiCheckChangedListener() {
            @Override
            public void onValueChanging(View v) {

            }

            @Override
            public void onValueChanged(View v, Object oldValue, Object newValue, boolean analyze) {
                // A search runs only when the text view reports analyze as true.
                if(analyze)search();
            }
        });

        personLayout = (LinearLayout) findViewById(R.id.ll_person);
        personListView = (ListView) findViewById(R.id.lv_person);
        personModels = new ArrayList<>();
        personAdapter = new FavouriteModelAdapter(personModels, this,uiHandler);

        // 常用模板
        commonLayout = (LinearLayout) findViewById(R.id.ll_common);
        treeListView = (ListView) findViewById(R.id.treelist);
		labelListView = (KMListView) findViewById(R.id.lv_labels);
        labelListView.setOnILoadListener(this);
    	labelModels = new ArrayList<>();
        labelAdapter = new CloudModelAdapter(labelModels, this, userLevel,uiHandler);
		labelListView.setAdapter(labelAdapter);
        bottomToolsLayout = (LinearLayout) findViewById(R.id.ll_bottomtools);
        ViewUtil.setOnClickListener(this, R.id.check_switch_btn, this);
        ViewUtil.setOnClickListener(this, R.id.btnTypeAdd, this);
        ViewUtil.setOnClickListener(this, R.id.btnTypeRename,this);
        ViewUtil.setOnClickListener(this, R.id.btnTypeRemove,this);
        int zone = PrefsHelper.getInstance().getInt("CLOUD_ZONE", 0);
        switchZone(zone, true);
        initTree();
    }
	
	/**
	 * Expects a JSON array of strings. An entry with "#" is split into key and display text, e.g.
	 * "food#Food" gives key "food" shown as "Food"; without "#" both are the whole string. Only
	 * the first two parts of the split are used.
	 */
	public void loadLevelOne(String zone) {
        String url = AppConfig.serverUrl + "/templete/levelOne2";
        RequestParams params = new RequestParams();
        params.put("zone", zone);
		HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
		    @Override
			public void onData(String content) {
		        try {
					JSONArray array = new JSONArray(content);
					treeNodes.clear();
					nodeIdCounter = 1;
		            for(int i=0;i<array.length();i++){
		            	String name = array.getString(i);
		            	String text = name;
		            	if(name.contains("#")){
		            		String[] arr = name.split("#");
		            		name = arr[0];
		            		text = arr[1];
		            	}
		            	BeanTreeNode node = new BeanTreeNode(nodeIdCounter++,0, text,name);
						treeNodes.add(node);
		            }
                    // An empty array requests no level two, so message 2 never comes and the tree
                    // is not rebuilt.
                    if(array.length()>0){
                        loadLevelTwo(treeNodes.get(0).getKey());
                    }
		        } catch (JSONException e) {
		            Logger.logPlain("获取第一级："+e.getMessage());
		        }
			}
		});
	}
	/**
	 * Expects a JSON object keyed by level-one keys, each value a JSON array of child names.
	 * Children are appended with their parent's id and an empty key, and currentCategory becomes
	 * the group plus its first child, e.g. "food_cake", or "food_" when the group has no children.
	 * Message 2 then rebuilds the tree and loads templates.
	 */
	public void loadLevelTwo(String group) {
        RequestParams params = new RequestParams();
        String url = AppConfig.serverUrl + "/templete/levelTwo2";
		String zone = currentZone==0?"common":"SHARE";
        params.put("zone", zone);
        params.put("group", group);
		HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
		    @Override
			public void onData(String json) {
		    	 try {
					 JsonWrapper response = new JsonWrapper(json);
                     // The size is taken before children are appended, so the loop visits only the
                     // level-one nodes.
                     int count = treeNodes.size();
                     String currentChild="";
                     for (int i=0;i<count;i++){
                         BeanTreeNode itemNode = treeNodes.get(i);
                         String childName = itemNode.getKey();
                         int pid = itemNode.getId();
                         if(response.hasKey(childName)){
                             String arryString = response.getString(childName);
                             JSONArray arry = new JSONArray(arryString);
                             for (int j=0;j<arry.length();j++) {
                                 String name = arry.getString(j);
                                 BeanTreeNode node = new BeanTreeNode(nodeIdCounter++, pid, name, "");
                                 if(j==0 && childName.equals(group)) currentChild = name;
                                 treeNodes.add(node);
                             }
                         }
                     }
                     currentCategory = group+"_"+currentChild;

					 uiHandler.sendEmptyMessage(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Lists templates of one category in the current zone. Status "0" ends the list's loading
	 * state and posts an empty list; status "1" posts the parsed list; any other status posts
	 * nothing and the old list stays.
	 */
	public void loadLabels(String sourceType) {
		// 从服务器加载云端常用模板数据
		RequestParams params = new RequestParams();
		String  zone = currentZone==0?"common":"SHARE";
		params.put("zone", zone);
		params.put("userId",userId);
		params.put("categoryName",sourceType);
		String url = AppConfig.serverUrl + "/templete/listOnApp2";
		HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
		    @Override
			public void onData(String body) {
				try {
					List<BeanModel> loaded = new ArrayList<>();
					JSONObject content = new JSONObject(body);
					String flag = content.getString("status");
					if (flag.equals("0")) {
                        labelListView.finishLoading();
						uiHandler.obtainMessage(1, loaded).sendToTarget();
						return;
					} else if (flag.equals("1")) {
						String arryString = content.getString("content");
						// JSON平台数据处理
						JSONArray array = new JSONArray(arryString);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							String labelId = obj.getString("id");
							BeanModel labelInfo = new BeanModel();
							labelInfo.setmodelId(labelId);
							labelInfo.setZone(currentZone==0?"common":"SHARE");
							labelInfo.setLabelimgUrl(obj.getString("previewImg"));
							labelInfo.setLabelName(obj.getString("name"));
							labelInfo.setLabelsize(obj.getString("size"));
							labelInfo.setDescription(obj.getString("description"));

							labelInfo.setPrice("0");
							labelInfo.setMark("1");
							loaded.add(labelInfo);
							// Cart ids become purchased flags at parse time.
							if(purchasedIds.contains(labelId)){
                                labelInfo.setPurchased(1);
                            }
						}
					} else {
						return;
					}
					uiHandler.obtainMessage(1, loaded).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onLoad() {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
            loadLabels(currentCategory);
            labelAdapter.notifyDataSetChanged();
            labelListView.finishLoading();
        }, 100 );
	}

}
