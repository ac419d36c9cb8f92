/*
 * Sets up the attribute page for a table cell. It hides the content and font groups and fills the
 * format group with a cell-control layout. TEXT, BARCODE1D and BARCODE2D elements also get the
 * matching format layout. Actions only redraw, and showing, saving and activity results are left
 * to the base class.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;

public class LabelEditAttrTableCell extends LabelEditAttrBase
{
    private ImageView ib_gen;
    private KMMultiCheckView mcCellType;

    public LabelEditAttrTableCell(LabelEditActivity aty, LinearLayout attrtab, ElementBase ele)
    {
        super(aty, attrtab, R.layout.labeledit_attr_undef_head, ele);
    }

    @Override
    protected void initView()
    {
        // The format group is built before showPageAttr, so the inflated layouts are already in
        // place when the page is shown.
        super.initView();
        setContentGroupVisibility(false);
        setFormatGroupProperty();
        setFontGroupVisibility(false);

        showPageAttr();
    }
    private void setFormatGroupProperty()
    {
        LinearLayout formatLayout = attrview.findViewById(R.id.formatcontent);
        View itemView0 = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_tablecell_ctrl, null);
        itemView0.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        formatLayout.addView(itemView0);

        // Element types other than these three get only the cell-control layout.
        switch (m_ele.type)
        {
            case TEXT:
                View itemView1 = LayoutInflater.from(_labelActivity).inflate(R.layout.view_attr_elementtext_format, null);
                itemView1.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                formatLayout.addView(itemView1);
                break;

            case BARCODE1D:
                View itemView2 = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_1dbarcode_format, null);
                itemView2.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                formatLayout.addView(itemView2);
                break;

            case BARCODE2D:
                View itemView3 = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_2dbarcode_format, null);
                itemView3.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                formatLayout.addView(itemView3);
                break;
        }
    }

    //=======================属性页操作响应函数==========================
    @Override
    protected void doAction(int act)
    {
        // Uses the same guards as the other attribute pages; any action that passes only rebuilds
        // the bitmap and refreshes, with no change to the element.
        if (act > 8) return;
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0) return;

        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }

    @Override
    public boolean doActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // Results other than OK are reported as not handled; OK results go on to the base class.
        if (resultCode != Activity.RESULT_OK) return false;
        int type             = returnIntent.getIntExtra("type", -1);
        float expand        = returnIntent.getFloatExtra("type", -1);

        return super.doActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void showProperty()
    {
        switch (m_ele.type)
        {
            case TEXT:
                break;
            case BARCODE1D:
                break;
            case BARCODE2D:
                break;
        }
        super.showProperty();
    }


    /**
     *保存属性到元素实体中
     */
    @Override
    protected boolean saveProperty()
    {
        return super.saveProperty();

    }

}
