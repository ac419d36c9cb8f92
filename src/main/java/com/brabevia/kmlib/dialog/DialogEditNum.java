/*
 * Shows a rounded-corner dialog with a quantity picker bounded to 10 through 1000 and preset to a
 * given value. When save is pressed, it passes the picked number to OnDialogReturn as a string.
 * The constructors only store values; views are found and filled in onCreate, so the picker exists
 * only once the dialog is created. The window is sized from the activity's display.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class DialogEditNum extends Dialog {
    private Activity context;
    private OnDialogReturn mDialogReturn;
    private String eeName;
    private int eeValue;
    private KMQuantityEdit numberPicker;

    /**
     * With this constructor the callback stays null and the value is 0, so save neither reports a
     * value nor closes the dialog.
     */
    public DialogEditNum(Activity _context) {
        super(_context, R.style.RoundCornerDialog);
        this.context = _context;
    }

    // 编辑内容
    public DialogEditNum(Activity _context, String _name, int _value, OnDialogReturn _callback) {
        super(_context, R.style.RoundCornerDialog);
        this.context = _context;
        this.mDialogReturn = _callback;
        eeName = _name;
        eeValue = _value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editnum);

        // 标题
        TextView title = findViewById(R.id.text_title);

        // 数量选择框
        numberPicker = findViewById(R.id.numberpicker);
        numberPicker.setMinQuantity(10);
        numberPicker.setMaxQuantity(1000);
        numberPicker.setQuantity(eeValue);

        // 按钮
        Button btn_save = findViewById(R.id.btn_save);
        Button btn_cancel = findViewById(R.id.btn_cancel);

        // 保存按钮
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike DialogEditText, the boolean returned by onPositiveReturn is ignored, and
                // the dialog is dismissed only when a callback exists.
                if (mDialogReturn != null) {
                    String strResult = String.valueOf(numberPicker.getQuantity());
                    mDialogReturn.onPositiveReturn(strResult);
                    DialogEditNum.this.dismiss();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogEditNum.this.dismiss();
            }
        });

        // 属性设置
        setCancelable(true);

        // 设定值
        if (eeName != null)
            title.setText("编辑:" + eeName);
        numberPicker.setQuantity(eeValue);

        // 大小
        Window window = this.getWindow();
        if (window != null) {
            Display wmD = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            wmD.getSize(size);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Sizes the window to 80% of the display width and 40% of its height; for example, a
            // 1080 by 2160 display gives 864 by 864.
            lp.width = (int) (size.x * (0.8));
            lp.height = (int) (size.y * (0.4));
            window.setAttributes(lp);
        }
    }
}
