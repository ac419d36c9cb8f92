/*
 * Shows one ScanItem in a dialog pinned to the bottom of the screen, with the number of
 * tblHunanLog rows for its epc, the time and location of the last one, and those rows in a list.
 * onCreate finds the views, sizes the window, creates logs, fills it through loadLogs and then
 * gives it to a ScanHistoryAdapter. The OK button passes the epc to the callback and closes the
 * dialog unless the callback returns false, while Cancel closes it in every case.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.database.DatabaseManager;

import app.print.progress.InputCallback;

import java.util.ArrayList;
import java.util.List;

public class ScanDetailDialog extends Dialog
{
    Activity activity;
    RecyclerView logList;
    private InputCallback callback;
    public ScanHistoryAdapter adapter;
    public List<LogEntry> logs;

    private ScanItem scanItem;

    private TextView idText;
    private EditText epcEdit;
    private EditText dataEdit;
    private EditText countEdit;
    private EditText timeEdit;
    private EditText locEdit;

    public ScanDetailDialog(Activity activity, ScanItem item, InputCallback callback)
    {
        super(activity, R.style.RoundCornerDialog);
        this.activity = activity;
        this.scanItem = item;
        this.callback = callback;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.btnok: {
                    // A false result breaks out and keeps the dialog open; otherwise control falls
                    // into the cancel case and dismisses.
                    if (callback != null) {
                        // Appending empty text turns a null epc into "null" rather than passing
                        // null.
                        String epc = scanItem.epc + "";
                        if (!callback.onInput(epc))
                            break;
                    }
                    // 往下
                }
                case R.id.btncancel:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Must run after logs is created and the count, time and location views are looked up. Each
     * entry gets only the epc column of the row.
     */
    private void loadLogs()
    {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // Quotes are doubled to keep the epc inside the literal. The query sets no order, so the
        // "last" row is whichever one the query returns last.
        Cursor cursor = dbm.query("select * from tblHunanLog where epc = '"
                + String.valueOf(scanItem.epc).replace("'", "''") + "'");
        while (cursor.moveToNext())
        {
            LogEntry entry = new LogEntry();
            // Columns are found by name, so the column order of select * does not matter here.
            entry.epc = cursor.getString(cursor.getColumnIndex("epc"));

            // Entries are appended without clearing, and onCreate supplies a fresh list on each
            // create.
            logs.add(entry);
        }
        // 更新界面
        countEdit.setText("" + cursor.getCount());
        // 显示最后一条记录的时间和位置
        if (cursor.moveToLast()) {
            // moveToLast steps back to the final row after the loop has run off the end. With no
            // rows it returns false and time and location are left unset, and a null column shows
            // as "null".
            timeEdit.setText("" + cursor.getString(cursor.getColumnIndex("rtime")));
            locEdit.setText("" + cursor.getString(cursor.getColumnIndex("loc")));
        }

        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rfid_scan_show);

        idText = findViewById(R.id.tv_id);
        idText.setText(String.valueOf(scanItem.id));

        epcEdit = findViewById(R.id.ed_epc);
        epcEdit.setText(scanItem.epc);

        dataEdit = findViewById(R.id.ed_data);
        dataEdit.setText(scanItem.data);

        countEdit = findViewById(R.id.ed_count);
        timeEdit = findViewById(R.id.ed_time);
        locEdit = findViewById(R.id.ed_loc);

        Window dialogWindow = getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕;
            Point size = new Point();
            d.getSize(size);

            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数;
            // At 1080 px of screen width this gives 972 px; the height is 80% of the screen, as in
            // DataDetailDialog.
            lp.width = (int)(size.x * 0.9); // 宽度

            lp.height = (int)(size.y * 0.8); // 高度
            dialogWindow.setAttributes(lp);
        }

        ViewUtil.setOnClickListener(this, R.id.btncancel, clickListener);
        ViewUtil.setOnClickListener(this, R.id.btnok, clickListener);

        setCancelable(true);
        // The back key closes the dialog, but touches outside it do not.
        setCanceledOnTouchOutside(false);

        // 初始化日志
        logList = (RecyclerView)findViewById(R.id.lstResource);
        // Created before loadLogs, which appends to it.
        logs = new ArrayList<>();

        loadLogs();

        // Each entry carries only epc, so the data text of every row comes out empty.
        adapter =  new ScanHistoryAdapter(activity, logs, null);
        logList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
