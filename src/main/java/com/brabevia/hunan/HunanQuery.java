/*
 * Runs RFID inventory scans against a local table of registered tags and lets the user filter and
 * browse that table. onCreate binds the views and fills the data list from tblHunanData through
 * loadFromDB. onStart builds a reader chosen by KMConfig.rfidType and onStop disconnects and frees
 * it, so each visible period gets its own reader object. Readers and both adapters report back
 * through m_handler, which merges incoming EPCs into lstScan and mapScan, logs first sightings of
 * registered tags to tblHunanLog, and locks or unlocks controls as inventory starts and stops. The
 * query row rebuilds the static m_sql, so the last filter carries over to later instances in the
 * same process.
 */
package com.brabevia.hunan;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabevia.hunan.MD2000.MD2000Sup;
import com.brabevia.hunan.RFIDDevice.RFID_KMDeviceSupport;
import com.brabevia.hunan.UHFble.UHFbleSup;
import com.brabevia.hunan.deviceBase.DeviceBase;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.dialog.DialogEditText;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clocation;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.view.KMView;

import app.util.ToastUtil;
import model.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HunanQuery extends KMBaseActivity {
    /**
     * Source table for the data list; log rows are written to tblHunanLog instead.
     */
    private final static String TABLE_NAME = "tblHunanData";

    TextView tv_query;
    TextView tv_connect;
    ImageView iv_status;
    TextView tv_start;
    TextView tv_single;
    TextView tv_clear;
    TextView tv_submit;
    Button btn_light;
    TextView tv_id;
    TextView tv_value;
    Spinner spin_field;
    Spinner spin_op;

    RecyclerView recycleview_data;
    RecyclerView recycleview_scan;
    public HunanQueryData_Adapter adapterData;
    public HunanScanData_Adapter adapterScan;
    /**
     * lstScan and mapScan hold the same HunanScanData objects: the list keeps arrival order for
     * the adapter, and the map keyed by EPC finds an existing row so a repeat read updates it
     * instead of adding one. Both must be changed together, as tv_clear and addEPCToList do.
     */
    public List<HunanModelData> lstData;
    public List<HunanScanData> lstScan;
    public Map<String, HunanScanData> mapScan = new HashMap<>();
    /**
     * Static, so it is shared by every instance and keeps the last filter; when empty, loadFromDB
     * falls back to the full table ordered by code.
     */
    static private String m_sql = "";

    /**
     * Replaced in doInitDevice on each start and may be null, so the click and scan paths check it
     * before use.
     */
    DeviceBase m_dev;

    TextView tv_msg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KMView.setText(this, com.brabevia.kmlib.R.id.tv_title, HunanSup.getDeviceSelect());

        tv_query = (TextView) findViewById(R.id.tv_connect);
        tv_connect = (TextView) findViewById(R.id.tv_connect);
        iv_status = (ImageView) findViewById(R.id.iv_status);

        KMView.setOnclicker(this, R.id.goback, onClicker);
        KMView.setOnclicker(this, R.id.tv_connect, onClicker);

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_single = (TextView) findViewById(R.id.tv_single);
        tv_clear = (TextView) findViewById(R.id.tv_clear);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        btn_light = (Button) findViewById(R.id.btn_light);
        KMView.setOnclicker(this, R.id.tv_start, onClicker);
        KMView.setOnclicker(this, R.id.tv_single, onClicker);
        KMView.setOnclicker(this, R.id.tv_clear, onClicker);
        KMView.setOnclicker(this, R.id.tv_submit, onClicker);
        KMView.setOnclicker(this, R.id.btn_light, onClicker);


        KMView.setOnclicker(this, R.id.tv_value, onClicker);
        KMView.setOnclicker(this, R.id.btn_query, onClicker);
        KMView.setOnclicker(this, R.id.btnTest, onClicker);


        tv_id = (TextView) findViewById(R.id.tv_id);

        tv_value = (TextView) findViewById(R.id.tv_value);
        // Restores the last raw value buildSQL saved under RFID_QUERY_VALUE, empty on first use.
        tv_value.setText(KMini.getInstance().getString("RFID_QUERY_VALUE", ""));
        spin_field = (Spinner) findViewById(R.id.spin_field);
        spin_op = (Spinner) findViewById(R.id.spin_oper);

        recycleview_data = (RecyclerView) findViewById(R.id.lstResource);
        lstData = new ArrayList<HunanModelData>();
        // Fills lstData before the adapter wraps that same list object, so later clear-and-refill
        // passes in loadFromDB appear once notifyDataSetChanged is called.
        loadFromDB();
        adapterData = new HunanQueryData_Adapter(this, lstData, m_handler);
        recycleview_data.setAdapter(adapterData);


        recycleview_scan = (RecyclerView) findViewById(R.id.lstScan);
        lstScan = new ArrayList<HunanScanData>();
        adapterScan = new HunanScanData_Adapter(this, lstScan, m_handler);
        recycleview_scan.setAdapter(adapterScan);
        adapterScan.notifyDataSetChanged();

        tv_msg = (TextView) findViewById(R.id.tv_msg);

        showStatus();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hunan_query;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sound and reader are set up on every start and released in onStop in the reverse order.
        HunanSup.initSound(this);
        doInitDevice();
    }

    @Override
    protected void onStop() {
        HunanSup.freeSound();
        doDisConnect();
        super.onStop();
    }

    private void showStatus() {
        iv_status.setImageResource(R.drawable.icon_title_close);
    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnTest:
                    doSingleTest();
                    break;
                case R.id.btn_light:
                    String id = tv_id.getText().toString();
                    try {
                        // Uses the EPC or code last put in tv_id by a tap in either list through
                        // MSG_SELECTSCAN; any exception, including one from a null m_dev, is
                        // swallowed.
                        m_dev.setBright(id);
                    } catch (Exception e) {
                        // failures are ignored
                    }
                    break;
                case R.id.btn_query:
                    // Spinner positions are passed as plain indexes; buildSQL maps them to a
                    // column and an operator.
                    int nField = spin_field.getSelectedItemPosition();
                    int nOp = spin_op.getSelectedItemPosition();
                    buildSQL(nField, nOp, tv_value.getText().toString());
                    break;
                case R.id.tv_value:
                    // The dialog only updates the text; the query itself runs on btn_query.
                    new DialogEditText(HunanQuery.this, "查询值", tv_value.getText().toString(), new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            tv_value.setText(text);
                            return true;
                        }
                    }).show();
                    break;
                case R.id.tv_start:
                    // bOnLoop makes this one button toggle continuous inventory on and off.
                    if (bOnLoop) {
                        stopLoopScan();
                    } else {
                        startLoopScan();
                    }
                    break;
                case R.id.tv_single:
                    doSingleScan();
                    break;
                case R.id.tv_clear:
                    // Map and list are cleared together so a tag read after clearing is treated as
                    // a new sighting again.
                    mapScan.clear();
                    lstScan.clear();
                    adapterScan.notifyDataSetChanged();
                    break;
                case R.id.tv_submit:
                    // 提交记录：扫描列表的每个标签记一条日志
                    for (HunanScanData scan : lstScan) {
                        saveQueryLog(scan.epc, scan.rssi);
                    }
                    break;
                case R.id.tv_connect:
                    // No reader was built, so there is nothing to connect or disconnect.
                    if (m_dev == null) break;
                    if (m_dev.isConnect()) {
                        Clog.v("去断开");
                        m_dev.disconnectDevice();
                    } else {
                        Clog.v("去联接");
                        m_dev.connectDevice();
                    }
                    break;
                case R.id.goback:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean bOnLoop = false;
    /**
     * Created on the activity's thread, so reader callbacks posted here update the views on the
     * main thread.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HunanSup.MSG_SHOWDATAINFO:
                    // MSG_SHOWDATAINFO and MSG_SHOWSCANINFO bounce between each other: confirming
                    // one dialog posts its returned text as the key for the other, so the user can
                    // move between a tag's stored record and its scan row; a key that finds
                    // nothing ends the chain.
                    HunanModelData data = HunanModelData.findFromDB((String) msg.obj);
                    if (data == null) break;
                    new HunanDlgDataShow(HunanQuery.this, data, new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            Message msg = m_handler.obtainMessage(HunanSup.MSG_SHOWSCANINFO);
                            msg.obj = text;
                            m_handler.sendMessage(msg);
                            return true;
                        }
                    }).show();
                    break;
                case HunanSup.MSG_SHOWSCANINFO:
                    HunanScanData tmpData = mapScan.get((String) msg.obj);
                    if (tmpData == null) break;
                    new HunanDlgScanShow(HunanQuery.this, tmpData, new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            Message msg = m_handler.obtainMessage(HunanSup.MSG_SHOWDATAINFO);
                            msg.obj = text;
                            m_handler.sendMessage(msg);
                            return true;
                        }
                    }).show();
                    break;
                case HunanSup.MSG_SELECTSCAN: {
                    int position = msg.arg1;
                    String code = (String) msg.obj;

                    // The tapped row's code or EPC becomes the target of btn_light; the position
                    // in arg1 is not used.
                    tv_id.setText(code);
                }
                break;
                case HunanSup.MSG_PLAYSOUND:
                    break;
                case HunanSup.MSG_FLAG_UHFINFO_LIST: {//扫描中
                    List<TagData> inventoryList = (List<TagData>) msg.obj;
                    addEPCToList(inventoryList);
                }
                break;
                case HunanSup.MSG_FLAG_UHFINFO: {//扫描中
                    TagData info = (TagData) msg.obj;
                    addEPCToList(info);
                    // Only single-tag reads beep; batches from MSG_FLAG_UHFINFO_LIST are merged
                    // silently.
                    HunanSup.playSound(1);
                }
                break;
                case HunanSup.MSG_FLAG_STOP://盘存停止
                    // arg1 == 1 marks a successful stop; anything else is a failure with a beep
                    // and a toast.
                    if (msg.arg1 == 1) {
                        setViewEnabled(true);
                    } else {
                        HunanSup.playSound(2);
                        ToastUtil.showText("uhf_msg_inventory_stop_fail");
                    }
                    break;
                case HunanSup.MSG_FLAG_START://开始盘存
                    if (msg.arg1 == 1) {
                        setViewEnabled(false);
                    } else {
                        HunanSup.playSound(2);
                    }
                    break;
                case HunanSup.MSG_ADDEPC: {//扫描中
                    // Expects "EPC:<epc>@<rssi>"; for example "EPC:000000000000000000000001@07"
                    // gives parts[1] "000000000000000000000001@07", then epc
                    // "000000000000000000000001" and rssi "07". Text without "EPC:" is dropped.
                    String item = "" + msg.obj;
                    String[] parts = item.split("EPC:");
                    if (parts.length <= 1) {
                        return;
                    }
                    String[] epcAndRssi = parts[1].split("@");

                    addEPCToList(epcAndRssi[0], epcAndRssi[1]);
                }
                break;

                case HunanSup.MSG_CONNECTING://信息显示
                    tv_msg.setText("正在联接中...");
                    break;
                case HunanSup.MSG_SHOWMSG://消息
                    tv_msg.setText(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    private void loadFromDB() {
        KMSQLite db = KMSQLite.getInstance();
        // Without a database instance the list is left as it was.
        if (db == null) return;
        db.getDB();

        if (TextUtils.isEmpty(m_sql)) {
            m_sql = "select * from " + TABLE_NAME + " order by code";
        }

        Cursor cursor = KMSQLite.getInstance().getBySql(m_sql);
        // The list is cleared and refilled in place; the caller must notify the adapter
        // afterwards, as buildSQL does.
        lstData.clear();
        while (cursor.moveToNext()) {
            HunanModelData info = new HunanModelData();
            info.load(cursor);
            lstData.add(info);
        }
        cursor.close();
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String sqlQuote(String s) {
        // Example: O'Brien becomes O''Brien. A null stays null, and string concatenation then
        // writes the text null into the statement.
        return s == null ? null : s.replace("'", "''");
    }

    private void saveQueryLog(String epc, String rssi) {
        // Each call inserts one row with a fresh UUID, the SQLite current timestamp, the location
        // text from Clocation.getxyz and the current user id; only epc and rssi pass through
        // sqlQuote.
        String sql = "insert into tblHunanLog(uuid,epc,rssi,rtime,loc,_userid) values('" + KMString.genUUID() + "',"
                + "'" + sqlQuote(epc) + "'," + "'" + sqlQuote(rssi) + "',CURRENT_TIMESTAMP,'" + Clocation.getxyz() + "'" + ","
                + "'" + AppKMEditor.getInstance().getUserId_2() + "'"
                + ")";
        KMSQLite.getInstance().getDB().execSQL(sql);
    }

    /*
     * 组装sql查询语句
     * */
    private void buildSQL(int field, int op, String value) {
        // Quoted once here and reused by every operator branch below.
        String quoted = sqlQuote(value);
        m_sql = "select * from " + TABLE_NAME + " where ";
        // Position 0 selects code, 1 selects text1, and any other position selects text2.
        switch (field) {
            case 0://编码
                m_sql += "code";
                break;
            case 1:
                m_sql += "text1";
                break;
            default:
                m_sql += "text2";
                break;
        }
        // Example: field 1, op 4 and value a'b give select * from tblHunanData where text1 like
        // '%a''b%'. Positions 0 to 3 give =, <>, < and >, and any other position gives a contains
        // match.
        switch (op) {
            case 0://等于
                m_sql += " = '" + quoted + "'";
                break;
            case 1://不等于
                m_sql += " <> '" + quoted + "'";
                break;
            case 2://小于
                m_sql += " < '" + quoted + "'";
                break;
            case 3://大于
                m_sql += " > '" + quoted + "'";
                break;
            default://包含
                m_sql += " like '%" + quoted + "%'";
                break;
        }
        // Stores the raw, unquoted value so the field restores exactly what the user typed.
        KMini.getInstance().putStr("RFID_QUERY_VALUE", value).commit();

        // Reload then notify; the adapter shares lstData and sees the new rows only after the
        // notify.
        loadFromDB();
        adapterData.notifyDataSetChanged();
    }

    private void doInitDevice() {
        // Types 0 to 2 each build a different reader; only type 2 gets an initDevice call here,
        // and any other type leaves m_dev unchanged.
        switch (KMConfig.rfidType) {
            case 0://MD2000
                m_dev = new MD2000Sup(this, m_handler);
                break;
            case 1:
                m_dev = new RFID_KMDeviceSupport(this, m_handler, iv_status);
                break;
            case 2:
                m_dev = new UHFbleSup(this, m_handler);
                m_dev.initDevice();
                break;
            default:
                break;
        }

    }

    private void doDisConnect() {
        if (m_dev != null) {
            // Disconnects before free so the reader is released only after its link is closed.
            m_dev.disconnectDevice();
            m_dev.free();
        }
    }

    private void doSingleScan() {
        if (m_dev != null) {
            m_dev.searchSingleRfid();
        }
    }

    private void doSingleTest() {
        // Feeds a fixed sample string through the same MSG_ADDEPC path a reader uses, so parsing
        // and list merging run without hardware.
        Message msg = m_handler.obtainMessage();
        msg.what = HunanSup.MSG_ADDEPC;
        msg.obj = "EPC:000000000000000000000001@07";
        m_handler.sendMessage(msg);
    }

    private void startLoopScan() {
        if (m_dev == null) return;
        // On success the label, flag and locked controls change together; on failure the user gets
        // a toast and a beep.
        if (m_dev.searchRfidStart()) {
            tv_start.setText("停止盘存");
            bOnLoop = true;
            setViewEnabled(false);
        } else {
            stopLoopScan();
            KMToast.show("启动盘存失败");
            HunanSup.playSound(2);
        }
    }

    private void stopLoopScan() {
        // Acts only while a loop runs, so a second stop or a stop after a failed start returns at
        // once.
        if (!bOnLoop) return;
        bOnLoop = false;
        setViewEnabled(true);
        m_dev.searchRfidStop();
        tv_start.setText("开始盘存");
    }

    /**
     * Light, clear and single-scan are locked during continuous inventory; the start/stop button
     * itself stays usable.
     */
    private void setViewEnabled(boolean benable) {
        btn_light.setEnabled(benable);
        tv_clear.setEnabled(benable);
        tv_single.setEnabled(benable);
    }

    private void addEPCToList(TagData tag) {
        addEPCToList(tag.getEpc(), tag.getRssi());

    }

    private void addEPCToList(List<TagData> lstTag) {
        // Each tag is merged on its own, so a repeated EPC within one batch raises that row's
        // count.
        for (int j = 0; j < lstTag.size(); j++) {
            TagData info = lstTag.get(j);
            addEPCToList(info.getEpc(), info.getRssi());
        }
    }

    private void addEPCToList(String epc, String rssi) {
        // Reads with a null or empty EPC are ignored.
        if (TextUtils.isEmpty(epc)) return;
        // Repeat sighting: the count goes up and rssi becomes the latest value, with no log row.
        // For example, one EPC read three times ends as a single row with count 3.
        if (mapScan.containsKey(epc)) {
            HunanScanData scanData = mapScan.get(epc);
            scanData.count++;
            scanData.rssi = rssi;
            adapterScan.notifyDataSetChanged();
        } else {
            HunanScanData tmp = new HunanScanData();
            tmp.epc = epc;
            tmp.rssi = rssi;
            tmp.count = 1;
            // The registration lookup runs only on first sighting, so bregisted and data are set
            // once; a registered EPC is logged once per sighting until tv_clear empties the map.
            HunanModelData modelData = HunanModelData.findFromDB(epc);
            if (modelData != null) {
                tmp.bregisted = true;
                tmp.data = modelData.m_text1;
                saveQueryLog(epc, rssi);
            }
            lstScan.add(tmp);
            mapScan.put(epc, tmp);
            adapterScan.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the current reader, if there is one.
        if (m_dev != null) {
            m_dev.onActivityResult(requestCode, resultCode, data);
        }
    }

}
