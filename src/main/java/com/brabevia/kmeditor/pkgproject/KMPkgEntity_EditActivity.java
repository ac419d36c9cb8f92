/*
 * Edits one packaging entity: its name and type, its key/value conditions, the models attached to
 * it, and a label preview that the server renders. onCreate reads the ids from the launching
 * intent, wires the views and adapters, and starts loading conditions and models. Each HTTP
 * callback refills a shared list in place and then sends a message to messageHandler, which
 * refreshes the adapters or the preview image on the main looper. Condition saves and deletes
 * reload both lists through onCancel, while a successful entity delete closes the screen.
 */
package com.brabevia.kmeditor.pkgproject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
import com.brabevia.kmeditor.pkgproject.adapter.ConditionAdapter;
import com.brabevia.kmeditor.pkgproject.adapter.ModelAdapter;
import com.brabevia.kmeditor.pkgproject.model.ModelInfo;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import app.print.progress.ConfirmDialog;
import app.util.BitmapUtils;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.ToastUtil;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultCallback, so a condition map handed to onResult fills the edit fields, and
 * onCancel reloads both lists.
 */
public class KMPkgEntity_EditActivity extends BaseActivity implements View.OnClickListener, ResultCallback, WaveSwipeRefreshLayout.OnRefreshListener {
    /**
     * Codes for messageHandler.
     */
    private static final int MSG_MODEL_LOADED = 91;
    private static final int MSG_PREVIEW_CREATDED = 92;
    private static final int MSG_PREVIEW_FAILED = 93;
    /**
     * Shares the value 0 with TAB_CONDITION; the two sets are never compared with each other,
     * since message codes are only read in handleMessage and tab codes only in showTab and
     * onClick.
     */
    private static final int MSG_CONDITION_LOADED = 0;
    private static final int TAB_CONDITION = 0;
    private static final int TAB_MODELS = 1;
    private static final int TAB_PREVIEW = 2;

    /**
     * Starts at 0, which is TAB_CONDITION; onClick uses it to tell a first tap on the preview
     * button from a repeat tap.
     */
    private int currentTab;

    private KMEDTextView entityNameEdit;
    private Spinner typeSpinner;

    public LinearLayout conditionLayout;
    public ListView conditionListView;
    public KMEDTextView keyOneEdit, valueOneEdit, keyTwoEdit, valueTwoEdit;

    public LinearLayout modelsLayout;
    public WaveSwipeRefreshLayout refreshLayout;
    public TextView addModelText;
    public ImageView noModelsImage;
    public ListView modelListView;

    private ScrollView previewScroll;
    private ImageView previewImage;

    /**
     * Null until the first preview response arrives, then replaced by a new list on each response,
     * with one entry per bmp item; a decoded entry may be null.
     */
    private List<Bitmap> previewBitmaps;
    /**
     * Set by any preview response, even one with no bitmaps, so returning to the preview tab
     * reuses the last result instead of asking again.
     */
    private boolean previewReady;

    public ModelAdapter modelAdapter;
    private ArrayAdapter<String> typeAdapter;
    public ConditionAdapter conditionAdapter;

    /**
     * Holds the status string of the latest delete-entity or save-condition response; both
     * callbacks write it.
     */
    public String status;
    public String userId;
    public String pkgId;
    public String entityId;
    public String entityName;
    public String entityType;
    public List<ModelInfo> modelList;
    public List<String> typeList;
    public List<Map<String, String>> conditionList;
    /**
     * Id of the condition last loaded into the edit fields by onResult; it is null until then and
     * is sent as is by save and delete.
     */
    public String conditionId;

    private ActivityResultLauncher<Intent> modelLauncher;

