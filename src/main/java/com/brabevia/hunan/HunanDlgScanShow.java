/*
 * Dialog showing one HunanScanData, its count, EPC and data, together with its scan history from
 * the tblHunanLog table. onCreate binds the views and sizes the window, then loadFromDB fills the
 * history list, the record count and the time and location of the last row before the RecyclerView
 * adapter is attached. OK hands the EPC to the callback and closes unless the callback returns
 * false; Cancel just closes.
 */
package com.brabevia.hunan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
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
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.view.KMView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HunanDlgScanShow extends Dialog {

    Dialog dlg = null;
    Activity context;

    SimpleAdapter adapter;
    List<Map<String, Object>> mFields;
    private int m_position = -1;

    private TextView tv_id;
    private EditText ed_epc;
    private EditText ed_data;
    private EditText ed_count;
    private EditText ed_time;
    private EditText ed_loc;
    private HunanScanData m_scan;
    public List<HunanScanHisData> lstScanHis;
    public HunanScanHisData_Adapter adapterScanHis;
    private OnDialogReturn mDialogReturn;
    RecyclerView  recycleview_scanhis;

    public HunanDlgScanShow(Activity context, HunanScanData scan, OnDialogReturn callback){
        super(context,  R.style.RoundCornerDialog);
        this.context = context;
        m_scan = scan;
        mDialogReturn = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hunan_scan_show);

        tv_id = (TextView) findViewById(R.id.tv_id);
        // The header view shows the scan's count value.
        tv_id.setText(String.valueOf(m_scan.count));

        ed_epc = (EditText) findViewById(R.id.ed_epc);
        ed_epc.setText(m_scan.epc);

        ed_data = (EditText) findViewById(R.id.ed_data);
        ed_data.setText(m_scan.data);

        // These three views must be looked up before loadFromDB runs, since it writes the history
        // count, time and location into them.
        ed_count = (EditText) findViewById(R.id.ed_count);
        ed_time = (EditText) findViewById(R.id.ed_time);
        ed_loc = (EditText) findViewById(R.id.ed_loc);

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
        setCanceledOnTouchOutside(false);

        //scan his
        recycleview_scanhis = (RecyclerView) findViewById(R.id.lstResource);
        // The list must exist before loadFromDB appends to it, and the adapter is built after
        // loading so it starts with every history row.
        lstScanHis = new ArrayList<>();
        loadFromDB();
        adapterScanHis = new HunanScanHisData_Adapter(context, lstScanHis, null);
        recycleview_scanhis.setAdapter(adapterScanHis);

    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnok:
                    if(mDialogReturn != null){
                        // Concatenating with "" passes a null EPC on as the text "null" instead of
                        // null.
                        String strResults = "" + m_scan.epc;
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

    private void loadFromDB() {
        // 单引号转义, 防止SQL注入
        String epc = String.valueOf(m_scan.epc).replace("'", "''");
        String sql = "select * from tblHunanLog where epc = '" + epc +"'";
        Cursor cursor = KMSQLite.getInstance().getBySql(sql);
        // Columns are read by position: column 0 becomes the history row's m_code and column 1 its
        // m_text1, so those two must stay first in the table.
        while (cursor.moveToNext()) {
            HunanScanHisData hunan_sno = new HunanScanHisData();
            hunan_sno.m_code = cursor.getString(0);
            hunan_sno.m_text1 = cursor.getString(1);
            lstScanHis.add(hunan_sno);
        }
        // getCount is the number of matching log rows whatever the cursor position; with no rows
        // the field shows "0".
        ed_count.setText("" + cursor.getCount());
        // 循环后游标已越过末行, 取最后一条记录的时间和位置
        if (cursor.moveToLast()) {
            ed_time.setText("" + cursor.getString(cursor.getColumnIndex("rtime")));
            ed_loc.setText("" + cursor.getString(cursor.getColumnIndex("loc")));
        }

        cursor.close();
    }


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
