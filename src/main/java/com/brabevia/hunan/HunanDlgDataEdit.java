/*
 * Bottom-anchored dialog that lets the user edit the text1, text2 and code values of a
 * HunanModelData. onCreate fills the fields from the model and sizes the window. On OK the edited
 * strings are written back into that same model object, the callback receives the model's index as
 * a string, and the dialog closes unless the callback returns false. Cancel closes without
 * touching the model.
 */
package com.brabevia.hunan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.view.KMView;

import java.util.List;
import java.util.Map;

public class HunanDlgDataEdit extends Dialog {
    
    Dialog dlg = null;
    Activity context;

    SimpleAdapter adapter;
    List<Map<String, Object>> mFields;
    private int m_position = -1;

    private TextView tv_id;
    private EditText ed_text1;
    private EditText ed_text2;
    private EditText ed_code;
    private HunanModelData m_model;
    private OnDialogReturn mDialogReturn;


    /**
     * The model is kept by reference, so values written on OK are seen by whoever holds the same
     * object.
     */
    public HunanDlgDataEdit(Activity context, HunanModelData model, OnDialogReturn callback){
        super(context,  R.style.RoundCornerDialog);
        this.context = context;
        m_model = model;
        mDialogReturn = callback;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hunan_data_edit);

        tv_id = (TextView) findViewById(R.id.tv_id);
        tv_id.setText(String.valueOf(m_model.m_index));

        ed_text1 = (EditText) findViewById(R.id.ed_text1);
        ed_text1.setText(m_model.m_text1);

        ed_text2 = (EditText) findViewById(R.id.ed_text2);
        ed_text2.setText(m_model.m_text2);

        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_code.setText(m_model.m_code);

        // With no window the sizing step is skipped and the layout's own size applies.
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            Display d = context.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            Point size = new Point();
            d.getSize(size); // 获取尺寸
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Size comes from the activity's default display, so on a 1080x2340 screen the dialog
            // is 972 by 1170 pixels.
            lp.width = (int) (size.x * 0.9); // 宽度为屏幕90%
            lp.height = (int) (size.y * 0.5); // 高度为屏幕50%
            dialogWindow.setAttributes(lp);
        }

        KMView.setOnclicker(this, R.id.btncancel, onClicker);
        KMView.setOnclicker(this, R.id.btnok, onClicker);

        setCancelable(true);
        // Back dismisses the dialog like Cancel; touches outside it are ignored.
        setCanceledOnTouchOutside(false);
    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnok:
                    // Edits are stored only when a callback exists; with no callback OK just
                    // dismisses and the model keeps its old values.
                    if(mDialogReturn != null){
                        String val1 = ed_text1.getText().toString();
                        String val2 = ed_text2.getText().toString();
                        String code = ed_code.getText().toString();
                        m_model.m_text1 = val1;
                        m_model.m_text2 = val2;
                        m_model.m_code = code;
                        String strResults = ""+m_model.m_index;
                        // The model is already updated before this check, so a false return keeps
                        // the dialog open with the new values already written into the model.
                        if(!mDialogReturn.onPositiveReturn(strResults))
                            return;
                    }
                    dismiss();

                    break;
                case R.id.btncancel:
                    dismiss();
                    break;
            }
        }
    };

    //在ScrollView中按全部内容高度展开的ListView
    class ListViewForScrollView extends ListView {
        public ListViewForScrollView(Context context) {
            super(context);
        }
        public ListViewForScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A measure spec keeps the size in 30 bits, so Integer.MAX_VALUE >> 2 is the largest
            // size that fits; with AT_MOST the list may report the height of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

}
