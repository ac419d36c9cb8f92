/*
 * A full-screen-width dialog anchored to the bottom that asks the user to edit one text value. The
 * constructors store a title, starting text, hint and an OnDialogReturn callback. onCreate
 * inflates dialog_edittext, applies the non-empty values, sizes the window and wires the save and
 * cancel buttons. After the first layout pass the cursor goes to the end of the text and the
 * keyboard is raised through KeyboardUtils.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;

/**
 * 一个Dialog，显示一个全宽度的在键盘上方的 请求用户输入文本 的 编辑对话框
 */
public class DialogRequestText extends Dialog {
    /**
     * Kept as an Activity so onCreate can read the display size from its WindowManager.
     */
    private Activity context = null;
    private OnDialogReturn mDialogReturn;
    private String eeName;
    private String eeValue;
    private String eeHints;
    /**
     * Set in onCreate, so it stays null until the dialog has been created, for example by show().
     */
    public EditText text_content;

    /**
     * No callback is set with this constructor, so save just closes the dialog.
     */
    public DialogRequestText(Activity context) {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
        this.mDialogReturn = null;
        this.eeName = "";
        this.eeValue = "";
        this.eeHints = "";
    }

    public DialogRequestText(Activity context, String ename, String evalue, OnDialogReturn callBack) {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
        this.mDialogReturn = callBack; //窗口关闭回调
        this.eeName = ename;
        this.eeValue = evalue;
        this.eeHints = "";
    }

    public DialogRequestText(Activity context, String ename, String evalue, String hints, OnDialogReturn callBack) {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
        this.mDialogReturn = callBack;
        this.eeName = ename;
        this.eeValue = evalue;
        this.eeHints = hints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edittext);
        TextView tv_title = (TextView) this.findViewById(R.id.text_title);
        text_content = (EditText) this.findViewById(R.id.text_content);

        Window window = this.getWindow();
        if (window != null) {
            Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
            //宽度设备屏幕比例布局
            Point outSize = new Point();
            defaultDisplay.getSize(outSize);
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is the whole display width in pixels, for example 1080 on a screen 1080
            // pixels wide. The height follows the content.
            params.width = 1 * outSize.x;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM; //显示在底部
            window.setAttributes(params);
        }

        Button btn_save = (Button) this.findViewById(R.id.btn_save);
        Button btn_cancel = (Button) this.findViewById(R.id.btn_cancel);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //响应 保存 按钮
                // The callback decides whether the dialog closes: returning false keeps it open
                // with the typed text. Without a callback, save always closes the dialog.
                if (mDialogReturn != null) {
                    String newValue = text_content.getText().toString();
                    boolean goon = mDialogReturn.onPositiveReturn(newValue);
                    if (!goon)
                        return;
                }
                dismiss();
            }
        });
        this.setCancelable(true);
        // The layout may have no cancel button. In that case the dialog closes only through save
        // or the back key.
        if (btn_cancel != null){
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(); //DIALOG 窗口主动关闭
                }
            });
        }

        // Empty or null values leave the layout's own title, text and hint in place.
        if(!TextUtils.isEmpty(eeName))
            tv_title.setText(eeName);
        if(!TextUtils.isEmpty(eeValue))
            text_content.setText(eeValue);
        if(!TextUtils.isEmpty(eeHints))
            text_content.setHint(eeHints);

        // This listener removes itself on the first layout pass, so the cursor is moved and the
        // keyboard is requested only once.
        text_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                text_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A null value leaves the cursor where it is, and an empty one puts it at position
                // 0.
                if(eeValue!=null)
                    text_content.setSelection(eeValue.length()); //光标移到文字最后
                KeyboardUtils.showkeyboard(text_content);
            }
        });
    }

}
