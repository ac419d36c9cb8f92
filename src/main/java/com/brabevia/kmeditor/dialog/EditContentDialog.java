/*
 * A bottom-docked text editor that writes every edit straight into the PrintElement of an
 * ElementAttrPage and redraws the label. The caller sets the public editor field. textWatcher then
 * copies the text into element.content, re-evaluates it, updates the page's content, data and
 * serial views, rebuilds the bitmap of the element or its parent table, and redraws. onCreate
 * loads the initial text, attaches the watcher, adds an import button and keeps the soft keyboard
 * showing.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui_attrs.ElementAttrPage;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;

import app.print.progress.InputCallback;
import app.element.PrintElement;
import app.element.TableElement;
import app.util.Logger;

public class EditContentDialog extends Dialog {

    /**
     * The caller must set this for typing to reach an element; while it is null the watcher does
     * nothing.
     */
    public ElementAttrPage editor;
    public EditText textField;

    private String hint;
    private String text;
    private Activity activity;
    private InputCallback callback;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ElementAttrPage editor = EditContentDialog.this.editor;
            if (editor == null) return;
            PrintElement element = editor.element;
            // Skips the evaluate, bitmap rebuild and redraw when the text equals the current
            // content.
            if (element.content.equals(s.toString())) {
                // 内容未变化时不处理
                return;
            }
            element.content = s.toString();
            element.evaluate(null, 0);

            TextView contentTextView = editor.contentTextView;
            if (contentTextView != null) {
                contentTextView.setText(element.content);
                editor.dataText.setText(element.displayText);
                editor.serialPosQuantity.setQuantity(element.serialPos);
            }

            // An element inside a table is drawn as part of its parent, so the whole table bitmap
            // is rebuilt; an element with no parent found rebuilds only its own bitmap.
            TableElement parent = (TableElement)element.elementContext.findElementById(element.parentId);
            if (parent != null) {
                parent.buildBitmap();
            } else {
                element.buildBitmap();
            }
            editor.activity.editorView.redrawLabel();
        }
    };

    // text为初始内容，hint为输入提示
    public EditContentDialog(Activity ctx, String text, String hint, Handler h) {
        super(ctx, R.style.RectDialog);
        activity = ctx;
        // The callback starts as null and nothing in this class assigns it, so the confirm button
        // just dismisses.
        this.callback = null;
        this.text = text;
        this.hint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editcontent);

        textField = (EditText) findViewById(R.id.text_content);
        ImageView conformButton = (ImageView) findViewById(R.id.iv_confirm);
        ImageView importButton = (ImageView) findViewById(R.id.iv_import);
        conformButton.setOnClickListener(v -> {
            if (callback != null) {
                String text = textField.getText().toString();
                if (!callback.onInput(text)) {
                    return;
                }
            }
            dismiss();
        });

        importButton.setOnClickListener((v)->{new ImportDialog().show(activity, ImportQueue.ImportType.ASTEXTCONTENT, false);});

        this.setCancelable(true);
        this.setOnCancelListener(dialog -> {
        });


        // The default placeholder text counts as empty, so the user starts from a blank field
        // instead of deleting the hint text first.
        String defaultText = "双击编辑文本";
        if (TextUtils.isEmpty(text) || text.equals(defaultText)) {
            text = "";
        }
        textField.setText(text);
        if (!TextUtils.isEmpty(hint)) {
            textField.setHint(hint);
        }
        // The watcher is added after setText, so loading the initial text does not write back into
        // the element.
        textField.addTextChangedListener(this.textWatcher);

        // 获取dialog_edit在窗口中的布局
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        if (text != null) {
            // Puts the caret after the last character so typing appends.
            textField.setSelection(text.length());
        }
        // This listener runs on every layout pass, so the keyboard is requested again each time
        // the layout changes.
        textField.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Logger.logPlain("GlobalLayoutListener!!!");
            KeyboardUtils.showkeyboard(textField);
        });

        this.setOnShowListener(dialog -> {
            Logger.logPlain("OnShow!!!");
            if (text != null) {
                textField.setSelection(text.length());
            }
            KeyboardUtils.showkeyboard(textField);
        });
    }

}
