/*
 * Builds the text-format attribute panel for a ring element. After the base view is set up, it
 * turns on the content and font groups and prepares font tips and font properties. It then
 * inflates the ring format layout and binds text mode, spacing, alignment, auto-adjust and start
 * and end angle widgets, each reporting to the inherited myValueChangedListener. showProperty
 * fills the widgets from ElementRing, and saveProperty writes them back unless chkLocked reports a
 * lock, then the base class runs. The line-space row is visible only in line-space mode 4.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRing;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class LabelEditAttrRing extends LabelEditAttrBase {
    private KMMultiCheckView mcHorzAlign;
    private KMMultiCheckView mcTextMode;
    private KMQuantityEdit editSectionSpace;
    private KMQuantityEdit editCellSpace;
    private ImageCheckView switchChkAdjust;
    private KMMultiCheckView mcLineSpace;
    private KMQuantityEdit tvLineSpace;
    private KMQuantityEdit qcAngleStart;
    private KMQuantityEdit qcAngleEnd;
    private LinearLayout ll_linespace;

    public LabelEditAttrRing(LabelEditActivity activity, LinearLayout attrsPanel, ElementBase m_ele) {
        // Unlike the line, RFID and shape panels, the constructor does not call showPageAttr;
        // initView calls it at the end of its setup instead.
        super(activity, attrsPanel, R.layout.labeledit_attrtextformat, m_ele);
    }

    @Override
    protected void initView() {
        super.initView();
        setContentGroupVisibility(true);
        setFontGroupVisibility(true);
        fontTipInit();
        setFontProperty();
        setTextFormatProperty();
        // showPageAttr comes last, after the font widgets and all ring format widgets have been
        // bound.
        showPageAttr();
    }

    private void setTextFormatProperty() {
        LinearLayout layout = attrview.findViewById(R.id.formatcontent);
        View layout2 = LayoutInflater.from(_labelActivity).inflate(R.layout.view_attr_elementring_format, null);
        layout2.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        layout.addView(layout2);

        //<!--文字类型-->
        mcTextMode = layout.findViewById(R.id.mcTextMode);
        //<!--字距-->
        editCellSpace = layout.findViewById(R.id.editCellSpace);
        //<!--行距-->
        tvLineSpace = layout.findViewById(R.id.tvLineSpace);
        // mcLineSpace selects the spacing mode, while tvLineSpace holds the spacing value.
        // ll_linespace below is shown only for mode 4.
        mcLineSpace = layout.findViewById(R.id.mcLineSpace);
        qcAngleStart = layout.findViewById(R.id.qcAngleStart);
        qcAngleEnd = layout.findViewById(R.id.qcAngleEnd);

        ll_linespace = (LinearLayout) layout.findViewById(R.id.ll_linespace);

        //<!--断闭距-->
        editSectionSpace = layout.findViewById(R.id.editSectionSpace);
        //<!--水平对齐方式-->
        mcHorzAlign = layout.findViewById(R.id.mcHorzAlign);

        // These eight widgets share myValueChangedListener; the auto-adjust switch is hooked to
        // the same listener below.
        mcTextMode.setOnValueChangedListener(myValueChangedListener);
        editCellSpace.setOnValueChangedListener(myValueChangedListener);
        tvLineSpace.setOnValueChangedListener(myValueChangedListener);
        mcLineSpace.setOnValueChangedListener(myValueChangedListener);
        editSectionSpace.setOnValueChangedListener(myValueChangedListener);
        mcHorzAlign.setOnValueChangedListener(myValueChangedListener);
        qcAngleStart.setOnValueChangedListener(myValueChangedListener);
        qcAngleEnd.setOnValueChangedListener(myValueChangedListener);

        switchChkAdjust = layout.findViewById(R.id.imgAutoAdjust);
        switchChkAdjust.setOnValueChangedListener(myValueChangedListener);
    }

    @Override
    public void showProperty() {
        ElementRing element = (ElementRing) m_ele;
        mcTextMode.setSelection(element.textMode);
        editCellSpace.setQuantity(element.cellSpace);
        mcLineSpace.setSelection(element.lineSpaceMode);

        // Mode 4 is the only mode that shows the line-space row; any other mode hides it.
        ll_linespace.setVisibility(element.lineSpaceMode == 4 ? View.VISIBLE : View.GONE);

        tvLineSpace.setQuantity(element.lineSpace); //行间距值
        editSectionSpace.setQuantity(element.sectionSpace); //断闭距
        mcHorzAlign.setSelection(element.horzAlignMode);   //水平对齐方式
        switchChkAdjust.setChecked(element.chkAdjust);  //自动调整
        qcAngleStart.setQuantity(element.angleStart);
        qcAngleEnd.setQuantity(element.angleEnd);
        super.showProperty();
    }

    @Override
    protected boolean saveProperty() {
        if (chkLocked())
            return false;

        ElementRing element = (ElementRing) m_ele;
        element.textMode = mcTextMode.getSelection();
        element.sectionSpace = editSectionSpace.getQuantity();
        element.cellSpace = editCellSpace.getQuantity();
        element.lineSpaceMode = mcLineSpace.getSelection();

        // The row's visibility is recomputed from the mode just saved so it follows a change made
        // in the selector.
        ll_linespace.setVisibility(element.lineSpaceMode == 4 ? View.VISIBLE : View.GONE);

        element.lineSpace = tvLineSpace.getQuantity();
        element.horzAlignMode = mcHorzAlign.getSelection();
        element.chkAdjust = switchChkAdjust.isChecked();

        // Angles are stored as ints, so the cast truncates fractional quantities toward zero; for
        // example, 45.9 becomes 45.
        element.angleStart = (int)qcAngleStart.getQuantity();
        element.angleEnd = (int)qcAngleEnd.getQuantity();

        return super.saveProperty();
    }
}
