/*
 * Edits a text element's format: text mode, cell, line and section spacing, alignment, vertical
 * layout and three auto-size switches. initView shows the content and font groups, sets up the
 * font controls, then inflates and binds the text format layout. showProperty copies ElementText
 * fields into the controls and saveProperty copies every field back. The line-space editor row is
 * visible only when the line-space mode is 4. A local listener keeps auto-adjust exclusive with
 * auto-width and auto-height and saves at once.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnValueChangedListener;

public class LabelEditAttrText extends LabelEditAttrBase {
    private LinearLayout ll_linespace;
    private KMMultiCheckView mcTextMode, mcLineSpace, mcHorzAlign, mcVertAlign;
    private KMQuantityEdit editCellSpace, tvLineSpace, editSectionSpace;
    private ImageCheckView switchChkAdjust, switchChkWidth, switchChkHeight, switchVertical;

    public LabelEditAttrText(LabelEditActivity aty, LinearLayout attrtab, ElementBase ele) {
        super(aty, attrtab, R.layout.labeledit_attrtextformat, ele);
    }

    /**
     * Font tips and font controls are set up before the text format layout is inflated and added
     * below them.
     */
    protected void initView(){
        super.initView();
        setContentGroupVisibility(true);
        setFontGroupVisibility(true);
        fontTipInit();
        setFontProperty();
        setTextFormatProperty();
    }

    private void setTextFormatProperty()
    //格式布局
    {
        LinearLayout formatLayout = attrview.findViewById(R.id.formatcontent);
        View itemView = LayoutInflater.from(_labelActivity).inflate(R.layout.view_attr_elementtext_format, null);
        itemView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        formatLayout.addView(itemView);

        mcTextMode = formatLayout.findViewById(R.id.mcTextMode);
        editCellSpace = formatLayout.findViewById(R.id.editCellSpace);
        tvLineSpace = formatLayout.findViewById(R.id.tvLineSpace);
        mcLineSpace = formatLayout.findViewById(R.id.mcLineSpace);
        ll_linespace = formatLayout.findViewById(R.id.ll_linespace);
        editSectionSpace = formatLayout.findViewById(R.id.editSectionSpace);
        mcHorzAlign = formatLayout.findViewById(R.id.mcHorzAlign);
        mcVertAlign = formatLayout.findViewById(R.id.mcVertAlign);
        // The value controls and the vertical switch report to the shared listener; the three
        // auto-size switches get the local listener below.
        mcTextMode.setOnValueChangedListener(myValueChangedListener);
        editCellSpace.setOnValueChangedListener(myValueChangedListener);
        tvLineSpace.setOnValueChangedListener(myValueChangedListener);
        mcLineSpace.setOnValueChangedListener(myValueChangedListener);
        editSectionSpace.setOnValueChangedListener(myValueChangedListener);
        mcHorzAlign.setOnValueChangedListener(myValueChangedListener);
        mcVertAlign.setOnValueChangedListener(myValueChangedListener);

        switchChkAdjust = formatLayout.findViewById(R.id.imgAutoAdjust);
        switchChkWidth = formatLayout.findViewById(R.id.imgAutoWidth);
        switchChkHeight = formatLayout.findViewById(R.id.imgAutoHeight);
        switchVertical = formatLayout.findViewById(R.id.switchVertical);

        // Only user-made changes are handled. Turning auto-adjust on clears auto-width and
        // auto-height, turning either of those on clears auto-adjust, and turning any switch off
        // leaves the others alone.
        OnValueChangedListener listener = new OnValueChangedListener()
        {
            @Override
            public void onValueChanged(View v, Object oldVal, Object newVal, boolean userSet)
            {
                if (userSet)
                {
                    int viewId = v.getId();
                    if ((Boolean) newVal)
                    {
                        if (viewId == R.id.imgAutoAdjust)
                        {
                            switchChkWidth.setChecked(false);
                            switchChkHeight.setChecked(false);
                        } else if (viewId == R.id.imgAutoWidth || viewId == R.id.imgAutoHeight) {
                            switchChkAdjust.setChecked(false);
                        }
                    }
                    // Every user change on these switches is saved at once, including turning one
                    // off.
                    saveProperty();
                }
            }

            @Override
            public void onLimitReached(View v) {}
        };
        switchChkAdjust.setOnValueChangedListener(listener);
        switchChkWidth.setOnValueChangedListener(listener);
        switchChkHeight.setOnValueChangedListener(listener);
        switchVertical.setOnValueChangedListener(myValueChangedListener);
    }

    @Override
    public void showProperty()
    {
        ElementText te = (ElementText) m_ele;

        mcTextMode.setSelection(te.textMode);
        editCellSpace.setQuantity(te.cellSpace);
        mcLineSpace.setSelection(te.lineSpaceMode);
        // The line-space editor row is shown only for mode 4.
        ll_linespace.setVisibility(te.lineSpaceMode == 4 ? View.VISIBLE : View.GONE);
        tvLineSpace.setQuantity(te.lineSpace);
        editSectionSpace.setQuantity(te.sectionSpace);
        mcHorzAlign.setSelection(te.horzAlignMode);
        mcVertAlign.setSelection(te.vertAlignMode);
        // When chkAdjust is set, autoWidth and autoHeight are cleared on the element itself before
        // the switches read them, so showing the page also applies the exclusive rule.
        switchChkAdjust.setChecked(te.chkAdjust);
        if (te.chkAdjust)
        {
            te.autoHeight = false;
            te.autoWidth = false;
        }
        switchChkWidth.setChecked(te.autoWidth);
        switchChkHeight.setChecked(te.autoHeight);
        switchVertical.setChecked(te.vertical);

        super.showProperty();
    }

    @Override
    protected boolean saveProperty() {
        // A locked element is left unchanged and the save reports false.
        if (chkLocked()) return false;
        ElementText te = (ElementText) m_ele;

        te.textMode = mcTextMode.getSelection();
        te.cellSpace = editCellSpace.getQuantity();
        te.lineSpaceMode = mcLineSpace.getSelection();
        // The visibility is updated on save as well as on show, so it always follows the mode just
        // read.
        ll_linespace.setVisibility(te.lineSpaceMode == 4 ? View.VISIBLE : View.GONE);
        te.lineSpace = tvLineSpace.getQuantity();
        te.sectionSpace = editSectionSpace.getQuantity();
        te.horzAlignMode = mcHorzAlign.getSelection();
        te.vertAlignMode = mcVertAlign.getSelection();
        // Every field is overwritten from the current controls, whichever control caused the save.
        te.vertical = switchVertical.isChecked();
        te.chkAdjust = switchChkAdjust.isChecked();
        te.autoWidth = switchChkWidth.isChecked();
        te.autoHeight = switchChkHeight.isChecked();

        return super.saveProperty();
    }
}
