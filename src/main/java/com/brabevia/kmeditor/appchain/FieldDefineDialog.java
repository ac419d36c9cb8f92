/*
 * Dialog for one field's name, title and type. onCreate fills the three views from the given
 * Settings2. Tapping the name or title opens a text input, and tapping the type cycles its code.
 * Confirm builds a new Settings2 holding the three displayed values and passes it to the listener,
 * which decides what to do with it; the item passed in is not changed here. The window is centered
 * at four fifths of the display width and three fifths of its height.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.InputDialog;
import app.table.Settings2;

/**
 * 字段定义对话框
 */
class FieldDefineDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be an Activity, since it is cast for the input dialogs and for the window manager.
     */
    private Context context;
    private Settings2 fieldInfo;
    private FieldConfirmListener confirmListener;

    /**
     * Bound in onCreate, so onClick relies on the dialog having been created.
     */
    private TextView nameView;
    private TextView titleView;
    private TextView typeView;

    public interface FieldConfirmListener {
        void onConfirm(Settings2 items);
    }

    public FieldDefineDialog(Context context, Settings2 item, FieldConfirmListener listener) {
        super(context);
        this.context = context;
        this.fieldInfo = item;
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View v) {
        Dialog inputDialog;
        switch (v.getId()) {
            case R.id.btnCancel:
                this.cancel();
                break;
            case R.id.tv_name:
                // 字段名
                inputDialog = new InputDialog((Activity) context, "字段名",nameView.getText().toString(), s -> {
                    nameView.setText(s);
                    return true;
                });
                inputDialog.show();
                break;
            case R.id.tv_title:
                // 字段标题
                inputDialog = new InputDialog((Activity) context, "标题", titleView.getText().toString(),s -> {
                    titleView.setText(s);
                    return true;
                });
                inputDialog.show();
                break;
            case R.id.tv_type:
                // 字段类型
                String type ;
                String temp = typeView.getText().toString();
                // Each tap cycles T to D, D to S and S to T. Any other value, including an empty
                // one, becomes T.
                switch(temp){
                    case "T":
                        type = "D";
                        break;
                    case "S":
                        type = "T";
                        break;
                    case "D":
                        type = "S";
                        break;
                    default:
                        type = "T";
                }
                typeView.setText(type);
                break;
            case R.id.btnConfirm:
                if (confirmListener != null) {
                    // A fresh object that carries only title, alias and mode. Its other fields,
                    // such as size, keep their constructor defaults.
                    Settings2 item = new Settings2("aaa");
                    item.title = nameView.getText().toString();
                    item.alias = titleView.getText().toString();
                    item.mode = typeView.getText().toString();

                    confirmListener.onConfirm(item);
                }
                // The dialog closes on confirm even when there is no listener.
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_definefield);
        // 设置字段名，字段标题，字段类型
        nameView = findViewById(R.id.tv_name);
        titleView = findViewById(R.id.tv_title);
        typeView = findViewById(R.id.tv_type);

        nameView.setText(fieldInfo.title);
        titleView.setText(fieldInfo.alias);
        typeView.setText(fieldInfo.mode);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Window w = this.getWindow();
        if (w != null) {
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = w.getAttributes();
            Point size = new Point();
            display.getSize(size);
            Point resolution = new Point();
            display.getSize(resolution);
            // For a 1080×1920 display this gives an 864×1152 window.
            params.width = resolution.x * 4 / 5;
            params.height = resolution.y * 3 / 5;
            getWindow().setAttributes(params);

        }
        // Touches outside the dialog do not close it; only the buttons do.
        setCanceledOnTouchOutside(false);
        ViewUtil.setOnClickListener(this,R.id.btnCancel, this);
        ViewUtil.setOnClickListener(this,R.id.btnConfirm, this);
        ViewUtil.setOnClickListener(this,R.id.tv_name, this);
        ViewUtil.setOnClickListener(this,R.id.tv_title, this);
        ViewUtil.setOnClickListener(this,R.id.tv_type, this);
    }
}
