/*
 * Edits one package model: its name, chosen file, preview image and list of dependent items.
 * onCreate reads the package, entity and model ids from the intent. When no model id is given, it
 * makes a random one and asks the server to create that model. initViews then requests the model
 * detail, whose callback fills the shared modelInfo and posts to handler, which rebuilds the
 * combo's names and the item list from modelInfo.fields. Child screens for adding an item or
 * choosing a file open through selectLauncher, and an OK result reloads the detail.
 */
package com.brabevia.kmeditor.pkgproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.pkgproject.adapter.ModelItemAdapter;
import com.brabevia.kmeditor.pkgproject.model.ModelInfo;
import com.brabevia.kmeditor.pkgproject.model.ModelItemInfo;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMComboBox;

import app.util.BitmapUtils;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class KMPkgModelEdit_Activity extends BaseActivity
        implements View.OnClickListener, ResultCallback {

    public String pkgId;
    public String modelId;
    public String entityId;
    public String userId;

    KMComboBox typeCombo;
    EditText nameEdit;
    TextView pathView;
    ImageView templateImage;
    public ImageView noRelyonView;
    /**
     * Created in onCreate before initViews, because the detail callback writes it and the combo
     * listener reads it. Each reload reuses this object rather than replacing it.
     */
    ModelInfo modelInfo;

    /**
     * Kept index-aligned with modelInfo.fields: the handler adds one printer type per field in the
     * same order, and both the combo listener and btn_remove depend on that alignment.
     */
    List<String> itemNames;

    private ListView relyonList;
    private ModelItemAdapter relyonAdapter;
    private List<ModelItemInfo> relyonEntities;

    /**
     * Registered in onCreate; every child screen opened from onClick is launched through it.
     */
    ActivityResultLauncher<Intent> selectLauncher;

    // Refreshes the views from modelInfo once the detail has loaded
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message code is ignored, so any message refreshes every view from modelInfo.
            super.handleMessage(msg);
            ViewUtil.setTextAndGet(KMPkgModelEdit_Activity.this, R.id.et_name, modelInfo.description);
            pathView.setText(StringUtils.ellipsize(modelInfo.filePath, 30));
            templateImage.setImageBitmap(modelInfo.preview);
            itemNames.clear();
            for (ModelItemInfo model : modelInfo.fields) {
                itemNames.add(model.printerType);
            }
            typeCombo.setData(itemNames);
            relyonEntities.clear();
            relyonEntities.addAll(modelInfo.fields);
            // With no items, the current adapter is notified and the empty-state image is shown.
            // Otherwise a new adapter is built over relyonEntities and set on the list.
            if (relyonEntities.size() == 0) {
                noRelyonView.setVisibility(View.VISIBLE);
                relyonAdapter.notifyDataSetChanged();
            } else {
                noRelyonView.setVisibility(View.GONE);
                relyonAdapter = new ModelItemAdapter(relyonEntities, KMPkgModelEdit_Activity.this, null);
                relyonList.setAdapter(relyonAdapter);
                relyonAdapter.notifyDataSetChanged();
            }
        }

        ;
    };

    private void initViews() {
        typeCombo = (KMComboBox) findViewById(R.id.kmc_type);
        nameEdit = (EditText) findViewById(R.id.et_name);
        pathView = (TextView) findViewById(R.id.tv_path);
        templateImage = (ImageView) findViewById(R.id.iv_show_template);
        noRelyonView = (ImageView) findViewById(R.id.iv_norelyon);
        relyonList = (ListView) findViewById(R.id.lv_relyonlist);

        typeCombo.setListViewOnClickListener(position -> {
            // position indexes modelInfo.fields directly, so picking the third name shows the
            // third field's path.
            pathView.setText(modelInfo.fields.get(position).path);
        });
        ViewUtil.setOnClickListener(this, R.id.iv_finish, this);
        ViewUtil.setOnClickListener(this, R.id.btn_save, this);
        ViewUtil.setOnClickListener(this, R.id.btn_add, this);
        ViewUtil.setOnClickListener(this, R.id.btn_remove, this);

        ViewUtil.setOnClickListener(this, R.id.btn_select, this);

        itemNames = new ArrayList<String>();
        // Starts the combo and the list empty so that both exist before the first detail reply
        // arrives.
        typeCombo.setData(itemNames);
        relyonEntities = new ArrayList<ModelItemInfo>();
        relyonAdapter = new ModelItemAdapter(relyonEntities, this, null);
        relyonList.setAdapter(relyonAdapter);
        // The detail request starts here, so modelInfo and the views above must already be set up.
        loadModelDetail(this);
    }

    private void createModel(Activity context, String entityId, String modelId) {
        RequestParams params = new RequestParams();
        // The user id is read from the application again rather than from the userId field.
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("pkgid", pkgId);
        params.put("entityid", entityId);
        params.put("modelid", modelId);

        String url = AppConfig.serverUrl + "/pkgmodel/new";
        HttpClient.requestWithCallback(context, url, params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper response) {
                // The reply is only logged; nothing in the activity changes on success.
                Logger.logPlain("对接模板创建成功");
            }
        });
    }

    private void loadModelDetail(Activity context) {

        RequestParams params = new RequestParams();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("modelid", modelId);

        String url = AppConfig.serverUrl + "/pkgmodel/detail";
        HttpClient.requestWithCallback(context, url, params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper response) {

                JsonWrapper data = response.getObject("data");
                // Server fields are stored crosswise into ModelInfo. version gets the package id,
                // author the model id, description the model name (shown in et_name), remark the
                // size, modelName the seq and modelType the print count.
                modelInfo.version = pkgId;
                modelInfo.author = data.getString("modelid");
                modelInfo.description = data.getString("modelname");
                modelInfo.filePath = data.getString("path");
                modelInfo.preview = BitmapUtils.fromBase64(data.getString("img"));
                modelInfo.remark = data.getString("modelsize");
                modelInfo.modelName = data.getString("seq");
                modelInfo.modelType = data.getInt("printTimes");

                // A missing items array leaves fields empty after the clear. A bad element is
                // skipped, so later elements still load and each shifts down one index.
                JSONArray array = data.getArray("items");
                modelInfo.fields.clear();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JsonWrapper json = new JsonWrapper(array.getJSONObject(i));
                            ModelItemInfo model = new ModelItemInfo();
                            String currentPkgId = pkgId;
                            model.modelId = json.getString("modelid");
                            model.itemId = json.getString("itemid");
                            model.labelId = json.getString("labelid");
                            model.printerType = json.getString("printertype");
                            model.path = json.getString("path");
                            model.preview = BitmapUtils.fromBase64(json.getString("labelimage"));
                            modelInfo.fields.add(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The handler has no case for 99 and treats every message the same way.
                handler.sendEmptyMessage(99);
            }
        });


    }

    private void saveModel() {
        String modelName = nameEdit.getText().toString();
        // A name made only of spaces passes this check and is saved.
        if (TextUtils.isEmpty(modelName)) {
            ToastUtil.showText("请填写保存模板信息");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("modelId", modelId);
        params.put("modelName", modelName);
        // The print count is always sent as the string "1", and neither the type nor the file is
        // part of this request.
        params.put("printtimes", 1 + "");

        String url = AppConfig.serverUrl + "/pkgmodel/save";
        HttpClient.requestWithCallback(this, url, params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper response) {
                Logger.logPlain("对接模板修改成功");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pkgentity_model_edit_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("对接模板信息");
        Intent intent = getIntent();
        userId = KMApplication.getInstance().getUserId_2();
        KMApplication.getInstance().getUid();
        pkgId = intent.getStringExtra("pkgid");
        entityId = intent.getStringExtra("entityid");
        modelId = intent.getStringExtra("modelid");
        // An empty or missing modelid means a new model: a random id is made and the create
        // request is sent under this entity before initViews asks for the detail.
        if (TextUtils.isEmpty(modelId)) {
            modelId = StringUtils.randomUuid();
            createModel(this, entityId, modelId);
        }

        modelInfo = new ModelInfo();
        // initViews replaces this list, so the combo and the handler share the list made there.
        itemNames = new ArrayList<>();
        initViews();

        // An OK result from any launched child screen reloads the detail, picking up added items
        // or a newly chosen file.
        selectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                loadModelDetail(this);
            }
        });
    }

    @Override
    protected void onActivityResult(int recvCode, int resultCode, Intent data) {
        super.onActivityResult(recvCode, resultCode, data);
        // Handles screens started the older way with startActivityForResult; an OK result reloads
        // the detail, as the launcher does.
        if (resultCode == RESULT_OK) {
            loadModelDetail(this);
        }
    }

    @Override
    public void onCancel() {
        // A cancel reported through ResultCallback still reloads the detail.
        loadModelDetail(this);
    }

    @Override
    public void onResult(Object object) {
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        Intent intent = null;
        switch (id) {
            case R.id.iv_finish: {
                finish();
            }
            break;
            case R.id.btn_save: {
                saveModel();
            }
            break;
            case R.id.btn_add: {
                intent = new Intent(this, KMPkgModelRelyonActivity.class);
                intent.putExtra("type", "new");
                intent.putExtra("pkgid", pkgId);
                intent.putExtra("modelid", modelId);
            }
            break;
            case R.id.btn_remove: {
                // The entry is found by the combo's text, and when two items share a printer type,
                // indexOf picks the first one. The removal changes only the local lists and sends
                // nothing to the server.
                String label = typeCombo.getText();
                int index = itemNames.indexOf(label);
                if (index >= 0) {
                    itemNames.remove(index);
                    modelInfo.fields.remove(index);
                }
            }
            break;
            case R.id.btn_select: {
                intent = new Intent(this, KMPkgFile_AddActivity.class);
                // The file screen receives type "model", an empty itemid and all four ids.
                intent.putExtra("type", "model");
                intent.putExtra("pkgid", pkgId);
                intent.putExtra("entityid", entityId);
                intent.putExtra("modelid", modelId);
                intent.putExtra("itemid", "");
                intent.putExtra("userid", userId);
            }
            break;
        }
        // Only btn_add and btn_select create an intent; finish, save and remove end before this
        // point.
        if (null != intent) {
            selectLauncher.launch(intent);
        }
    }
}
