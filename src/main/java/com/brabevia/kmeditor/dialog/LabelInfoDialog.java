/*
 * Shows a read-only summary of one BeanModel (id, name, size, description and edit time) in a
 * translucent dialog anchored to the bottom of the screen. onCreate sets the layout, then
 * bindViews fills the text views and wires up closing. The cancel button, the back key and a tap
 * outside all end in close.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

public class LabelInfoDialog extends Dialog implements View.OnClickListener {
	
	private BeanModel model;
	
	
    public LabelInfoDialog(Context context, BeanModel model) {
        super(context, R.style.RoundCornerDialog);
        Activity activity = (Activity) context;
        this.model = model;
    }

    /**
     * Must run after setContentView in onCreate, since it looks up the views by id in this
     * dialog's layout.
     */
    private void bindViews() {
        ViewUtil.setOnClickListener(this, R.id.btn_cancel, this);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        // The back key and outside taps cancel the dialog, and this routes them through close as
        // well.
        this.setOnCancelListener(di -> this.close());

        ViewUtil.setTextOfDialog(this, R.id.tv_label_id, model.getModelId());
        ViewUtil.setTextOfDialog(this, R.id.tv_label_name, model.getLabelName());
        ViewUtil.setTextOfDialog(this, R.id.tv_label_size, model.getLabelsize());
        ViewUtil.setTextOfDialog(this, R.id.tv_label_description, model.getDescription());
        ViewUtil.setTextOfDialog(this, R.id.tv_label_edittime, model.getFileTime());
        
    }

    public void close() {
        this.hide();
        this.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_labelinfo);

        bindViews();
        
        // The window is made full width, sized in height to its content, drawn at 0.8 alpha, and
        // pinned to the bottom center.
        Window window = getWindow();
        if (window != null) {
        	
        	WindowManager.LayoutParams params = window.getAttributes();
        	
        	params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        	params.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
        	
        	//设置透明度
        	params.alpha = 0.8f;
        	
        	window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); 
        }
    }
    
}
