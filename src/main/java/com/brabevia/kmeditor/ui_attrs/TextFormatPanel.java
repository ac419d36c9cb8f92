/*
 * Edits a RingElement's text layout: text mode, character and section spacing, line spacing mode
 * and value, horizontal alignment, an adjust flag, and start and end angles. initExtraAttrs shows
 * the editable-content and font sections, then initTextViews inflates the ring format view into
 * formatcontent and attaches the inherited valueListener to every control. refreshAttrs fills the
 * widgets from the element, and applyViewValues writes them back before calling the superclass. In
 * both, the explicit line space row is visible only when the line space mode is 4.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.element.PrintElement;
import app.element.RingElement;

public class TextFormatPanel extends ElementAttrPage {
    @SuppressLint("ClickableViewAccessibility")
    public TextFormatPanel(LabelEditActivity activity, LinearLayout container, PrintElement element) {
        super(activity, container, R.layout.labeledit_attrtextformat, element);
    }

    private KMMultiCheckView textModeCheck;
    private KMQuantityEdit cellSpaceView;
    private LinearLayout lineSpaceLayout;
    private KMQuantityEdit lineSpaceView;
    private KMMultiCheckView lineSpaceModeCheck;
    private KMQuantityEdit sectionSpaceView;
    private KMMultiCheckView horzAlignCheck;
    private ImageCheckView adjustCheck;
    private KMQuantityEdit angleStartView;
    private KMQuantityEdit angleEndView;


    private void initTextViews() {
        LinearLayout container = attrPageView.findViewById(R.id.formatcontent);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_attr_elementring_format, null);
        // The params are set before addView, so the view is added with them rather than with the
        // container's defaults.
        view.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view);

        textModeCheck = container.findViewById(R.id.mcTextMode);
        cellSpaceView = container.findViewById(R.id.editCellSpace);
        lineSpaceLayout = container.findViewById(R.id.ll_linespace);
        lineSpaceView = container.findViewById(R.id.tvLineSpace);
        lineSpaceModeCheck = container.findViewById(R.id.mcLineSpace);
        angleStartView=container.findViewById(R.id.qcAngleStart);
        angleEndView=container.findViewById(R.id.qcAngleEnd);
        sectionSpaceView=container.findViewById(R.id.editSectionSpace);
        horzAlignCheck=container.findViewById(R.id.mcHorzAlign);

        textModeCheck.setOnValueChangedListener(valueListener);
        cellSpaceView.setOnValueChangedListener(valueListener);
        lineSpaceView.setOnValueChangedListener(valueListener);
        lineSpaceModeCheck.setOnValueChangedListener(valueListener);
        sectionSpaceView.setOnValueChangedListener(valueListener);
        horzAlignCheck.setOnValueChangedListener(valueListener);
        angleStartView.setOnValueChangedListener(valueListener);
        angleEndView.setOnValueChangedListener(valueListener);

        // The adjust control is read as a checked flag, unlike the quantity and multi-check
        // controls above.
        adjustCheck = container.findViewById(R.id.imgChkAdjust);
        adjustCheck.setOnValueChangedListener(valueListener);

    }

    @Override
    protected void initExtraAttrs() {
        setEditContentVisible(true);        //可编辑内容
        setFontPanelVisible(true);          //字符参数
        initTextViews();                    //文本参数
    }

    @Override
    protected boolean applyViewValues() {
        // A true result from saveLockState() leaves the element unchanged and returns false.
        if (saveLockState()) return false;
        RingElement telem = (RingElement)element;
        telem.textMode = textModeCheck.getSelection();
        telem.sectionSpace = sectionSpaceView.getQuantity();

        telem.cellSpace = cellSpaceView.getQuantity();
        // The mode is stored on the element and kept locally to drive the row visibility on the
        // next line.
        int lineSpaceMode = telem.lineSpaceMode = lineSpaceModeCheck.getSelection();
        lineSpaceLayout.setVisibility(lineSpaceMode == 4 ? View.VISIBLE : View.GONE);
        // lineSpace is written even when its row is hidden, so the last entered value is kept for
        // when mode 4 is chosen again.
        telem.lineSpace = lineSpaceView.getQuantity();
        telem.horzAlignMode = horzAlignCheck.getSelection();
        telem.checkAdjust = adjustCheck.isChecked();
        // Angles are stored as int, so fractions are truncated toward zero; for example 45.7
        // becomes 45.
        telem.angleStart=(int) angleStartView.getQuantity();
        telem.angleEnd=(int) angleEndView.getQuantity();

        return super.applyViewValues();
    }


    @Override
    public void refreshAttrs() {
        RingElement elem = (RingElement) element;
        textModeCheck.setSelection(elem.textMode);
        cellSpaceView.setQuantity(elem.cellSpace);
        lineSpaceModeCheck.setSelection(elem.lineSpaceMode);
        lineSpaceLayout.setVisibility(elem.lineSpaceMode == 4 ? View.VISIBLE : View.GONE);
        lineSpaceView.setQuantity(elem.lineSpace);
        sectionSpaceView.setQuantity(elem.sectionSpace);
        horzAlignCheck.setSelection(elem.horzAlignMode);
        adjustCheck.setChecked(elem.checkAdjust);
        // The int angles go back into the quantity widgets, so after a refresh they show whole
        // numbers.
        angleStartView.setQuantity(elem.angleStart);
        angleEndView.setQuantity(elem.angleEnd);

        super.refreshAttrs();
    }

}
