/*
 * Bottom-anchored dialog that shows a HunanModelData's index, text1, text2 and code. Fields are
 * filled once in onCreate. OK passes the model's code to the callback and closes unless the
 * callback returns false, while Cancel just closes. Text typed into the edit fields is never read
 * back, so the model stays unchanged.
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

public class HunanDlgDataShow extends Dialog {
    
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


    public HunanDlgDataShow(Activity context, HunanModelData model, OnDialogReturn callback){
        super(context,  R.style.RoundCornerDialog);
        this.context = context;
        m_model = model;
        mDialogReturn = callback;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hunan_data_show);

        tv_id = (TextView) findViewById(R.id.tv_id);
        tv_id.setText(String.valueOf(m_model.m_index));

        ed_text1 = (EditText) findViewById(R.id.ed_text1);
        ed_text1.setText(m_model.m_text1);

        ed_text2 = (EditText) findViewById(R.id.ed_text2);
        ed_text2.setText(m_model.m_text2);

        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_code.setText(m_model.m_code);

        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            Display d = context.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            Point size = new Point();
            d.getSize(size); // 获取尺寸
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // On a 1080x2340 display this gives 864 by 1404 pixels.
            lp.width = (int) (size.x * 0.8); // 宽度为屏幕80%
            lp.height = (int) (size.y * 0.6); // 高度为屏幕60%
            dialogWindow.setAttributes(lp);
        }

        KMView.setOnclicker(this, R.id.btncancel, onClicker);
        KMView.setOnclicker(this, R.id.btnok, onClicker);

        setCancelable(true);
        // Back dismisses the dialog; touches outside it do not.
        setCanceledOnTouchOutside(false);
    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnok:
                    if(mDialogReturn != null){
                        // The code is taken from the model as stored, possibly null, not from the
                        // text now in ed_code.
                        String strResults = m_model.m_code;
                        // A false return leaves the dialog open; true, or having no callback at
                        // all, closes it.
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
