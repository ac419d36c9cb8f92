/*
 * Shows one DataItem in a dialog pinned to the bottom of the screen, with a count and a list of
 * the tblHunanLog rows whose epc equals the item's code. onCreate fills the fields, sizes the
 * window, creates logs, fills it through loadLogs and then gives that same list to a
 * ScanHistoryAdapter. The goback button passes the code to the callback and closes the dialog
 * unless the callback returns false.
 */
package com.brabevia.kmeditor.rfid;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.database.DatabaseManager;

import app.print.progress.InputCallback;

import java.util.ArrayList;
import java.util.List;

public class DataDetailDialog extends Dialog
{
    Activity activity;
    private RecyclerView logList;
    private InputCallback callback;
    private ScanHistoryAdapter adapter;
    private List<LogEntry> logs;

    private DataItem item;

    private TextView codeView;
    private TextView text1View;
    private TextView text2View;

    private TextView idView;
    private TextView countView;

    public DataDetailDialog(Activity activity, DataItem item, InputCallback callback)
    {
        super(activity, R.style.RoundCornerDialog);
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.goback: {
                    // If the callback returns false, the break skips dismiss and the dialog stays
                    // open; with no callback, or a true result, control falls through to dismiss.
                    if (callback != null) {
                        String code = item.code;
                        if (!callback.onInput(code))
                            break;
                    }
                }

                dismiss(); // 关闭
            }
        }
    };

    private void loadLogs(String epc)
    {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // Without a database manager the list is left unchanged, so on the first load the count
        // shows 0.
        if (dbm == null) return;

        // Single quotes are doubled so a code that contains one stays inside the SQL literal, and
        // a null code becomes the text "null". The selected columns match the order that
        // LogEntry.readCursor reads, and rows come sorted by epc and then rtime.
        Cursor cursor = dbm.query("select uuid,epc,rssi,rtime,loc from tblHunanLog where epc = '"
                + String.valueOf(epc).replace("'", "''") + "' order by epc,rtime");
        // The list is cleared first so that a repeated load does not append duplicates, which
        // means logs must already exist.
        logs.clear();
        while (cursor.moveToNext())
        {
            LogEntry entry = new LogEntry();
            entry.readCursor(cursor);
            logs.add(entry);
        }

        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rfid_data_show);

        idView = findViewById(R.id.tv_id);
        idView.setText(String.valueOf(item.id));

        codeView = findViewById(R.id.ed_code);
        codeView.setText(item.code);

        text1View = findViewById(R.id.ed_text1);
        text1View.setText(item.text1);

        text2View = findViewById(R.id.ed_text2);
        text2View.setText(item.text2);

        // 总共条码
        countView = findViewById(R.id.tv_num);

        Window dialogWindow = getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕;
            Point size = new Point();
            d.getSize(size);

            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数;
            // On a 1080x1920 screen the dialog is 993 px wide (1080 x 0.92 = 993.6, truncated) and
            // 1536 px tall.
            lp.width = (int)(size.x * 0.92); // 宽度

            lp.height = (int)(size.y * 0.8); // 高度
            dialogWindow.setAttributes(lp);
        }

        ViewUtil.setOnClickListener(this, R.id.goback, clickListener);

        // The back key closes the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // 初始化日志
        logs = new ArrayList<>();
        // logs is created just above because loadLogs clears it, and the count is read only after
        // loading.
        loadLogs(item.code);
        countView.setText(String.valueOf(logs.size()));

        logList = (RecyclerView)findViewById(R.id.lv_scanhis);

        // The adapter holds this same list, so the rows it shows are the ones loaded above.
        adapter =  new ScanHistoryAdapter(activity, logs, null);
        logList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
