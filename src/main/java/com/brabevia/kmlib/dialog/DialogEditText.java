/*
 * Shows a text-entry dialog with an optional title, initial value and hint, sized to the full
 * display width. Save hands the text to OnDialogReturn, whose boolean result decides whether the
 * dialog closes; without a callback, save simply closes it. The constructors only store strings,
 * and onCreate finds the views, fills them and then, on the first layout pass, puts the cursor at
 * the end and shows the keyboard.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;

public class DialogEditText extends Dialog {
    private Activity context;
    private OnDialogReturn mDialogReturn;
    private String eeName;
    private String eeValue;
    private String eeHints;
    /**
     * Public so callers can reach the field, but it stays null until onCreate has run.
     */
    public EditText text_content;

    /**
     * The empty strings fail the isEmpty checks in onCreate, so the layout's own title, text and
     * hint are kept.
     */
    public DialogEditText(Activity _context) {
        super(_context, R.style.RoundCornerDialog);
        this.context = _context;

        mDialogReturn = null;
        eeName = "";
        eeValue = "";
        eeHints = "";
    }

    public DialogEditText(Activity _context, String _name, String _value, OnDialogReturn _callback) {
        super(_context, R.style.RoundCornerDialog);
        this.context = _context;

        mDialogReturn = _callback;
        eeName = _name;
        eeValue = _value;
        eeHints = "";
    }

    public DialogEditText(Activity _context, String _name, String _value, String _hints, OnDialogReturn _callback) {
        super(_context, R.style.RoundCornerDialog);
        this.context = _context;

        mDialogReturn = _callback;
        eeName = _name;
        eeValue = _value;
        eeHints = _hints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edittext);

        TextView title = findViewById(R.id.text_title);
        text_content = findViewById(R.id.text_content);

        Window mWindow = getWindow();
        if (mWindow != null) {
            Display ddDisplay = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            ddDisplay.getSize(size);
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // The width equals the display width; height and gravity are set from raw LayoutParams
            // values.
            lp.width = size.x * 1;
            lp.height = -2;
            lp.gravity = 80;
            mWindow.setAttributes(lp);
        }

        Button btn_save = findViewById(R.id.btn_save);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialogReturn != null) {
                    String strResult = text_content.getText().toString();
                    // A false return keeps the dialog open, for example to reject invalid input
                    // and let the user edit it.
                    if (!mDialogReturn.onPositiveReturn(strResult)) {
                        return;
                    }
                }
                DialogEditText.this.dismiss();
            }
        });

        setCancelable(true);
        // The layout may have no cancel button, so the listener is attached only when the button
        // is found.
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogEditText.this.dismiss();
                }
            });
        }

        // 设定值
        if (!TextUtils.isEmpty(eeName))
            title.setText(eeName);
        if (!TextUtils.isEmpty(eeValue))
            text_content.setText(eeValue);
        if (!TextUtils.isEmpty(eeHints))
            text_content.setHint(eeHints);

        // This listener removes itself on the first layout pass, where it moves the
        // cursor to the end of the initial value and shows the keyboard.
        text_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first, so later layout passes do not move the cursor or
                // reopen the keyboard.
                text_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // eeValue can be null through the argument constructors; for an initial value of
                // "abc", the cursor goes to index 3.
                if (eeValue != null)
                    text_content.setSelection(eeValue.length());
                KeyboardUtils.showkeyboard(text_content);
            }
        });
    }
}
