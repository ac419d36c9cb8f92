/*
 * Wraps a platform DatePickerDialog that opens on today's date and limits picking to the given
 * millisecond range. The chosen day is reported through the listener as a millisecond value.
 * dismiss closes the wrapped dialog.
 */
package com.brabevia.kmeditor.widget.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * 日期选择对话框,可选范围为 beginTimestamp 到 endTimestamp,选定后以当天零点的毫秒数回调
 */
public class DatePicker {
    private final DatePickerDialog dialog;
    private boolean cyclic = true;
    private boolean showTitle = true;
    private boolean showDayOfWeek = true;
    private boolean showTime = true;

    public interface OnDateSetListener {
        void onDateSet(long timestamp);
    }

    public DatePicker(Context context, OnDateSetListener listener, long beginTimestamp, long endTimestamp) {
        Calendar now = Calendar.getInstance();
        // The initial selection is the current date.
        dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar c = Calendar.getInstance();
            // clear resets hour, minute and the other time fields, so the value is midnight of the
            // picked day in the default time zone.
            c.clear();
            // month arrives zero-based from the dialog, which is what Calendar.set expects.
            c.set(year, month, day);
            listener.onDateSet(c.getTimeInMillis());
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Both bounds are in milliseconds, and the dialog keeps the picked date between them.
        dialog.getDatePicker().setMinDate(beginTimestamp);
        dialog.getDatePicker().setMaxDate(endTimestamp);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowDayOfWeek(boolean showDayOfWeek) {
        this.showDayOfWeek = showDayOfWeek;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
