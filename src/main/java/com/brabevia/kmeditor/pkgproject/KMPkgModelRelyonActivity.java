/*
 * Displays the fields of a ModelItemInfo passed in the "model" extra: model id, item id, printer
 * type, label id and label path. It also lets the user add a label path for that item. The
 * add-path icon starts KMPkgFile_AddActivity with type "item" plus the model and item ids, and the
 * title is set through BaseActivity.
 */
package com.brabevia.kmeditor.pkgproject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.model.ModelItemInfo;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMComboBox;

public class KMPkgModelRelyonActivity extends BaseActivity implements View.OnClickListener {


    Handler actHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int id = msg.what;
        }


    };

    /**
     * Overrides BaseActivity to name this screen's layout resource.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmpkg_model_item;
    }


    ModelItemInfo model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("编辑打印依赖标签路径");
        ViewUtil.setOnClickListener(this, R.id.iv_addpath, this);

        KMComboBox combox = findViewById(R.id.kc_printertype);
        TextView tvLabelId = findViewById(R.id.tv_labelid);

        Intent intent = getIntent();
        model = intent.getParcelableExtra("model");

        // Without the extra an empty ModelItemInfo is used, so the text setters and the add-path
        // click still have an object to read.
        if(model==null) model = new ModelItemInfo();

        ViewUtil.setTextAndGet(this, R.id.tv_modelid, model.modelId);
        ViewUtil.setTextAndGet(this, R.id.tv_itemid, model.itemId);
        ViewUtil.setTextAndGet(this, R.id.kc_printertype, model.printerType);
        ViewUtil.setTextAndGet(this, R.id.tv_labelid, model.labelId);
        ViewUtil.setTextAndGet(this, R.id.tv_labelpath, model.labelPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_addpath:
                Intent itAddModel = new Intent(this, KMPkgFile_AddActivity.class);
                itAddModel.putExtra("type", "item");
                // model is not null here, because onCreate replaces a missing extra before any
                // click can arrive.
                itAddModel.putExtra("modelid", model.modelId);
                itAddModel.putExtra("itemid", model.itemId);
                startActivity(itAddModel);
                break;
            default:
                break;
        }
    }
}
