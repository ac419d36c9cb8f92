/*
 * Selection control with a child TextView that shows the chosen label. The constructor reads
 * comma-separated ks_items labels and optional ks_values integers from XML. Clicking the label
 * opens a single-choice dialog, and a pick goes through selectIndex. selectIndex updates the shown
 * text and, for user picks only, reports old and new getSelection values.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brabevia.kmeditor.R;

import app.util.StringUtils;

/**
 * 下拉选择控件:显示当前选项的文字,点击弹出列表选择。
 * 指定了取值(ks_values)时 getSelection 返回选项的取值,否则返回下标。
 */
public class KMSelectView extends LinearLayout implements View.OnClickListener {
    private TextView labelView;
    private String[] labels = new String[0];
    /**
     * May be null or shorter than labels. getSelection then falls back to the index.
     */
    private int[] values;
    /**
     * Starts at 0, so the first label is shown once labels are set.
     */
    private int selectedIndex;
    private OnMultiCheckChangedListener valueListener;

    public KMSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KMSelectView);
        String items = a.getString(R.styleable.KMSelectView_ks_items);
        String itemValues = a.getString(R.styleable.KMSelectView_ks_values);
        a.recycle();

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setBackgroundResource(R.drawable.qv_bg_selector);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelView.setOnClickListener(this);

        if (!TextUtils.isEmpty(itemValues)) {
            String[] vals = itemValues.split(",");
            values = new int[vals.length];
            for (int i = 0; i < vals.length; i++) {
                // Entries are split on commas without trimming, so each piece is passed as
                // written.
                values[i] = StringUtils.parseIntSafe(vals[i]);
            }
        }
        setLabelList(TextUtils.isEmpty(items) ? new String[0] : items.split(","));
    }

    public void setLabelList(String[] list) {
        labels = list;
        // Clamps the old index into the new list. Index 4 with a three-item list becomes 2, and an
        // empty list gives 0.
        selectIndex(Math.min(selectedIndex, Math.max(list.length - 1, 0)), false);
    }

    /**
     * @return 选中项的取值;未指定取值时为下标
     */
    public int getSelection() {
        // With values {10, 20} and selectedIndex 1 the result is 20. With selectedIndex 2 it is 2,
        // because there is no value for that item.
        return (values == null || selectedIndex >= values.length) ? selectedIndex : values[selectedIndex];
    }

    public void setSelection(int index) {
        selectIndex(index, false);
    }

    // 按取值选中,找不到时保持原选项
    public void setvalue(int value) {
        // Without values, the value is used directly as an index.
        if (values == null) {
            selectIndex(value, false);
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                selectIndex(i, false);
                return;
            }
        }
    }

    public void setOnValueChangedListener(OnMultiCheckChangedListener listener) {
        valueListener = listener;
    }

    private void selectIndex(int index, boolean fromUser) {
        // With an empty label list, any non-negative index is accepted and the text is cleared.
        if (index < 0 || (labels.length > 0 && index >= labels.length)) {
            return;
        }
        int old = getSelection();
        selectedIndex = index;
        labelView.setText(index < labels.length ? labels[index] : "");
        // Changes made in code are not reported. A user pick is reported even if the same item is
        // chosen again.
        if (fromUser && valueListener != null) {
            valueListener.onValueChanged(this, old, getSelection(), true);
        }
    }

    @Override
    public void onClick(View v) {
        // A disabled view or an empty list opens no dialog.
        if (!isEnabled() || labels.length == 0) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    selectIndex(which, true);
                })
                .show();
    }
}
