/*
 * Shows one cloud label template in detail. onCreate sets the title, initViews binds the widgets
 * and the instance list adapter, and loadData builds a model from the intent's "id" and "zone"
 * extras and starts two requests. fetchModelInfo fills the shared currentModel and the paper,
 * category and barcode fields, then posts message 1026 so the handler calls bindModelToViews.
 * loadInstances fills modelList and posts 1025 so the adapter redraws. Clicks open the template in
 * the editor, open the purchase screen, or switch between the detail and instance panels.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.shopping.PurchasePaperOrEquipmenActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;

/**
 * 模板详情
 */
public class KMModelDetailsShowActivity extends com.brabevia.kmeditor.ui.BaseActivity implements View.OnClickListener
{
    /**
     * Receives the two completion messages posted by the network callbacks: 1025 after
     * loadInstances has rebuilt modelList, and 1026 after fetchModelInfo has filled currentModel
     * and the text fields. The adapter is also given this handler in initViews.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1025:
                    instanceAdapter.notifyDataSetChanged();
                    break;
                case 1026:
                    // An exception thrown while binding is swallowed, so the setText calls after
                    // the failing one are skipped and those views keep their previous text.
                    try {
                        bindModelToViews();
                    }catch (Exception ignored){
                    }
                    break;
            }
            return;
        }
    };

    public String paperType;			// 	纸带类型
    public int paperTypeIndex = 2;         			//  0: 连续, 1: 黑标, 2: 间隙
    public String quantity;                   //  数量
    public String material;                   //  材质
    public String category;                   //  分类
    public String templateId;         //  模板id
    public String barcode;                   //  条码
    public String buyingPaperContent;

    /**
     * Defaults passed with paperTypeIndex to CloudModelOpener.openLabel when the edit button is
     * pressed; nothing in this class changes them.
     */
    public int spacing = 5;            //  间隙
    public int copies =  3;             //  份数
    public int orientation = 1;       //  方向

    /**
     * Created in loadData from the intent extras. Both fetchModelInfo callbacks write the server's
     * fields into it, and bindModelToViews and onClick read it.
     */
    private BeanModel currentModel;

    private ImageView labelImageView;
    private TextView printersView;
    private TextView nameView;
    private TextView sizeView;
    private TextView tailDirectionView;
    /**
     * Set only when Glide delivers the preview, so it is null if the edit button is pressed before
     * the image has loaded.
     */
    private Bitmap previewBitmap;

    /**
     * Backs instanceAdapter; created in initViews, then cleared and refilled by loadInstances.
     */
    private List<BeanModel> modelList;
    private FavouriteAdapter instanceAdapter;

    private LinearLayout instanceLayout;
    private ScrollView descriptionScroll;

