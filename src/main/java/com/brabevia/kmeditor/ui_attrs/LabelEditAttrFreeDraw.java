/*
 * Builds the property panel for a freehand drawing element. doContent is overridden so editing
 * content opens BrushesActivity in update mode with request code 112. The element and its image
 * are passed through static fields in KMEditorGlobal instead of the intent. doAction rebuilds the
 * element's bitmap and redraws the label.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Intent;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.brushdraw.BrushesActivity;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFreeDraw;

public class LabelEditAttrFreeDraw extends LabelEditAttrBase {

    public LabelEditAttrFreeDraw(LabelEditActivity activity, LinearLayout layout_attr, ElementBase ele) {
        super(activity, layout_attr, R.layout.labeledit_attrlinehead, ele);

    }

    //重新定义内容功能
    protected void doContent() {
        Intent intent = new Intent();
        intent.putExtra("mode", "update");
        // Both globals must be set before the activity starts, because the intent carries only the
        // mode flag.
        KMEditorGlobal.g_eleimage = ((ElementFreeDraw) m_ele).image;
        KMEditorGlobal.g_ele = m_ele;
        intent.setClass(_labelActivity, BrushesActivity.class);
        _labelActivity.startActivityForResult(intent, 112);
    }


    public void showProperty() {
        super.showProperty();

    }

    @Override
    public boolean saveProperty() {
        // A locked element fails the save without reaching the base class.
        if (this.chkLocked()) {
            return false;
        }

        return super.saveProperty();
    }

    // 执行动作
    protected void doAction(int which) {
        // 检查是否空白页面
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0)
            return;

        // The bitmap is rebuilt before the refresh so the label view draws the current drawing,
        // whatever action code was passed.
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }

}