    /**
     * Bound to the main looper so adapter and view updates run on the UI thread, whichever thread
     * delivers the HTTP callbacks that send these messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PREVIEW_CREATDED:
                    int labelWidth = 0, labelHeight = 0;
                    // Sizes the combined label: its width is the widest part and its height is the
                    // sum of all parts, with null entries skipped. For parts of 400x100 and 300x50
                    // the label is 400x150.
                    for (int i = 0; i < previewBitmaps.size(); i++) {
                        Bitmap bitmap = previewBitmaps.get(i);
                        if (bitmap != null) {
                            if (bitmap.getWidth() > labelWidth) {
                                labelWidth = bitmap.getWidth();
                            }

                            labelHeight += bitmap.getHeight();
                        }
                    }

                    // With no usable part (an empty list or only nulls) the previous image stays
                    // as it is, because createBitmap rejects a zero width or height.
                    if (labelWidth == 0 || labelHeight == 0) {
                        break;
                    }

                    Bitmap labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(labelBitmap);
                    // Parts are stacked top to bottom at x 0, and the light grey fill shows
                    // wherever a part is narrower than the widest. In the 400x150 example the
                    // second part is drawn at y 100, leaving a grey strip 100 px wide beside it.
                    canvas.drawColor(Color.LTGRAY);
                    int y = 0;
                    for (int i = 0; i < previewBitmaps.size(); i++) {
                        Bitmap bitmap = previewBitmaps.get(i);
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, 0, y, null);
                            y += bitmap.getHeight();
                        }
                    }

                    previewImage.setImageBitmap(labelBitmap);

                    break;
                case MSG_PREVIEW_FAILED:
                    // Sent when the response held no bmp item.
                    previewImage.setImageResource(R.drawable.no_template);
                    break;
                case MSG_CONDITION_LOADED:
                    //重新刷新阵列
                    conditionAdapter.notifyDataSetChanged();
                    break;
                case MSG_MODEL_LOADED:

                    //重新刷新阵列
                    modelAdapter.notifyDataSetChanged();

                    // The empty-list image shows only when the reload left no model.
                    noModelsImage.setVisibility(modelList.size() == 0 ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    };

    /**
     * Only the condition panel, the model panel and the preview scroll are toggled. An unknown tab
     * returns before any view changes, but currentTab has already been set to it.
     */
    private void showTab(int tab) {
        currentTab = tab;
        switch (tab) {
            case TAB_CONDITION:
                conditionLayout.setVisibility(View.VISIBLE);
                modelsLayout.setVisibility(View.GONE);
                break;
            case TAB_MODELS:
                conditionLayout.setVisibility(View.GONE);
                modelsLayout.setVisibility(View.VISIBLE);
                break;
            case TAB_PREVIEW:
                conditionLayout.setVisibility(View.GONE);
                modelsLayout.setVisibility(View.GONE);
                break;
            default:
                return;
        }

        previewScroll.setVisibility(tab == TAB_PREVIEW ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the server to render the entity's label, then collects the bmp parts of the reply into
     * previewBitmaps. The render settings sent here are fixed values.
     */
    private void requestPreview() {
        String xml = "";
        String dpi = "300";
        String rfid = "1";
        String printerType = "c900";
        String previewType = "general";
        //条件参数
        String condKey1 = "", condValue1 = "";
        String condKey2 = "", condValue2 = "";
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("pkgId", pkgId);
        params.put("entityId", entityId);
        params.put("xml", xml);
        params.put("dpi", dpi);
        params.put("rfid",  rfid);
        params.put("printertype", printerType);
        params.put("type", previewType);
        if (conditionList.size() > 0) {
            Map<String, String> conditionMap = conditionList.get(0);
            condKey1 = conditionMap.get("key1");
            condValue1 = conditionMap.get("value1");
            condKey2 = conditionMap.get("key2");
            condValue2 = conditionMap.get("value2");
        }

        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkguse/buildlabel", params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                // Marked ready before parsing, so a reply without any bitmap still counts as
                // fetched.
                previewReady = true;
                previewBitmaps = new ArrayList<>();

                ToastUtil.showText("生成标签成功");

                int success = 0;
                JSONArray jsonArray = json.getArray("data");
                // Only items whose type is bmp become parts, kept in reply order. Other types are
                // ignored, and a malformed item is skipped without ending the loop.
                for (int i = 0 ; i < jsonArray.length(); i++) {
                    JSONObject item;
                    try {
                        item = jsonArray.getJSONObject(i);
                        String format = item.optString("type");
                        String content = item.optString("content");
                        if ("bmp".equals(format)) {
                            Bitmap bitmap = BitmapUtils.fromBase64(content);
                            success = 1;
                            previewBitmaps.add(bitmap);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // success becomes 1 at the first bmp item, so a single bmp item is enough to send
                // MSG_PREVIEW_CREATDED, even if it decodes to null.
                messageHandler.sendEmptyMessage(success == 0 ? MSG_PREVIEW_FAILED : MSG_PREVIEW_CREATDED);
            }
        });
    }

    /**
     * Key one and value one must be non-blank after trimming. The second pair must be either both
     * non-blank or both exactly empty; a second key made only of spaces trims to empty but is not
     * equal to the empty string, so it is rejected. Accepted text is sent untrimmed.
     */
    private void saveCondition() {
        if ((keyOneEdit.getText().toString().trim().length() > 0)
                && (valueOneEdit.getText().toString().trim().length() > 0)
                && (((valueTwoEdit.getText().toString().trim().length() > 0 &&
                keyTwoEdit.getText().toString().trim().length() > 0) ||
                (valueTwoEdit.getText().toString().trim().length() == 0 &&
                        keyTwoEdit.getText().toString().trim().length() == 0 &&
                        keyTwoEdit.getText().toString().equals("") &&
                        valueTwoEdit.getText().toString().equals ("") )))) {
            saveConditionRequest(conditionId, entityId, userId,
                    keyOneEdit.getText().toString(),
                    valueOneEdit.getText().toString(),
                    keyTwoEdit.getText().toString(),
                    valueTwoEdit.getText().toString());
        } else {
            ToastUtil.showText("请输入参数！！");
        }
    }

    private void saveEntity() {

        // Turns the spinner text into the code sent as type: 手机 gives 1 and any other text gives
        // 0.
        String entityTypeNo = entityType.equals("手机") ? "1" : "0";
        String entityNameStr = entityNameEdit.getText().toString().trim();
        // A blank name stops the save before any request is sent.
        if (entityNameStr.length() <= 0) {
            Toast.makeText(this, "请完善信息！！", Toast.LENGTH_SHORT).show();
            return ;
        }
        RequestParams params = new RequestParams();
        // Uses the same save path as saveConditionRequest, told apart by editType 2 here against 1
        // there.
        params.put("editType", "2");
        params.put("userId", userId);
        params.put("entityId", entityId);
        params.put("entityname", entityNameStr);
        params.put("type", entityTypeNo);
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgentity/save", params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                ToastUtil.showText("实体保存成功！！");

            }
        });
    }

    //请求加载数据
    private void loadModels(String userId, String entityId) {
        // The parameters shadow the fields of the same name. The callback therefore stores the
        // passed ids in each ModelInfo, while pkgId still comes from the field.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("entityId", entityId);
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgmodel/list", params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                try {
                    // Cleared first so that each load replaces the list. If an item lacks a field,
                    // getString throws, the list keeps only the items read so far and
                    // MSG_MODEL_LOADED still shows them.
                    modelList.clear();
                    JSONArray jsonArray = json.getArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ModelInfo pInfo = new ModelInfo();
                        JSONObject indexJsonItem = jsonArray.getJSONObject(i);
                        // getString and getInt throw JSONException on a missing key, and getInt
                        // also throws on a printTimes value that is not a number.
                        String modelId = indexJsonItem.getString("modelid");
                        String modelName = indexJsonItem.getString("modelname");
                        String modelSzie = indexJsonItem.getString("modelsize");
                        String seq = indexJsonItem.getString("seq");
                        int modelType = indexJsonItem.getInt("printTimes");
                        // Fills ModelInfo as follows: id, version and code get the user, package
                        // and entity ids; author gets the model id; remark gets the size;
                        // description gets the name; modelName gets seq; modelType gets the
                        // printTimes count.
                        pInfo.id = userId;
                        pInfo.version = pkgId;
                        pInfo.code = entityId;
                        pInfo.author = modelId;
                        pInfo.remark = modelSzie;
                        pInfo.description = modelName;
                        pInfo.modelName = seq;
                        pInfo.modelType = modelType;
                        modelList.add(pInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent after a parse failure too, so the adapter and the empty-list image always
                // reflect whatever the list now holds.
                messageHandler.sendEmptyMessage(MSG_MODEL_LOADED);
            }
        });
    }
    //进行延时刷新
    private void refreshDelayed() {
        // A Handler built without a looper binds to the calling thread's looper. After 3000 ms it
        // starts a reload and hides the refresh indicator at once, without waiting for the reply.
        new Handler().postDelayed(() -> {
            loadModels(userId, entityId);
            refreshLayout.setRefreshing(false);
        }, 3000);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.pkgentity_edit;
    }

    //删除网络数据标签
    public void deleteCondition(String id, String entityId, String userId) {

        RequestParams params = new RequestParams();
        // Sends the entity id under the modelId key, with the condition id as id and editType 3.
        // When handleResult runs, both lists reload through onCancel.
        params.put("modelId",entityId);
        params.put("userId", userId);
        params.put("id", id);
        params.put("editType", "3");
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgentity/delete", params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                ToastUtil.showText("删除成功！！");
                onCancel();
            }
        });
    }

    public void deleteEntity(String entityId, String userId) {
        // The request is sent only when ConfirmDialog.show returns -1; any other value returns at
        // once.
        int which = ConfirmDialog.show("确认删除该实体吗?");
        if (which != -1) return;

        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("entityId", entityId);
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgentity/delete", params, new NetworkCallback() {
            @Override
            public void onData(String s) {
                JsonWrapper json = new JsonWrapper(s);
                status = json.getString("status");
                // Only status 1 closes the screen; any other status keeps it open and shows a
                // retry toast.
                if(status.equals("1")) {
                    ToastUtil.showText("删除成功！！");
                    KMPkgEntity_EditActivity.this.finish();
                } else {
                    ToastUtil.showText("删除失败 请重试！！");
                }
            }
        });
    }
    //刷新数据
    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only the models, after the fixed delay in refreshDelayed.
        refreshDelayed();
    }

    @Override
    public void onCancel() {
        // Reloads both lists; the condition save and delete callbacks call this so the screen
        // shows the server's new state.
        loadModels(userId, entityId);
        loadConditions(userId, entityId);
    }

    public void setupTypeSpinner() {
        typeList = new ArrayList<>();

        // The insertion order sets the spinner positions: 0 is 手机 and 1 is 电脑, and onCreate relies
        // on this when it maps type 0 to position 1.
        typeList.add("手机");
        typeList.add("电脑");

        typeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_white, typeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps entityType as the display text, which saveEntity turns back into a code.
                entityType = parent.getItemAtPosition(position).toString();
                // Restyles the selected row shown in the closed spinner; the cast requires the
                // root of spinner_white to be a TextView.
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.RIGHT);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onResult(Object data) {
        // The data is cast to a map without a type check. The picked condition's id is stored so
        // that a later save or delete targets that row.
        if (data == null) return;

        Map<String, String> conditionMap = (Map<String, String>) data;
        keyOneEdit.setText(conditionMap.get("key1"));
        valueOneEdit.setText(conditionMap.get("value1"));
        keyTwoEdit.setText(conditionMap.get("key2"));
        valueTwoEdit.setText(conditionMap.get("value2"));
        conditionId = conditionMap.get("id");
        conditionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears and refills the list in place, as loadModels does, so the adapter built on
     * conditionList in onCreate keeps seeing the current rows.
     */
    public void loadConditions(String userId, String entityId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("entityId", entityId);
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgentity/conditions", params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                try {
                    // As with models, a missing field ends parsing silently: the list keeps the
                    // items parsed so far and the adapter is still notified.
                    conditionList.clear();
                    JSONArray jsonArray = json.getArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, String> conditionMap = new HashMap<>();
                        JSONObject indexJsonItem = jsonArray.getJSONObject(i);
                        // Each row becomes a map with the keys id, key1, value1, key2 and value2,
                        // which are the keys onResult reads back.
                        String conditionIdStr = indexJsonItem.getString("id");
                        String key1 = indexJsonItem.getString("key1");
                        String value1 = indexJsonItem.getString("value1");
                        String key2 = indexJsonItem.getString("key2");
                        String value2 = indexJsonItem.getString("value2");

                        conditionMap.put("id", conditionIdStr);
                        conditionMap.put("key1", key1);
                        conditionMap.put("value1", value1);
                        conditionMap.put("key2", key2);
                        conditionMap.put("value2", value2);

                        conditionList.add(conditionMap);
                    }
                } catch (JSONException e) {
                }
                messageHandler.sendEmptyMessage(MSG_CONDITION_LOADED);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete_condition:
                deleteCondition(conditionId, entityId, userId);
                break;
            case R.id.btn_condition:
                showTab(TAB_CONDITION);
                break;
            case R.id.btn_models:
                showTab(TAB_MODELS);
                break;
            case R.id.btn_preview:
                // A first tap from another tab shows the preview panel and reuses a preview
                // already fetched. A tap while the preview is already showing, or before any
                // fetch, requests a new one.
                if (currentTab != TAB_PREVIEW) {
                    showTab(TAB_PREVIEW);       //显示预览图布局
                    if (previewReady) {         //已下载好预览数据
                        break;
                    }
                }
                requestPreview();

                break;
            case R.id.btn_delete_entity:
                deleteEntity(entityId, userId);
                break;
            case R.id.tv_addmodel: {
                // modelLauncher's callback reloads both lists when the editor returns, whatever
                // its result.
                Intent intent = new Intent(this,KMPkgModelEdit_Activity.class);
                intent.putExtra("userid",userId);
                intent.putExtra("pkgid",pkgId);
                intent.putExtra("entityid",entityId);
                intent.putExtra("modelid","");
                modelLauncher.launch(intent);
                break;
            }
            case R.id.btn_save_condition:
                saveCondition();
                break;
            case R.id.btn_save_entity:
                saveEntity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle("编辑实体");

        userId = KMApplication.getInstance().getUserId_2();
        //从上级页面进行传参
        Intent intent = getIntent();
        pkgId = intent.getStringExtra("pkgId");
        entityId = intent.getStringExtra("entityId");
        entityName = intent.getStringExtra("entityName");
        // The spinner starts on the passed type: the saved code ("1" phone, "0" computer).
        entityType = intent.getStringExtra("entityType");

        entityNameEdit = findViewById(R.id.et_entity_name);
        typeSpinner = findViewById(R.id.spinner_type);

        ViewUtil.setOnClickListener(this, R.id.btn_condition, this);
        ViewUtil.setOnClickListener(this, R.id.btn_models, this);
        ViewUtil.setOnClickListener(this, R.id.btn_preview, this);
        ViewUtil.setOnClickListener(this, R.id.btn_save_entity, this);
        ViewUtil.setOnClickListener(this, R.id.btn_delete_entity, this);

        conditionLayout = findViewById(R.id.ll_condition);
        conditionListView = findViewById(R.id.lv_conditions);
        keyOneEdit = findViewById(R.id.et_edit_label_one);
        valueOneEdit = findViewById(R.id.et_projectlabel_one);
        keyTwoEdit = findViewById(R.id.et_edit_label_two);
        valueTwoEdit = findViewById(R.id.et_projectlabel_two);


        ViewUtil.setOnClickListener(this, R.id.btn_save_condition, this);
        ViewUtil.setOnClickListener(this, R.id.btn_delete_condition, this);

        modelsLayout = findViewById(R.id.ll_models);

        refreshLayout = findViewById(R.id.main_swipe);
        refreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setWaveColor(Color.argb(100, 0xFF, 0x00, 0x00));

        noModelsImage = findViewById(R.id.iv_nomodels);

        modelListView = findViewById(R.id.lv_models);
        // Tapping a model row only recolours the refresh wave with a random value; it opens
        // nothing.
        modelListView.setOnItemClickListener((arg0, arg1, arg2, arg3) -> refreshLayout.setWaveColor(new Random().nextInt(0xFFFFFF) + 2131099744));
        addModelText = findViewById(R.id.tv_addmodel);
        addModelText.setOnClickListener(this);


        previewScroll = findViewById(R.id.ll_preview);
        previewImage = findViewById(R.id.iv_preview);

        // The lists are created once and handed to the adapters. The loaders clear and refill
        // these same objects, so the lists must exist before the first load and must not be
        // reassigned.
        conditionList = new ArrayList<>();
        conditionAdapter = new ConditionAdapter(conditionList, this, this);
        conditionListView.setAdapter(conditionAdapter);

        modelList = new ArrayList<>();
        modelAdapter = new ModelAdapter(modelList, this, this);
        modelListView.setAdapter(modelAdapter);


        entityNameEdit.setText(entityName);

        setupTypeSpinner();
        // Type 0 selects position 1. Any other value is looked up as display text, and a value not
        // in typeList gives -1, which leaves the spinner on its default.
        int typePos = "0".equals(entityType) ? 1 : typeList.indexOf(entityType);
        if (typePos >= 0) {
            typeSpinner.setSelection(typePos, false);
        }
        showTab(TAB_CONDITION); //加载条件定义布局

        // The model screen sets no result (it saves on the server), so every return reloads.
        modelLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Registration sits in onCreate because AndroidX requires a launcher to be registered
            // before the activity is started.
            loadConditions(userId,entityId);
            loadModels(userId, entityId);
        });

        // Initial load; the two requests are independent, and their replies may arrive in either
        // order.
        loadConditions(userId, entityId);
        loadModels(userId, entityId);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item shows the indicator first, then starts the same delayed model
            // reload as pull-to-refresh.
            refreshLayout.setRefreshing(true);
            refreshDelayed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //保存请求
    public void saveConditionRequest(String id, String entityId, String userId,
                                       String key1, String value1, String key2, String value2) {
        // Sends editType 1 with the condition id and the untrimmed field text. Status 1 reloads
        // both lists through onCancel; any other status shows a retry toast.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("entityId", entityId);
        params.put("editType", "1");
        params.put("id", id);
        params.put("key1", key1);
        params.put("value1", value1);
        params.put("key2", key2);
        params.put("value2", value2);
        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgentity/save", params, new NetworkCallback() {
            @Override
            public void onData(String s) {
                JsonWrapper json = new JsonWrapper(s);
                status = json.getString("status");
                if(status.equals("1")) {
                    ToastUtil.showText("保存成功！！");
                    onCancel();
                } else {
                    ToastUtil.showText("保存失败 请重试！！");
                }
            }
        });
    }

}