    /**
     * Asks the server for the instances whose parent is modelId and rebuilds modelList from the
     * reply. The list is cleared before the request goes out, but the adapter only redraws when
     * message 1025 arrives.
     */
    private void loadInstances(String userId, String modelId)
    {
        modelList.clear();

        String url = KMConfig.serverUrl("http://203.0.113.1:8085/templete/listinstance");

        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("parent", modelId);
        HttpClient.requestWithCallback(this, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(String data) {
                try {
                    JsonWrapper json = new JsonWrapper(data);
                    // Only status "1" counts as success. For any other status the list stays empty
                    // and the handler is still told to refresh.
                    String code = json.getString("status");

                    String content = json.getString("content");

                    // A JSONException from any item ends the loop. Items already added stay in the
                    // list, and the refresh message is still sent.
                    if (code.equals("1")) {
                        // content holds the instance array as a JSON string, so it is parsed a
                        // second time here.
                        JSONArray array = new JSONArray(content);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject itemO = array.getJSONObject(i);

                            BeanModel model;
                            // Items carrying previewImg are built field by field, with the preview
                            // URL also used as the file path. Any other item is handed whole to
                            // the BeanModel(JSONObject) constructor.
                            if (itemO.has("previewImg")) {
                                model = new BeanModel();
                                model.setLabelimgUrl(itemO.getString("previewImg"));
                                model.setFilePath(model.getLabelimgUrl());
                                model.setmodelId(itemO.getString("id"));
                                model.setLabelName(itemO.getString("name"));
                                model.setLabelsize(itemO.getString("size"));
                                model.setDescription(itemO.getString("description"));
                            } else {
                                model = new BeanModel(itemO);
                            }

                            modelList.add(model);
                        }
                    }

                    Logger.logPlain("实例数：= " + modelList.size());
                } catch (JSONException jsonError) {
                    jsonError.printStackTrace();
                }
                // Sent after success, after a non-"1" status and after a JSONException alike, so
                // the list view redraws with whatever modelList now holds.
                handler.sendEmptyMessage(1025);
            }
        });

    }

    /**
     * Copies currentModel and the fetched text fields into the views and derives paperTypeIndex
     * from paperType. Runs on the handler after fetchModelInfo's reply.
     */
    private void bindModelToViews()
    {
        // paperType is mapped to the index that openLabel expects. Empty or null becomes the gap
        // type "间隙纸" with index 2, "连续纸" gives 0, "黑标纸" gives 1, and any other text keeps its text
        // but gets 2. For example, a reply with papertype "黑标纸" leaves paperType unchanged and
        // sets paperTypeIndex to 1.
        if (TextUtils.isEmpty(paperType)) {
            paperType = "间隙纸";
            paperTypeIndex = 2;
        } else {
            switch (paperType) {
                case "连续纸":
                    paperTypeIndex = 0;
                    break;
                case "黑标纸":
                    paperTypeIndex = 1;
                    break;
                default:
                    paperTypeIndex = 2;
                    break;
            }
        }

        // A .xlsd preview URL is only logged; the Glide load below runs for it like for any other
        // URL.
        if (currentModel.getLabelimgUrl().endsWith(".xlsd")) {
            Logger.logPlain("xlsd文件");

        }
        // Glide loads the preview asynchronously. The image view and previewBitmap are filled only
        // when the bitmap is ready, which is after this method has returned.
        Glide.with(this)
                .asBitmap()
                .load(currentModel.getLabelimgUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // 加载成功后显示图片
                        labelImageView.setImageBitmap(resource);
                        previewBitmap = resource;
                    }
                });

        // Combines the two sizes. For example, a label size of "40x30" and a whole size of "50x40"
        // give "40x30(50x40)".
        String sizeString = currentModel.getLabelsize() + "(" + currentModel.getWholeSize() + ")";
        nameView.setText(currentModel.getLabelName());
        sizeView.setText(sizeString);
        tailDirectionView.setText(currentModel.getTailDirection());
        printersView.setText(currentModel.getPrinters());
        ViewUtil.setTextAndGet(this, R.id.tv_direction, currentModel.getPaperDirection());
        ViewUtil.setTextAndGet(this, R.id.tv_paper_type, paperType);
        // category, quantity, material and barcode are activity fields set by fetchModelInfo's
        // callback, not values held in currentModel.
        ViewUtil.setTextAndGet(this, R.id.tv_category, category);
        ViewUtil.setTextAndGet(this, R.id.tv_quantity, quantity);
        ViewUtil.setTextAndGet(this, R.id.tv_material, material);
        ViewUtil.setTextAndGet(this, R.id.tv_description, currentModel.getDescription());
        ViewUtil.setTextAndGet(this, R.id.tv_ean13, barcode);
    }

    /**
     * The detail scroll view and the instance list are shown one at a time, and these two methods
     * are the only places in this class that switch between them.
     */
    private void showDetailPanel()
    {
        instanceLayout.setVisibility(View.GONE);
        descriptionScroll.setVisibility(View.VISIBLE);
    }
    private void showInstancePanel()
    {
        instanceLayout.setVisibility(View.VISIBLE);
        descriptionScroll.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modeldetail_show;
    }


    /**
     * Requests the template's details for the given zone, fills currentModel and the text fields
     * from the reply, then posts 1026. Zone "SHARE" uses the favourite endpoint; every other zone,
     * including null, uses the template endpoint.
     */
    public void fetchModelInfo(String zone, String modelId, String userId)
    {
        RequestParams requestParams;

        String url;
        NetworkCallback networkCallback;

        if ("SHARE".equals(zone)) {
            requestParams = new RequestParams();
            requestParams.put("templetId", modelId);
            requestParams.put("userId", userId);
            requestParams.put("zone", zone);

            url = AppConfig.serverUrl + "/favourite/info";

            networkCallback = new NetworkCallback() {
                @Override
                public void onData(String body) {
                    final JsonWrapper json = new JsonWrapper(body);

                    // Only this branch sets the model type, and it reads the label URL from
                    // "path".
                    currentModel.setType(json.getString("type"));
                    currentModel.setLabelName(json.getString("templetName"));
                    currentModel.setLabelsize(json.getString("templetSize"));
                    currentModel.setLabelimgUrl(json.getString("templetPreviewImg"));
                    currentModel.setLabelUrl(json.getString("path"));

                    currentModel.setWholesize(json.getString("size"));
                    currentModel.setPrinters(json.getString("printers"));
                    currentModel.setTailDirection(json.getString("tailDirection"));
                    currentModel.setPaperdirection(json.getString("paperDirection"));

                    category = json.getString("category");
                    material = json.getString("material");

                    paperType = json.getString("papertype");
                    quantity = json.getString("quantity");

                    currentModel.setDescription(json.getString("description"));
                    barcode = json.getString("code");
                    templateId = json.getString("id");

                    handler.sendEmptyMessage(1026);
                }
            };
        }
        else {
            requestParams = new RequestParams();
            requestParams.put("templetId", modelId);
            requestParams.put("userId", userId);
            requestParams.put("zone", zone);

            // Sends the same parameters as the shared branch. Here the reply names the label URL
            // "url", and no type is read.
            url = AppConfig.serverUrl + "/templete/infoOnApp2";
            networkCallback = new NetworkCallback() {
                @Override
                public void onData(String body) {
                    final JsonWrapper json = new JsonWrapper(body);

                    currentModel.setLabelName(json.getString("templetName"));
                    currentModel.setLabelsize(json.getString("templetSize"));
                    currentModel.setLabelimgUrl(json.getString("templetPreviewImg"));
                    currentModel.setLabelUrl(json.getString("url"));

                    currentModel.setWholesize(json.getString("size"));
                    currentModel.setPrinters(json.getString("printers"));
                    currentModel.setTailDirection(json.getString("tailDirection"));

                    category = json.getString("category");
                    quantity = json.getString("quantity");
                    material = json.getString("material");

                    currentModel.setPaperdirection(json.getString("paperDirection"));
                    paperType = json.getString("papertype");

                    currentModel.setDescription(json.getString("description"));
                    barcode = json.getString("code");
                    templateId = json.getString("id");

                    // Posted after every field is stored, so bindModelToViews reads a complete
                    // set.
                    handler.sendEmptyMessage(1026);

                }
            };
        }
        // Only starts the request; this method returns before any reply arrives.
        HttpClient.requestWithCallback(this, url, requestParams, networkCallback);
    };

    /**
     * 获取前页传过来的模板
     */
    public void loadData()
    {
        // Builds a model that holds only the id and zone passed by the calling screen, then starts
        // both requests. Their replies can arrive in either order because each one updates its own
        // panel.
        String userId = KMApplication.getInstance().getUserId_2();

        currentModel = new BeanModel();
        currentModel.setmodelId(getIntent().getStringExtra("id"));
        currentModel.setZone(getIntent().getStringExtra("zone"));

        fetchModelInfo(currentModel.getZone(), currentModel.getModelId(), userId);
        loadInstances(userId, currentModel.getModelId());

        // The detail panel is shown first; the instance list stays hidden until btn_instance is
        // pressed.
        showDetailPanel();
    }

    /**
     * 初始化控件
     */
    public void initViews()
    {
        descriptionScroll = findViewById(R.id.ll_description);
        tailDirectionView = findViewById(R.id.tv_show_tailDirection);

        // Every clickable view is routed to onClick below, which switches on the view id.
        ViewUtil.setOnClickListener(this, R.id.btn_buying_pape, this);
        ViewUtil.setOnClickListener(this, R.id.btn_buying_printers, this);
        ViewUtil.setOnClickListener(this, R.id.ll_compatible, this);

        labelImageView = findViewById(R.id.iv_label_image);

        sizeView = findViewById(R.id.tv_show_tag_details_size);
        nameView = findViewById(R.id.tv_show_tag_details_name);

        instanceLayout = findViewById(R.id.ll_instance);
        ListView modelsView = findViewById(R.id.lv_instance);
        // The adapter holds this same list object and also gets the handler. loadInstances writes
        // into this list, so it must exist before loadData runs, and replacing it would need a new
        // adapter.
        modelList = new ArrayList<>();
        instanceAdapter = new FavouriteAdapter(modelList, this, handler);
        modelsView.setAdapter(instanceAdapter);

        ViewUtil.setOnClickListener(this, R.id.btn_newedit, this);
        ViewUtil.setOnClickListener(this, R.id.btn_instance, this);
        ViewUtil.setOnClickListener(this, R.id.btn_info, this);

        printersView = findViewById(R.id.tv_show_printers);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId()) {
            // Opens the template in the editor with the preview bitmap and the paper index derived
            // in bindModelToViews.
            case R.id.btn_newedit:
                CloudModelOpener.openLabel(this, currentModel,
                        previewBitmap,
                                paperTypeIndex, spacing, copies, orientation);
                break;
            // Both purchase buttons open the same screen. The paper button sends ids "1" with
            // buyingPaperContent, and the printer button sends ids "2" with the printer text
            // currently shown.
            case R.id.btn_buying_pape:
                intent = new Intent(this, PurchasePaperOrEquipmenActivity.class);
                intent.putExtra("ids", "1");
                intent.putExtra("content", buyingPaperContent);
                startActivity(intent);
                break;
            case R.id.btn_buying_printers:
                intent = new Intent(this, PurchasePaperOrEquipmenActivity.class);
                intent.putExtra("ids", "2");
                intent.putExtra("content", printersView.getText().toString());
                startActivity(intent);
                break;
            case R.id.btn_instance:
                showInstancePanel();
                break;
            case R.id.btn_info:
                showDetailPanel();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Views are bound before loadData starts the requests, because the reply handlers write
        // into them.
        super.onCreate(savedInstanceState);
        setHeaderTitle("模板详情");
        initViews();
        loadData();
    }
}
