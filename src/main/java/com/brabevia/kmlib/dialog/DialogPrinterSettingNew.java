/*
 * A printer settings dialog shown full-width at the bottom of the screen, with its two sections
 * visible only when KMConfig.bDEBUG is set. The constructor installs a toast-showing cancel
 * listener. onCreate runs on the first show and replaces that listener with one that calls cancel,
 * after inflating the layout and setting section visibility.
 */
package com.brabevia.kmlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmapi.KMConfig;

public class DialogPrinterSettingNew extends Dialog {

    public DialogPrinterSettingNew(Context context) {
        super(context, R.style.RoundCornerDialog);

        //设置点击Dialog外部任意区域关闭Dialog
        this.setCanceledOnTouchOutside(true);

        //设置取消监听
        this.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // This toast listener is replaced in onCreate, which runs on the first show,
                // before any cancel can happen.
                Toast.makeText(getContext(), "已取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void show()
    {
        // Width and bottom gravity are applied on every show, after super.show.
        super.show();

        //设置宽度和底部显示
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;

        getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_printersetting);
        LinearLayout baseLayout = findViewById(R.id.ll_base);
        LinearLayout extendLayout = findViewById(R.id.ll_extend);

        // Both sections share one debug switch: visible together in debug builds, and both removed
        // from layout otherwise.
        if (KMConfig.bDEBUG) {
            baseLayout.setVisibility(View.VISIBLE);
            extendLayout.setVisibility(View.VISIBLE);
        } else {
            baseLayout.setVisibility(View.GONE);
            extendLayout.setVisibility(View.GONE);
        }

        //设置点击Dialog外部任意区域关闭Dialog
        this.setCanceledOnTouchOutside(true);

        //设置取消监听
        this.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
    }
}
