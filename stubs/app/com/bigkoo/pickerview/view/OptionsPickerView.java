// Stand-in for Android-PickerView (not served by the registry): a dialog of three linked wheels (NumberPicker);
// "确定" hands the chosen positions to the listener. An item shows its getPickerViewText() if it has one.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final String title;
    private final OnOptionsSelectListener listener;
    private List<?> items1;
    private List<? extends List<?>> items2;
    private List<? extends List<? extends List<?>>> items3;
    private NumberPicker wheel1, wheel2, wheel3;

    public OptionsPickerView(Context context, String title, OnOptionsSelectListener listener) {
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    /**
     * The lists only reach the wheels at show(), whereas Android-PickerView fills its wheels in
     * setPicker.
     */
    public void setPicker(List<?> options1, List<? extends List<?>> options2, List<? extends List<? extends List<?>>> options3) {
        items1 = options1;
        items2 = options2;
        items3 = options3;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        wheel1 = new NumberPicker(context);
        wheel2 = new NumberPicker(context);
        wheel3 = new NumberPicker(context);
        layout.addView(wheel1, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(wheel2, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(wheel3, new LinearLayout.LayoutParams(0, -2, 1));
        fill(wheel1, items1);
        fillSecond();
        wheel1.setOnValueChangedListener((p, o, n) -> fillSecond());
        wheel2.setOnValueChangedListener((p, o, n) -> fillThird());
        new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setPositiveButton("确定", (d, w) -> listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), wheel3.getValue(), layout))
                .setNegativeButton("取消", null).show();
    }

    private void fillSecond() {
        fill(wheel2, items2 == null || items2.size() <= wheel1.getValue() ? null : items2.get(wheel1.getValue()));
        fillThird();
    }

    private void fillThird() {
        List<? extends List<?>> level = items3 == null || items3.size() <= wheel1.getValue() ? null : items3.get(wheel1.getValue());
        fill(wheel3, level == null || level.size() <= wheel2.getValue() ? null : level.get(wheel2.getValue()));
    }

    private static void fill(NumberPicker wheel, List<?> items) {
        String[] names = new String[items == null || items.isEmpty() ? 1 : items.size()];
        names[0] = "";
        for (int i = 0; items != null && i < items.size(); i++)
            names[i] = label(items.get(i));
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(0);
    }

    private static String label(Object item) {
        try {
            return String.valueOf(item.getClass().getMethod("getPickerViewText").invoke(item));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(item);
        }
    }
}
