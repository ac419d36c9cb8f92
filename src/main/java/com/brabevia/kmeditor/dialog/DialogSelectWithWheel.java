/*
 * Lets the user pick a whole number from 0 to 99 with two cyclic wheels, one for the tens digit
 * and one for the ones digit. The constructor splits the starting value into d10 and d1; onCreate
 * builds both wheels over 0–9, sets them to those digits, and adds change listeners that keep d10
 * and d1 current as the wheels turn. Confirm rebuilds the number from the two digits, passes it to
 * the listener and dismisses; cancel dismisses without calling it. show() places the window at the
 * bottom, full width and a third of the screen high.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmwidget.wheelview.NumericWheelAdapter;
import com.brabevia.kmlib.kmwidget.wheelview.OnWheelChangedListener;
import com.brabevia.kmlib.kmwidget.wheelview.WheelView;

public class DialogSelectWithWheel extends Dialog {
    public Dialog dialog;
    WheelView wv_10, wv_1;
    private int d10, d1;
    private int m_value;
    private String m_title;
    private DialogSelectWithIconClickListener clickListener;

    public interface DialogSelectWithIconClickListener {
        void positive(int value);
    }

    public DialogSelectWithWheel(Context context, String title, int value) {
        this(context, R.style.RoundCornerDialog);
        m_value = value;
        m_title = title;

        // For 47, d10 is 4 and d1 is 7. Only 0 to 99 splits into two digits that fit the 0–9
        // wheels.
        d10 = value / 10;
        d1 = value % 10;
    }

    public DialogSelectWithWheel(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_bywheel);

        Window window = getWindow();
        if (null == window) return;
        KMView.setOnclicker(this, R.id.tv_cancel, onClicker);
        KMView.setOnclicker(this, R.id.tv_confirm, onClicker);

        wv_10 = (WheelView) findViewById(R.id.wv_10);
        // Both wheels start at 0, so a wheel's item index equals its digit, which lets the
        // listeners below store newValue as it is.
        wv_10.setAdapter(new NumericWheelAdapter(0, 9));
        wv_10.setCyclic(true);
        wv_10.setCurrentItem(d10);
        wv_1 = (WheelView) findViewById(R.id.wv_1);
        wv_1.setAdapter(new NumericWheelAdapter(0, 9));
        wv_1.setCyclic(true);
        wv_1.setCurrentItem(d1);
        // The listeners keep d10 and d1 in step with the wheels, so confirm reads these fields
        // rather than querying the wheels.
        OnWheelChangedListener listener_top = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                d10 = 0 + newValue;
            }
        };
        OnWheelChangedListener listener_bottom = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                d1 = 0 + newValue;
            }
        };
        wv_10.addChangingListener(listener_top);
        wv_1.addChangingListener(listener_bottom);

        wv_10.textSize = 60;
        wv_1.textSize = 60;
    }

    /**
     * 显示这个dialog
     */
    @Override
    public void show() {
        super.show();

        Window window = getWindow(); // 得到对话框
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = UnitConvert.mScreenHeight /3;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        }
        setCanceledOnTouchOutside(true);
    }

    public DialogSelectWithWheel setClickListener(DialogSelectWithIconClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    DialogSelectWithWheel.this.dismiss();
                    break;

                case R.id.tv_confirm:
                    if (clickListener != null) {
                        // Wheels at 3 and 8 give 3 * 10 + 8 = 38.
                        clickListener.positive(d10 * 10 + d1);
                    }
                    DialogSelectWithWheel.this.dismiss();
                    break;
            }
        }
    };
}
