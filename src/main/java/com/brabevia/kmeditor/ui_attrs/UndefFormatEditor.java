/*
 * Property page for elements without a dedicated editor. initExtraAttrs hides the content editor
 * and adds the table-cell control panel to the format area. For TEXT, BARCODE1D and BARCODE2D it
 * also adds the matching format layout, then hides the font panel and shows the page. Value and
 * refresh handling is left to the base class. onFuncTouched rebuilds and redraws for ids up to 8
 * when the label has elements, and onActivityResult passes on only RESULT_OK results.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.element.PrintElement;

import java.util.List;

// 未定义对象属性
public class UndefFormatEditor extends ElementAttrPage {

    @SuppressLint("ClickableViewAccessibility")
    public UndefFormatEditor(LabelEditActivity activity, LinearLayout pageParent, PrintElement e) {
        super(activity, pageParent, R.layout.labeledit_attr_undef_head, e);
    }

    private void buildFormatViews() {
        LinearLayout plPage = (LinearLayout)attrPageView.findViewById(R.id.formatcontent);
        //显示单元格控制面板
        View cellpnl = LayoutInflater.from(activity).inflate(R.layout.view_element_tablecell_ctrl, null);
        cellpnl.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        plPage.addView(cellpnl);
        View view = null;
        WindowManager.LayoutParams params = null;

        switch (element.type) {
            case TEXT: //文字属性
                view = LayoutInflater.from(activity).inflate(R.layout.view_attr_elementtext_format, null);
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                break;

            case BARCODE1D: {
                //一维码属性页
                view = LayoutInflater.from(activity).inflate(R.layout.view_element_1dbarcode_format, null);
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                break;
            }
            case BARCODE2D:
                //二维码属性页
                view = LayoutInflater.from(activity).inflate(R.layout.view_element_2dbarcode_format, null);
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                break;

            default:
                // Other types return here, and the cell panel is the only view added.
                return ;
        }

        //添加具体属性页
        view.setLayoutParams(params);
        plPage.addView(view);

    }

    @Override
    protected void initExtraAttrs() {
        // buildFormatViews runs between the two visibility calls, and showAttrPage comes last,
        // after the views exist.
        setEditContentVisible(false);
        buildFormatViews();
        setFontPanelVisible(false);

        showAttrPage();
    }

    @Override
    protected boolean applyViewValues() {
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        switch(element.type) {
            case BARCODE1D: //一维码属性页

                break;
            case TEXT: //文字属性
                break;
            case BARCODE2D:
                //二维码属性页
                break;
        }
        super.refreshAttrs();
    }

    /***** 自定义功能区菜单******/
    @Override
    protected void onFuncTouched(int FuncId) {
        // Ids above 8, and an empty label, do nothing. Otherwise no attribute changes here; the
        // bitmap is rebuilt and the label redrawn.
        if (FuncId > 8) {
            return;
        }
        List<PrintElement> l = activity.editorView.label.elements;
        if (l.size() == 0) {
            return;
        }

        element.buildBitmap();
        activity.editorView.redrawLabel();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK returns false without reaching the base class.
        if (resultCode != Activity.RESULT_OK){
            return false;
        }
        data.getIntExtra("type", -1);
        data.getFloatExtra("type", -1f);
        return super.onActivityResult(requestCode, resultCode, data);
    }

}
