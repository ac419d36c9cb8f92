/*
 * A settings panel for the main label list that controls sort order, sort key and a filter clause.
 * Each control writes its value into a static AppState field, saves it through PrefsHelper and
 * broadcasts a labels-changed event, so changes take effect as soon as they are made. Confirm
 * broadcasts once more and hides the panel.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMComboBox;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.crypto.PrinterManager;
import app.util.PrefsHelper;
import app.screen.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class MainSettingDialog extends Dialog {

    KMComboBox comboBox;
    KMMultiCheckView multiCheckView;

    public MainSettingDialog(Context context) {
        super(context, R.style.RoundCornerDialog);
        Activity activity = (Activity) context;
    }

    /**
     * iv_confirm broadcasts and then hides; title_mainicon only hides; any other id, including
     * R.id.confirm, returns without doing anything.
     */
    View.OnClickListener clickListener = (v) -> {
        int id = v.getId();
        if (id == R.id.iv_confirm) {
            PrinterManager.broadcastLabelsChanged("");
        } else if (id != R.id.title_mainicon) {
            return;
        }
        // hide() keeps the dialog and its views, so the same instance can be shown again.
        hide();
    };

    private void setupViews() {

        ViewUtil.setOnClickListener(this, R.id.confirm, clickListener);

        multiCheckView = (KMMultiCheckView) this.findViewById(R.id.mc_sortmode);
        multiCheckView.setOnValueChangedListener(new OnMultiCheckChangedListener() {
            @Override
            public void onValueChanged(View view, Object oldValue, Object newValue, boolean fromUser) {

                // Ignores changes that do not come from the user, such as setSelection below, so
                // restoring state neither rewrites prefs nor broadcasts.
                if (!fromUser) return;
                AppState.orderType = (int)newValue;
                PrefsHelper prefs = PrefsHelper.getInstance();
                // The order value is saved under "MAIN_ORDER" and committed before the broadcast.
                prefs.putInt2("MAIN_ORDER", AppState.orderType);
                prefs.commit();
                PrinterManager.broadcastLabelsChanged("");
            }

            @Override
            public void onClick(View view) {
            }
        });

        comboBox = (KMComboBox) this.findViewById(R.id.combo_key);
        // The chosen index maps back to these strings: index 1 stores "LabelName" in
        // AppState.keyword, and it is saved under "MAIN_KEY".
        List<String> data = new ArrayList<>();
        data.add("_id");
        data.add("LabelName");
        data.add("LabelSize");
        data.add("createdate");
        comboBox.setData(data);
        comboBox.setListViewOnClickListener((index)->{
            AppState.keyword = data.get(index);
            PrinterManager.broadcastLabelsChanged("");
            PrefsHelper prefs = PrefsHelper.getInstance();
            prefs.putString2("MAIN_KEY", AppState.keyword);
            prefs.commit();
        });

        // Stored values are restored after the listeners are attached; the fromUser checks keep
        // this step from saving or broadcasting.
        multiCheckView.setSelection(AppState.orderType);
        comboBox.setText(AppState.keyword);
        KMEDTextView conditionView = (KMEDTextView) this.findViewById(R.id.tv_condition);
        conditionView.setText(AppState.whereClause);
        conditionView.setOnValueChangedListener(new OnMultiCheckChangedListener() {
            @Override
            public void onValueChanged(View view, Object oldValue, Object newValue, boolean fromUser) {
                if (fromUser) {
                    // The filter text is saved under "MAIN_WHERE" and then broadcast.
                    AppState.whereClause = (String) newValue;
                    PrefsHelper prefs = PrefsHelper.getInstance();
                    prefs.putString2("MAIN_WHERE", AppState.whereClause);
                    prefs.commit();
                    PrinterManager.broadcastLabelsChanged("");
                }
            }

            @Override
            public void onClick(View view) {

            }
        });

        ViewUtil.setOnClickListener(this, R.id.title_mainicon, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_confirm, clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_main_setting);
        setupViews();

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width is nine tenths of the screen, so 1080 gives 972. An alpha of 0.9 makes the
            // panel slightly translucent, and a dimAmount of 0 leaves the screen behind undimmed.
            lp.width = ScreenUtil.screenWidth * 9 / 10;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.alpha = 0.9f;
            lp.dimAmount = 0.0f;
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }
}
