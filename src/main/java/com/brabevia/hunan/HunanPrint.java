/*
 * Activity that lists label rows stored in tblHunanData, lets the user select them, and sends the
 * selected ones to the label printer as XML. Rows come from the database at start, from the add
 * and test buttons, and from a text file whose path arrives by broadcast. Export writes every
 * stored row to a text file and shares it. Each change goes both to the table and to lstData, the
 * list the adapter shows, followed by notifyDataSetChanged. Selection lives only in memory, and
 * the tv_num count is recomputed after changes that affect it.
 */
package com.brabevia.hunan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.kmimport.DialogFileImport;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import app.printer.ui.PrintStatus;

public class HunanPrint extends AppCompatActivity {

    private static final String TABLE_NAME = "tblHunanData";

    /**
     * One listener serves every button and dispatches by view id. onCreate attaches it to each
     * button.
     */
    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.goback:
                    finish();
                    break;
                case R.id.tv_gentest:
                {
                    SQLiteDatabase db = KMSQLite.getInstance().getDB();
                    // Ids 1 to 50 are used as given, without reading the largest stored id the way
                    // doAddNew does.
                    for (int i = 1; i <= 50; i++) {
                        // The code is eleven zeros plus the hex text from KMInteger, then
                        // left-padded with zeros to 24 characters. For example, a 2-character hex
                        // text gives 13 characters, so 11 more zeros go in front.
                        String code = "00000000000" + KMInteger.toHexString(i, true);
                        while(code.length() != 24)
                            code = "0" + code;
                        HunanModelData modelData = new HunanModelData();
                        modelData.uuid = KMString.genUUID();
                        modelData.m_index = i;
                        modelData.m_code = code;
                        modelData.m_text1 = "示例市城东区核心机楼六楼传输机房-样板县北坡镇无线机房GE0002BS_LTE/P";
                        modelData.m_text2 = "FR:示例样北坡镇HL-D3900471291PT-S1-1";
                        String strSQL = "insert into "+TABLE_NAME+" (uuid,id,text1,text2,code) values (\""+modelData.uuid+"\","+i+",\""+modelData.m_text1+"\",\""+modelData.m_text2+"\",\""+modelData.m_code+"\")";
                        db.execSQL(strSQL);
                        lstData.add(modelData);
                    }
                    adapterData.notifyDataSetChanged();
                }
                    break;
                case R.id.tv_all:
                {
                    // Because bAll starts true, the first click selects every row and the next
                    // click clears them all.
                    for(int i=0;i<lstData.size();i++)
                        lstData.get(i).selected = bAll;
                    adapterData.notifyDataSetChanged();
                    bAll = !bAll;
                    showSelectedNum();
                }
                    break;
                case R.id.tv_import:
                    DialogFileImport dialogFileImport = new DialogFileImport();
                    dialogFileImport.show(HunanPrint.this,99);
                    break;
                case R.id.tv_export:
                    doShareData();
                    break;
                case R.id.tv_clear:
                    // Deletes every stored row and empties the shown list.
                    SQLiteDatabase db = KMSQLite.getInstance().getDB();
                    db.execSQL("delete from "+TABLE_NAME);
                    lstData.clear();
                    adapterData.notifyDataSetChanged();
                    break;
                case R.id.tv_delete:
                    // The loop walks backwards so that remove(i) only shifts items it has already
                    // visited. Each selected row is deleted from the table by uuid and from the
                    // list.
                    for (int i = lstData.size()-1; i>=0; i--) {
                        if(lstData.get(i).selected)
                        {
                            String uuid = lstData.get(i).uuid;
                            SQLiteDatabase sqLiteDatabase = KMSQLite.getInstance().getDB();
                            String strSQL = "delete from "+TABLE_NAME +" where uuid='"+uuid+"'";
                            sqLiteDatabase.execSQL(strSQL);
                            lstData.remove(i);
                        }
                    }
                    adapterData.notifyDataSetChanged();
                    showSelectedNum();
                    break;
                case R.id.tv_add:
                    doAddNew();
                    break;
                case R.id.tv_print:
                    doPrint();
                    break;
            }
        }
    };
    TextView tv_all,tv_print,tv_add,tv_delete;
    /**
     * The value the next select-all click applies to every row; it is flipped after each click.
     */
    private boolean bAll = true;

    RecyclerView recycleview_data;

    public SwipeMenuListView lv_mydata_swipe;
    public HunanPrintData_Adapter adapterData;
    /**
     * Shared with the adapter by reference. It must only be cleared and refilled, never swapped
     * for a new list, or the adapter keeps showing the old one.
     */
    public List<HunanModelData> lstData;
    public SwipeMenuCreator creator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hunan_print);

        tv_all = findViewById(R.id.tv_all);
        tv_print = findViewById(R.id.tv_print);
        tv_add = findViewById(R.id.tv_add);
        tv_delete = findViewById(R.id.tv_delete);
        KMView.setOnclicker(HunanPrint.this,R.id.goback, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_all, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_print, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_add, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_delete, onClicker);

        KMView.setOnclicker(HunanPrint.this,R.id.tv_import, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_export, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_clear, onClicker);
        KMView.setOnclicker(HunanPrint.this,R.id.tv_gentest, onClicker);

        recycleview_data = findViewById(R.id.recycleview_data);

        lstData = new ArrayList<>();
        // loadFromDB and showSelectedNum run before the adapter exists and don't touch
        // adapterData. The handlers that do use adapterData can only fire after onCreate returns.
        loadFromDB();
        showSelectedNum();
        adapterData = new HunanPrintData_Adapter(HunanPrint.this,lstData, m_handler);

        recycleview_data.setAdapter(adapterData);
        recycleview_data.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // 导入的文件由广播送来
        registerBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    private void loadFromDB()
    {
        SQLiteDatabase db = KMSQLite.getInstance().getDB();
        try{
            // Columns are listed in the order load reads them, and the empty selection string
            // means no WHERE filter. If the query throws, the exception is swallowed and lstData
            // keeps whatever it held before.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"uuid", "id","code","text1","text2"},"",null,null,null,null);
            lstData.clear();
            while(cursor.moveToNext()){
                HunanModelData modelData = new HunanModelData();
                modelData.load(cursor);
                lstData.add(modelData);
            }
            cursor.close();
        }catch (Exception e){
        }
    }

    private void doShareData() {
        // select * relies on the table's column order matching load's positions: uuid, id, code,
        // text1, text2.
        String strSQL = "select * from "+TABLE_NAME;
        Cursor cursor = KMSQLite.getInstance().getBySql(strSQL);
        String strExportFile = KMConfig.getTempPath() + "/hunandat.txt";
        File file = KMFile.makeFilePath(KMConfig.getTempPath(), "hunandat.txt");
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            String str = "";
            // One object is reused for every row, since load overwrites all five fields each time.
            HunanModelData modelData = new HunanModelData();
            while (cursor.moveToNext()) {
                modelData.load(cursor);
                str = modelData.toString();
                // Each line is code,text1,text2 ending in CRLF, the form doImportFile reads back.
                writer.write(str);
                writer.write("\r\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cursor.close();
        // strExportFile names the same temp-dir file that makeFilePath built above.
        ShareUtil.shareFile(HunanPrint.this, strExportFile);
    }

    private void doPrint()
    {
        // Builds a Data root holding one Print element per selected row, in list order. Each holds
        // the fixed PrintType, the code, then text1 and text2 as two Text elements. With nothing
        // selected the document is just an empty Data element.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        sb.append("<Data>");
        for(int i=0;i<lstData.size();i++)
        {
            HunanModelData data = lstData.get(i);
            if(data.selected)
            {
                sb.append("<Print>");
                sb.append("<PrintType>");
                sb.append("jkyhc");
                sb.append("</PrintType>");
                sb.append("<Code>");
                sb.append(xmlText(data.m_code));
                sb.append("</Code>");
                sb.append("<Text>");
                sb.append(xmlText(data.m_text1));
                sb.append("</Text>");
                sb.append("<Text>");
                sb.append(xmlText(data.m_text2));
                sb.append("</Text>");
                sb.append("</Print>");
            }
        }
        sb.append("</Data>");
        KMPrintHelper printHelper = new KMPrintHelper(HunanPrint.this);
        // The returned PrintStatus is shown as a toast whatever its value.
        PrintStatus status = printHelper.LabelPrintWithPreView(sb.toString(),true);
        KMToast.show(status.toString());
    }

    private static String xmlText(String s)
    {
        // htmlEncode escapes characters such as <, & and quotes so field text cannot break the
        // markup. null is passed through unchanged.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    private void doAddNew()
    {
        SQLiteDatabase db = KMSQLite.getInstance().getDB();
        String strSQL = "select max(id) as lastindex from "+TABLE_NAME;
        Cursor cursor = db.rawQuery(strSQL, null);
        cursor.moveToNext();
        // The new index is one above the largest stored id. For example, with ids 1 to 50 stored,
        // the new row gets 51, and its code is built the same way as in the test button.
        int newIndex = cursor.getInt(0) + 1;
        cursor.close();

        String code = "00000000000" + KMInteger.toHexString(newIndex, true);
        while(code.length() != 24)
            code = "0" + code;

        HunanModelData modelData = new HunanModelData();
        modelData.uuid = KMString.genUUID();
        modelData.m_index = newIndex ;
        modelData.m_code = code;
        modelData.m_text1 = "示例市城东区核心机楼六楼传输机房-样板县北坡镇无线机房GE0002BS_LTE/P";
        modelData.m_text2 = "FR:示例样北坡镇HL-D3900471291PT-S1-1";
        strSQL = "insert into "+TABLE_NAME+" (uuid,id,text1,text2,code) values (\""+modelData.uuid+"\","+newIndex+",\""+modelData.m_text1+"\",\""+modelData.m_text2+"\",\""+modelData.m_code+"\")";
        db.execSQL(strSQL);

        // Appended at the end of the list, unselected, so the count shown stays correct without a
        // refresh.
        lstData.add(modelData);
        adapterData.notifyDataSetChanged();
    }

    private void showSelectedNum()
    {
        int count = 0;
        for(int i=0;i<lstData.size();i++)
        {
            if(lstData.get(i).selected)
                count++;
        }
        // Writes the number of selected rows into tv_num.
        KMView.setText(this,R.id.tv_num,String.valueOf(count));
    }

    private static final int MSG_REFRESHALL = 0;
    private static final int MSG_SHOWMSG = 1;
    private static final int MSG_REFRESHONE = 2;
    private static final int MSG_REFRESHWHOLE = 99;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * handleMessage may touch views. It reacts only to ACTION_CHANGESELECT, which the adapter
     * sends after each check tap.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == HunanPrintData_Adapter.ACTION_CHANGESELECT) {
                showSelectedNum();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are looked at.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 107:
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                String scanResult = bundle.getString("result");
                break;
            default:
                break;
        }

    }

    private BroadcastReceiver printerBroadcastReceiver;

    public void registerBroadcastReceiver() {
        /**
         * 注册广播
         */
        IntentFilter filter = new IntentFilter();
        // The action string must match the one the import side broadcasts.
        filter.addAction("com.brabevia.kmeditor.importfile");
        // Acts only on the importfile action and expects a "path" extra.
        printerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Clog.v("接收广播:" + action.toString());
                if ("com.brabevia.kmeditor.importfile".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    doImportFile(bundle.getString("path"));
                }
            }
        };
        // From API 33 an export flag must be given. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(printerBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(printerBroadcastReceiver, filter);
        }
    }

    public void unregisterBroadcastReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            this.unregisterReceiver(printerBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Adds one row per line "code,text1,text2" of the file, the form doShareData writes, after the
     * largest stored id, then reloads the list.
     */
    private void doImportFile(String path) {
        SQLiteDatabase db = KMSQLite.getInstance().getDB();
        // The aggregate query always returns one row. Numbering continues from the largest stored
        // id.
        Cursor cursor = db.rawQuery("select max(id) from " + TABLE_NAME, null);
        int index = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 3 splits only at the first two commas, so later commas stay in text2.
                // For example, "A,B,C,D" gives code A, text1 B and text2 "C,D". Lines with fewer
                // than two commas are skipped.
                String[] fields = line.split(",", 3);
                if (fields.length < 3) continue;
                // Bound parameters carry the text as values, so quotes in it need no escaping.
                // Each line gets a fresh uuid and the next id.
                db.execSQL("insert into " + TABLE_NAME + " (uuid,id,code,text1,text2) values(?,?,?,?,?)",
                        new Object[]{KMString.genUUID(), ++index, fields[0], fields[1], fields[2]});
            }
        } catch (IOException e) {
            // A read error stops the import at the failing line, and rows inserted before it stay.
            KMToast.show("导入失败:" + e.getMessage());
        }
        // The list is reloaded from the table rather than appended to, so it shows all stored rows
        // and every selection is cleared.
        loadFromDB();
        showSelectedNum();
        adapterData.notifyDataSetChanged();
    }

}
