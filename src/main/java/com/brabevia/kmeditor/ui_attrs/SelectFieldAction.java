/*
 * Once the storage permission prompt finishes, opens the data source screen in field-selection
 * mode for the outer toolbar's label.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Intent;

import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmlib.kmapi.KMConfig;

import app.permission.StoragePermissionTip;

class SelectFieldAction extends StoragePermissionTip
{
    /**
     * This toolbar's activity supplies the label and launches the screen.
     */
    final InsertToolBar outer;

    SelectFieldAction(InsertToolBar outer)
    {
        this.outer = outer;
    }

    @Override
    public void onResult(boolean isSuccess)
    {
        //打开数据源页面，选择字段
        Intent intent = new Intent();
        // The screen receives the label's dataUrl and reports back under request code
        // KMConfig.VV_DATASOURCE.
        intent.putExtra("action", "SELECT_FIELD");
        intent.putExtra("url", outer.activity.editorView.label.dataUrl);
        intent.setClass(outer.activity, KMDatasourceLabelActvity.class);
        outer.activity.startActivityForResult(intent, KMConfig.VV_DATASOURCE);
    }

}
