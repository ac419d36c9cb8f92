/*
 * Shows a label on screen for editing. It takes the first model returned by ModelDatabase and
 * loads its label through LabelManager, or builds a sample label with one text element when
 * nothing is stored. drawLabel then paints the label's rendered preview as the root layout's
 * background. Over that it places a live view for each image or text element, positioned by
 * converting the element's millimetre box to pixels, so typed fields sit on top of the render.
 */
package com.brabevia.kmeditor.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;

import app.screen.ScreenUtil;
import app.element.ImageElement;
import app.element.Label;
import app.element.PrintElement;
import app.element.TextElement;

import java.util.ArrayList;
import java.util.List;

public class KMEditorContentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Receives both the preview background and the per-element overlay views, so it must be
     * assigned before drawLabel runs.
     */
    private RelativeLayout layoutRoot;

    private List<BeanModel> labelList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmeditor_content;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitleText("我的标签--一个示例");

        findViewById(R.id.goback).setOnClickListener(this);

        labelList = new ArrayList<>();
        // The query arguments are fixed. A null or empty result leaves labelList empty, which
        // selects the sample label below.
        List<BeanModel> items = ModelDatabase.queryModels(
                0, new String[0], null,
                null, 0);

        if (items != null && items.size() > 0) {
            labelList.addAll(items);
        }

        layoutRoot = (RelativeLayout) findViewById(R.id.lblview);

        // Only visible until drawLabel replaces the background with the rendered preview.
        layoutRoot.setBackgroundColor(Color.LTGRAY);

        Label label ;

        if (labelList.size() > 0){
            BeanModel model = labelList.get(0);
            // Only the first stored model is displayed; any further entries in labelList are not
            // used on this screen.
            label = LabelManager.loadLabel(model.modelid,model.localPath,true);
        }else {
            label = new Label("测试",60, 40);

            TextElement textE = new TextElement(label, "", 10, 10, 100, 40, 0, 0, 1);
            label.elements.add(textE);
        }

        drawLabel(label);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.goback) {
            this.finish();
        }
    }


    /**
     * Overlays line up with the preview because both use the element's own left, top, breadth and
     * height, converted with ScreenUtil.mmToPx and truncated to whole pixels. Elements that are
     * neither image nor text get no overlay.
     */
    private void drawLabel(Label label) {
        Bitmap bm = label.renderPreview();

        layoutRoot.setBackground(new BitmapDrawable(getResources(), bm));


        for (int i = 0; i < label.elements.size(); i++) {
            PrintElement cellModel = label.elements.get(i);

            int left = (int) ScreenUtil.mmToPx(cellModel.left);
            int top = (int) ScreenUtil.mmToPx(cellModel.top);
            int w = (int) ScreenUtil.mmToPx(cellModel.breadth);
            int h = (int) ScreenUtil.mmToPx(cellModel.height);

            if (cellModel.type == PrintElement.ElementType2.IMAGE) {
                ImageElement bitmapCellModel = (ImageElement) cellModel;
                // The bitmap has to be built before renderedBitmap is read for the ImageView.
                bitmapCellModel.buildBitmap();

                ImageView imageView = new ImageView(this);
                RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(w, h);
                imageLp.setMargins(left, top, 0, 0);
                imageView.setLayoutParams(imageLp);
                imageView.setImageBitmap(bitmapCellModel.renderedBitmap);
                layoutRoot.addView(imageView);

            } else if (cellModel.type == PrintElement.ElementType2.TEXT) {
                TextElement labelCellModel = (TextElement) cellModel;

                EditText editText = new EditText(this);
                editText.setBackgroundColor(Color.WHITE);
                editText.setTextColor(Color.BLACK);
                // Every text overlay starts with the same fixed text, whatever the element holds.
                editText.setText("测试");
                editText.setFocusable(true);
                editText.setMaxLines(3);

                // Padding is cleared so the text area fills exactly the element's pixel box.
                editText.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.setMargins(left, top, 0, 0);
                editText.setLayoutParams(lp);
                layoutRoot.addView(editText);

            }
        }
    }

}
