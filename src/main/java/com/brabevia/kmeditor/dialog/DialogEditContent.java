/*
 * Bottom-anchored, full-width dialog for editing an element's text content. onCreate fills the
 * edit box with the given value and hint, attaches a watcher and opens the soft keyboard. While
 * the user types, the watcher writes each change straight into the element held by m_cureditattr,
 * re-evaluates its data, refreshes the attribute panel and redraws the label, so edits take effect
 * before confirm. Confirm dismisses unless a return listener is set and rejects the text. The
 * import button opens a file import dialog.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.kmimport.DialogFileImport;
import com.brabevia.kmeditor.ui_attrs.LabelEditAttrBase;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;

public class DialogEditContent extends Dialog {
    private Activity context;
    private OnDialogReturn mDialogReturn;
    private String eeValue;
    private String eeHints;
    private Handler m_Handler;

    /**
     * Must be set by the caller before typing for live updates; while it is null the watcher does
     * nothing.
     */
    public LabelEditAttrBase m_cureditattr;
    public EditText text_content;

    /**
     * mDialogReturn starts null, so confirm simply dismisses unless that field is given a
     * listener.
     */
    public DialogEditContent(Activity context, String eeValue, String eeHints, Handler m_Handler) {
        super(context, R.style.RectDialog);
        this.context = context;
        this.mDialogReturn = null;
        this.m_Handler = m_Handler;
        this.eeValue = eeValue;
        this.eeHints = eeHints;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_editcontent);

        TextView title = findViewById(R.id.text_title);
        text_content = findViewById(R.id.text_content);
        ImageView iv_confirm = findViewById(R.id.iv_confirm);
        ImageView iv_import = findViewById(R.id.iv_import);

        iv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialogReturn != null) {
                    // A false return keeps the dialog open with the current text.
                    if (!mDialogReturn.onPositiveReturn(text_content.getText().toString())) {
                        return;
                    }
                }
                dismiss();
            }
        });

        iv_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogFileImport().show(context, 2);
            }
        });

        setCancelable(true);
        // Cancelling does no extra work; changes the watcher already pushed stay in the element.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {

            }
        });

        // A null or empty value, or the placeholder text of a new element, starts the box empty.
        if (TextUtils.isEmpty(eeValue) || eeValue.equals("双击编辑文本")) {
            eeValue = "";
        }
        text_content.setText(eeValue);

        if (!TextUtils.isEmpty(eeHints)) {
            text_content.setHint(eeHints);
        }
        // Attached after setText, so filling in the initial value does not count as an edit.
        text_content.addTextChangedListener(onTextWatcher);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        // Puts the cursor after the last character.
        if (eeValue != null) {
            text_content.setSelection(eeValue.length());
        }

        // Runs once: on the first layout pass the listener removes itself and opens the keyboard,
        // and onShow opens it again once the dialog is visible.
        text_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Clog.v("GlobalLayoutListener!!!");
                text_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                KeyboardUtils.showkeyboard(text_content);
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Clog.v("OnShow!!!");
                if (eeValue != null) {
                    text_content.setSelection(eeValue.length());
                }
                KeyboardUtils.showkeyboard(text_content);
            }
        });
    }

    private TextWatcher onTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (m_cureditattr == null) return;
            ElementBase ele = m_cureditattr.m_ele;
            boolean modified = false;
            // Text equal to the current content leaves the element untouched, so no bitmap or view
            // work is done.
            if (!ele.content.equals(s.toString())) {
                ele.content = s.toString();
                // eval_preview(null) derives the displayed data from the new content.
                ele.data = ele.eval_preview(null);
                modified = true;
            }

            if (modified) {
                // The panel's views are updated only when the attribute panel has them.
                if (m_cureditattr.tv_content != null) {
                    m_cureditattr.tv_content.setText(ele.content);
                    m_cureditattr.tv_data.setText(ele.data);
                    m_cureditattr.qv_serialpos.setQuantity(ele.serialPos);
                }
                // If the element sits inside a table, the whole table's bitmap is rebuilt;
                // otherwise only the element's own.
                ElementTable eleTable=(ElementTable) (ElementTable) ele.m_owner.findElement(ele.parentID);
                if(eleTable!=null) eleTable.buildBitmap();
                else ele.buildBitmap();
                // Redraws the label view so the change appears at once.
                m_cureditattr._labelActivity.m_labelview.refresh(true);
            }
        }
    };
}
