/*
 * Shows and edits a text element's layout properties: text mode, character, line and section
 * spacing, indent, alignment, the auto-fit, manual-wrap and vertical checks, and two follow names.
 * initExtraAttrs shows the content editor and font panel, then buildViews binds the views.
 * refreshAttrs copies the TextElement's fields into the views, and applyViewValues copies every
 * field back on each call, whatever changed. The line-spacing row is visible only while
 * lineSpaceMode is 4, and the check listener keeps font auto-fit apart from box width and height
 * auto-fit.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.element.PrintElement;
import app.element.TextElement;
import app.print.progress.InputDialog;
import app.print.progress.InputCallback;

// 文本对象属性
public class TextFormatEditor extends ElementAttrPage {

    //文本属性部分
    private KMMultiCheckView textMode; //文本模式(单行/多行)
    //间距控制
    private KMQuantityEdit cellSpace; //字间距
    private LinearLayout lineSpaceLayout; //行间距(大模式情况下)
    private KMQuantityEdit lineSpace; //行间距小数位
    private KMMultiCheckView lineSpaceMode; //行间距模式
    private KMQuantityEdit sectionSpace; //段间距
    private KMQuantityEdit sectionIndent; //段落缩进
    private KMMultiCheckView horzAlign, vertAlign; //排版方式

    private ImageCheckView adjustCheck; //字体自适应
    /**
     * manualCheck shares the check listener below. It takes no part in the auto-fit exclusivity.
     */
    private ImageCheckView manualCheck; //手动换行
    private ImageCheckView autoWidthCheck; //文本框宽度自适应
    private ImageCheckView autoHeightCheck; //文本框高度自适应

    private ImageCheckView verticalCheck; //竖向文本

    /**
     * applyViewValues reads followFont and followVert from these views, so the follow dialogs
     * write here before applying.
     */
    private TextView followPosText, followFontText; //位置/字体跟随名

    @SuppressLint("ClickableViewAccessibility")
    public TextFormatEditor(LabelEditActivity activity, LinearLayout pageParent, PrintElement e) {
        super(activity, pageParent, R.layout.labeledit_attrtextformat, e);
    }

    private void buildViews() {
        LinearLayout plPage = (LinearLayout)attrPageView.findViewById(R.id.formatcontent);
        // With plPage as root, the layout is attached to it and inflate returns plPage itself, so
        // the next line sets plPage's own params.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_attr_elementtext_format, plPage);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        textMode = plPage.findViewById(R.id.mcTextMode);
        cellSpace = plPage.findViewById(R.id.editCellSpace);
        lineSpaceLayout = plPage.findViewById(R.id.ll_linespace);
        lineSpace = plPage.findViewById(R.id.tvLineSpace);
        lineSpaceMode = plPage.findViewById(R.id.mcLineSpace);
        sectionSpace = plPage.findViewById(R.id.editSectionSpace);
        sectionIndent = plPage.findViewById(R.id.editSectionIndent);
        horzAlign = plPage.findViewById(R.id.mcHorzAlign);
        vertAlign = plPage.findViewById(R.id.mcVertAlign);
        textMode.setOnValueChangedListener(valueListener);
        cellSpace.setOnValueChangedListener(valueListener);
        lineSpace.setOnValueChangedListener(valueListener);
        lineSpaceMode.setOnValueChangedListener(valueListener);
        sectionSpace.setOnValueChangedListener(valueListener);
        sectionIndent.setOnValueChangedListener(valueListener);
        horzAlign.setOnValueChangedListener(valueListener);
        vertAlign.setOnValueChangedListener(valueListener);

        adjustCheck = plPage.findViewById(R.id.imgChkAdjust);
        manualCheck = plPage.findViewById(R.id.imgChkManual);
        autoWidthCheck = plPage.findViewById(R.id.imgAutoWidth);
        autoHeightCheck = plPage.findViewById(R.id.imgAutoHeight);

        verticalCheck = plPage.findViewById(R.id.switchVertical);

        followPosText = plPage.findViewById(R.id.tvfollowpos);
        followFontText = plPage.findViewById(R.id.tvfollowfont);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_followpos, followClickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_followfont, followClickListener);
        // 字体自适应与文本框宽/高自适应互斥
        OnMultiCheckChangedListener checkListener = new OnMultiCheckChangedListener() {
            @Override
            public void onTouchStart(View view) {
            }

            @Override
            public void onValueChanged(View v, Object oldv, Object newv, boolean fromUser) {
                if (fromUser) {
                    int id = v.getId();
                    boolean set = (Boolean)newv;
                    if (set) {
                        if (id == R.id.imgChkAdjust) { //字体自适应
                            autoWidthCheck.setChecked(false);
                            autoHeightCheck.setChecked(false);
                        } else if (id == R.id.imgAutoWidth || id == R.id.imgAutoHeight) {//文本框宽/高度自适应
                            adjustCheck.setChecked(false);
                        }
                    }
                    // Runs after the unchecks, so the element receives the cleared flags in the
                    // same pass.
                    applyViewValues();
                }
            }
        };
        adjustCheck.setOnValueChangedListener(checkListener);
        autoWidthCheck.setOnValueChangedListener(checkListener);
        autoHeightCheck.setOnValueChangedListener(checkListener);
        manualCheck.setOnValueChangedListener(checkListener);

        verticalCheck.setOnValueChangedListener(valueListener);
    }

    @Override
    protected void initExtraAttrs() {
        // The content editor and font panel are turned on before the format views are built.
        setEditContentVisible(true);
        setFontPanelVisible(true);
        buildViews();
    }

    @Override
    protected boolean applyViewValues() {
        if (saveLockState()) {
            return false;
        }

        TextElement e = (TextElement) element;
        // The whole element is rewritten from the views on each call, not just the field whose
        // view changed.
        e.textMode = textMode.getSelection();
        e.cellSpace = cellSpace.getQuantity();
        e.lineSpaceMode = lineSpaceMode.getSelection();
        // Visibility is also set here, not only in refreshAttrs, so picking mode 4 shows the row
        // at once.
        lineSpaceLayout.setVisibility((e.lineSpaceMode == 4) ? View.VISIBLE : View.GONE);
        e.lineSpace = lineSpace.getQuantity();
        e.sectionSpace = sectionSpace.getQuantity();
        // The indent is stored as a whole number; the cast drops any fraction.
        e.sectionIndentWord = (int)sectionIndent.getQuantity();
        e.horzAlignMode = horzAlign.getSelection();
        e.vertAlignMode = vertAlign.getSelection();

        e.vertical = verticalCheck.isChecked();
        e.adjustEnabled = adjustCheck.isChecked();
        e.manualEnabled = manualCheck.isChecked();
        e.autoWidth = autoWidthCheck.isChecked();
        e.autoHeight = autoHeightCheck.isChecked();
        e.followFont = followFontText.getText().toString();
        e.followVert = followPosText.getText().toString();

        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        TextElement e = (TextElement) element;
        //文本内容属性部分
        textMode.setSelection(e.textMode);
        cellSpace.setQuantity(e.cellSpace);
        lineSpaceMode.setSelection(e.lineSpaceMode);
        lineSpaceLayout.setVisibility((e.lineSpaceMode == 4) ? View.VISIBLE : View.GONE);
        lineSpace.setQuantity(e.lineSpace);
        sectionSpace.setQuantity(e.sectionSpace);
        sectionIndent.setQuantity(e.sectionIndentWord);
        horzAlign.setSelection(e.horzAlignMode);
        vertAlign.setSelection(e.vertAlignMode);

        manualCheck.setChecked(e.manualEnabled);
        adjustCheck.setChecked(e.adjustEnabled);
        // Refreshing also changes the element. With font auto-fit on, its autoWidth and autoHeight
        // are cleared before the checks are set, the same rule the check listener enforces.
        if (e.adjustEnabled) {
            e.autoWidth = e.autoHeight = false;
        }
        autoWidthCheck.setChecked(e.autoWidth);
        autoHeightCheck.setChecked(e.autoHeight);
        verticalCheck.setChecked(e.vertical);

        followPosText.setText(e.followVert);
        followFontText.setText(e.followFont);

        // The base refresh runs last here, after the text views are filled.
        super.refreshAttrs();
    }

    /**
     * Each follow button opens an InputDialog seeded with the element's current name. onInput puts
     * the entry in the matching text view, applies it through applyViewValues and returns true.
     * Any other id returns before a dialog is created.
     */
    protected View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog dlg = null;
            switch(v.getId()) {
                case R.id.ib_followpos:
                    dlg = new InputDialog(activity, "位置跟随名", ((TextElement)element).followVert, new InputCallback() {
                        @Override
                        public boolean onInput(String content) {
                            followPosText.setText(content);
                            applyViewValues();
                            return true;
                        }
                    });
                    break;
                case R.id.ib_followfont:
                    dlg = new InputDialog(activity, "字体跟随名", ((TextElement)element).followFont, new InputCallback() {
                        @Override
                        public boolean onInput(String content) {
                            followFontText.setText(content);
                            applyViewValues();
                            return true;
                        }
                    });
                    break;
                default:
                    return;
            }
            dlg.show();
        }
    };
}
