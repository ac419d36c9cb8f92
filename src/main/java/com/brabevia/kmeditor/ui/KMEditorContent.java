/*
 * Shows one stored label, or a built-in sample, as a background bitmap with an image view for each
 * image element and an edit box for each text element laid over it. onCreate reads the label list
 * for argument 0 from the database, loads the first entry or builds a 60 by 40 sample with one
 * text element, and passes the result to drawLabels, which converts each element's position and
 * size to pixels.
 */
package com.brabevia.kmeditor.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementImage;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.util.ArrayList;
import java.util.List;

public class KMEditorContent extends KMBaseActivity implements View.OnClickListener{
    /**
     * Filled only when the database list is non-null and non-empty, and is itself never null.
     */
    private List<BeanModel> listLabel;
    private RelativeLayout lblview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的标签--一个示例");
        findViewById(R.id.goback).setOnClickListener(this);
        listLabel=new ArrayList<>();
        List<BeanModel> tmp=KMModelLabelDBHelper.getLabelList(0);
        if(tmp!=null && tmp.size()>0) listLabel.addAll(tmp);
        ModelLabel model;

        lblview =findViewById(R.id.lblview);
        lblview.setBackgroundColor(Color.LTGRAY);
        // Only the first stored label is shown; the loader gets its model id and local path.
        if(listLabel.size()>0)      //本地有标签
        {
            BeanModel modelcard=listLabel.get(0);
            model= KMModelLabelDBExt.loadLabelFromDB(modelcard.modelid,modelcard.localPath,true);
        }
        else {
            // Fallback sample with one text element at 10, 10 sized 100 by 40.
            model = new ModelLabel("测试", 60, 40);
            ElementText mElementText = new ElementText(model, "", 10, 10, 100, 40, 0, 0, 1);  //为测试标签增加文本元素
            model.Elements.add(mElementText);
        }
        drawLabels(model);
    }

    private void drawLabels(ModelLabel model)
    {
        // The whole label is rendered into one bitmap and set as the container's background; child
        // views are then placed over it at the element positions.
        Bitmap blmap =model.createLabelBitmap();         //创建标签图形
        Drawable bglb =new BitmapDrawable(getResources(),blmap); //标签图形作为背景
        lblview.setBackground(bglb);

        ElementBase mElement;
        ElementText mET;
        ElementImage mEI;
        for(int ie=0;ie<model.Elements.size();ie++) {
            mElement = model.Elements.get(ie);
            // Element geometry is stored in millimetres, converted to pixels and truncated to int;
            // each child is positioned by its left and top margins in the RelativeLayout.
            int left = (int) UnitConvert.MM2Px(mElement.ElementLeft); //资源（用户绘制）的像素尺寸 --用于界面显示
            int top = (int) UnitConvert.MM2Px(mElement.ElementTop);
            int elewidth = (int) UnitConvert.MM2Px(mElement.ElementWidth);
            int eleheight = (int) UnitConvert.MM2Px(mElement.ElementHeight);
            if (mElement.type == ElementBase.ELEMENTTYPE.IMAGE) {
                mEI = (ElementImage) mElement;
                // rotatedBmp is what gets shown, so buildBitmap must run before it is read.
                mEI.buildBitmap();                  //根据图片文件创建内部结构图形bmp
                ImageView imageView = new ImageView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(elewidth, eleheight);
                layoutParams.setMargins(left,top,0,0);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(mEI.rotatedBmp);
                lblview.addView(imageView);
            } else if (mElement.type == ElementBase.ELEMENTTYPE.TEXT) {
                mET = (ElementText) mElement;
                EditText editText = new EditText(this);
                editText.setBackgroundColor(Color.WHITE);
                editText.setTextColor(Color.BLACK);
                // The box is filled with a fixed string; no data from mET is copied into it.
                // Elements that are neither IMAGE nor TEXT get no view.
                editText.setText("测试");
                editText.setFocusable(true);
                editText.setMaxLines(3);
                editText.setPadding(0,0,0,0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(elewidth, eleheight);
                layoutParams.setMargins(left,top,0,0);
                editText.setLayoutParams(layoutParams);
                lblview.addView(editText);
            }
        } //循环 elements
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmeditor_content;
    }

    @Override
    public void onClick(View vw) {
        // Only the goback view is handled; other clicks are ignored.
        if(vw.getId()==R.id.goback){
            finish();
        }
    }
}
