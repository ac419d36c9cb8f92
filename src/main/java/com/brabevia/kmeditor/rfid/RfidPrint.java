/*
 * Keeps RFID label records, each a code plus two text lines, in the tblHunanData table, mirrored
 * in the items list shown by a RecyclerView, and prints the checked ones. Buttons add, delete,
 * clear, generate test rows, import and export; each changes the database and items together.
 * Printing opens the template picker, whose returned id travels through onActivityResult and
 * handler into printModel, which builds one XML document for all checked items and hands it with
 * the template file to PrintHelper. Files picked through ImportDialog are applied in onResume,
 * which then reloads the list from the database.
 */
package com.brabevia.kmeditor.rfid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.database.DatabaseManager;
import app.printer.ui.PrintHelper;
import app.printer.ui.PrintStatus;
import app.util.FileUtils2;
import app.util.HexUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * RFID标签打印
 */

public class RfidPrint extends AppCompatActivity {

   public List<DataItem> items;
   public DataPrintAdapter adapter;
   RecyclerView recyclerView;

   private RelativeLayout printLayout;
   private HorizontalScrollView commandScroll;
   private TextView enterButton;
   private TextView leaveButton;
   ImageView selectAllIcon;
   TextView selectAllText;
   /**
    * Holds what the next select-all press does: true checks every item, false unchecks them all.
    */
   private boolean allSelected = true;

   private TextView msgView;

   // ----------------------------------------------------
   View.OnClickListener clickListener = new View.OnClickListener() {
      @SuppressLint("NonConstantResourceId")
      @Override
      public void onClick(View view) {
         // Cases that end with break fall through to the adapter refresh after the switch; cases
         // that return skip it or refresh on their own.
         switch (view.getId()) {
            case R.id.goback:
               Logger.logPlain("GOBACK");
               RfidPrint.this.finish();
               return;

            case R.id.iv_all:
               for (int i = 0; i < items.size(); i++) {
                  // Trace: starting from true, the first press checks all rows, shows "所有" with
                  // the selected icon and flips the flag to false, so the second press clears
                  // every check.
                  items.get(i).checked = allSelected;
               }
               adapter.notifyDataSetChanged();
               selectAllText.setText(allSelected ? "所有" : "已选");
               selectAllIcon.setImageResource(allSelected ? R.mipmap.f_select : R.mipmap.f_noslected);
               allSelected = !allSelected;
               updateCount();
               return;

            case R.id.tv_clear: {
               SQLiteDatabase ds = DatabaseManager.getDatabase();
               if (ds == null) return;
               // Empties the table and the list together, so the checked count drops to 0.
               ds.execSQL("delete from tblHunanData");
               items.clear();
               updateCount();
               break;
            }

            case R.id.tv_enter:
               // Enter and leave swap the command bar with the print bar; only one button of the
               // pair is visible at a time.
               enterButton.setVisibility(View.GONE);
               leaveButton.setVisibility(View.VISIBLE);
               commandScroll.setVisibility(View.VISIBLE);
               printLayout.setVisibility(View.GONE);
               return;

            case R.id.tv_leave:
               enterButton.setVisibility(View.VISIBLE);
               leaveButton.setVisibility(View.GONE);
               commandScroll.setVisibility(View.GONE);
               printLayout.setVisibility(View.VISIBLE);
               return;

            case R.id.tv_print:
               openModelSelect();
               return;

            case R.id.tv_add:
               addRecord();
               return;

            case R.id.tv_delete:
               // Walks from the end so removing index i does not shift the items still to be
               // visited.
               for (int i = items.size() - 1; i >= 0; i--) {
                  if (items.get(i).checked) {
                     String uuid = items.get(i).uuid;

                     SQLiteDatabase ds = DatabaseManager.getDatabase();
                     if (ds == null) {
                        ToastUtil.showText("数据库无法联接!");
                        // Without a database the row is skipped and stays in both the table and
                        // the list.
                        continue;
                     }
                     // Rows are matched by uuid, so records that share an id are deleted
                     // independently.
                     ds.execSQL("delete from tblHunanData where uuid=?", new Object[]{uuid});

                     items.remove(i);
                  }
               }
               updateCount();
               break;

            case R.id.tv_export:
               exportData();
               return;

            case R.id.tv_import:
               // The dialog only queues the chosen file; the rows are inserted later in onResume.
               new ImportDialog()
                       .show(RfidPrint.this, ImportQueue.ImportType.INTODATABASE, false);
               return;

            case R.id.tv_gentest: {
               SQLiteDatabase ds = DatabaseManager.getDatabase();
               if (ds == null) {
                  ToastUtil.showText("RFID测试数据库未建立");
                  return;
               }
               // Adds 50 rows with ids 1 to 50 and fixed sample texts, whatever ids are already in
               // the table.
               for (int i = 1; i <= 50; i++) {
                  // Eleven zeros go before the hex form of i, then more zeros are added on the
                  // left until the code is exactly 24 characters.
                  String code = "00000000000" + HexUtils.toHexString(i, true);
                  while (code.length() != 24)
                     code = "0" + code;
                  DataItem item = new DataItem();
                  item.uuid = StringUtils.randomUuid();
                  item.id = i;
                  item.code = code;
                  item.text1 = "甲城乙区核心机楼六楼传输机房-丙市丁村无线机房GE0002BS_LTE/P";
                  item.text2 = "FR:甲城丙丁村HL-D3900471291PT-S1-1";

                  ds.execSQL("insert into tblHunanData " +
                          "(uuid,id,text1,text2,code) values (" +
                          "\"" + item.uuid + "\"," +
                          i + "," +
                          "\"" + item.text1 + "\"," +
                          "\"" + item.text2 + "\"," +
                          "\"" + item.code + "\"" +
                          ")");
                  items.add(item);
               }
               break;
            }

            default:
               return;
         }
         adapter.notifyDataSetChanged();
      }
   };

   // 增加一条记录
   private void addRecord() {
      SQLiteDatabase ds = DatabaseManager.getDatabase();
      if (ds == null) {
         ToastUtil.showText("数据库未联接");
         return;
      }
      // max(id) on an empty table is NULL, which getInt reads as 0, so the first record gets id 1.
      Cursor cu = ds.rawQuery("select max(id) as lastindex from tblHunanData", null);
      cu.moveToNext();
      int i = cu.getInt(0) + 1;
      cu.close();
      String code = "00000000000" + HexUtils.toHexString(i, true);
      while (code.length() != 24)
         code = "0" + code;
      DataItem item = new DataItem();
      item.uuid = StringUtils.randomUuid();
      item.id = i;
      item.code = code;
      // New records carry the same fixed sample texts as the generated test rows.
      item.text1 = "甲城乙区核心机楼六楼传输机房-丙市丁村无线机房GE0002BS_LTE/P";
      item.text2 = "FR:甲城丙丁村HL-D3900471291PT-S1-1";

      ds.execSQL("insert into tblHunanData " +
              "(uuid,id,text1,text2,code) values (" +
              "\"" + item.uuid + "\"," +
              i + "," +
              "\"" + item.text1 + "\"," +
              "\"" + item.text2 + "\"," +
              "\"" + item.code + "\"" +
              ")");
      // The row is inserted into the table first and then appended here, keeping the list and
      // database in step.
      items.add(item);
      cu.close();
      adapter.notifyDataSetChanged();
   }

   //-----------------------------------------------------------------
   public static final int CODE_PRINT_QUEUE = 99;
   public static final int CODE_MODEL_SEL = 107;

   // 打开模板选择
   private void openModelSelect() {
      Intent intent = new Intent();
      intent.setClass(this, RfidModelSelActivity.class);
      // The picker is started under CODE_PRINT_QUEUE, so the id it returns is routed to printing.
      intent.putExtra("type", 1);
      startActivityForResult(intent, CODE_PRINT_QUEUE);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled pick ends here and nothing is printed.
      if (resultCode != RESULT_OK) {
         return;
      }
      Bundle extras = data.getExtras();
      switch (requestCode) {
         case CODE_PRINT_QUEUE:
            if (extras == null) return;
            String name = extras.getString("result");
            // The id is posted through handler instead of printed inline, so printing starts only
            // after onActivityResult has returned.
            Message msg = new Message();
            msg.what = MSG_PRINT_MODEL;
            msg.obj = name;
            handler.sendMessage(msg);
            break;

         case CODE_MODEL_SEL:
            if (extras == null) return;
            String modelId = extras.getString("result");
            break;

      }
   }


   @SuppressLint("HandlerLeak")
   private Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(@NonNull Message msg) {
         super.handleMessage(msg);
         switch (msg.what) {
            // MSG_PRINT_MODEL comes from onActivityResult; MSG_SELECTION_CHANGED is public so
            // other classes can ask for a recount.
            case MSG_PRINT_MODEL:
               String modelId = (String) msg.obj;
               printModel(modelId);
               break;

            case MSG_SELECTION_CHANGED:  // 选择的项目数发生变化
               updateCount();
               break;
         }
      }
   };

   // 发送打印指令
   private void printModel(String modelId) {
      // When no template matches the id, fileName stays null and printing is still attempted with
      // that null file name.
      BeanModel model = ModelDatabase.findModel(modelId);
      String fileName = null;
      if (model != null) {
         fileName = model.localPath;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
      sb.append("<Data>");
      for (int i = 0; i < items.size(); i++) {
         DataItem item = items.get(i);
         // Only checked items become Print elements, so with none checked the document is an empty
         // Data element. One checked item gives Data > Print with PrintType any, its Code and two
         // Text elements.
         if (!item.checked) continue;
         sb.append("<Print>");
         sb.append("<PrintType>");
         sb.append("any");
         sb.append("</PrintType>");

         sb.append("<Code>");
         sb.append(xmlText(item.code));
         sb.append("</Code>");

         sb.append("<Text>");
         sb.append(xmlText(item.text1));
         sb.append("</Text>");
         sb.append("<Text>");
         sb.append(xmlText(item.text2));
         sb.append("</Text>");

         sb.append("</Print>");
      }
      sb.append("</Data>");

      Logger.logPlain("进入打印区");

      try {
         PrintHelper printHelper = new PrintHelper(this);
         PrintStatus status =
                 printHelper.printLabelOnce(sb.toString(), fileName, true);
         if (status != null)
            ToastUtil.showText(status.toString());
      } catch (Exception ex) {
         // Any exception from printing is reported in the message view, a toast and the log
         // instead of propagating.
         String s = "意外:" + ex.getMessage();
         msgView.setText(s);
         ToastUtil.showText(s);
         Logger.logPlain(s);
      }
   }

   /**
    * Escapes text for XML element content through htmlEncode, e.g. "A&B<1" becomes "A&amp;B&lt;1";
    * null is returned as null.
    */
   private static String xmlText(String s) {
      return s == null ? null : TextUtils.htmlEncode(s);
   }

   // 导出数据文件
   private void exportData() {
      DatabaseManager mDatabaseHelper = DatabaseManager.getInstance();
      // Reads all columns of every row, in the order the database returns them.
      Cursor cursor = mDatabaseHelper.query("select * from tblHunanData");
      String tempDir = AppConfig.getTempDir();

      // Same path as the file created below; this string is what ShareUtil receives.
      String filename = AppConfig.getTempDir() + "/hunandat.txt";
      File file = FileUtils2.createFileInDir(tempDir, "hunandat.txt");
      try {
         // createFileInDir has already made the file; the export stops with a toast only when it
         // could not.
         boolean ret = file.exists() || file.createNewFile();
         if (!ret) {
            ToastUtil.showText("文件无法生成");
            return;
         }

         // 写入导出文件
         OutputStreamWriter ww = new OutputStreamWriter(new FileOutputStream(file));
         // One DataItem is reused and rebound to each row before that row is written.
         DataItem item = new DataItem();
         while (cursor.moveToNext()) {
            item.bindCursor(cursor);
            ww.write(item.toString());
            // Each record ends with CRLF.
            ww.write("\r\n");
         }
         ww.close();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // Also runs on the early return above, so the cursor is closed on every path.
         if (cursor != null) cursor.close();
      }
      // Sharing comes after the try, so it still runs when writing failed with an IOException.
      ShareUtil.shareFile(this, filename);
   }

   // 导入数据文件：导入预览界面排入队列的文件，每行“编码,文本1,文本2”，与导出相同
   private void importData(String path) {
      SQLiteDatabase ds = DatabaseManager.getDatabase();
      if (ds == null) return;
      Cursor cu = ds.rawQuery("select max(id) from tblHunanData", null);
      // Numbering continues after the current highest id; an empty table gives 0, so imported rows
      // start at 1.
      int id = cu.moveToNext() ? cu.getInt(0) : 0;
      cu.close();
      try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
         String line;
         while ((line = reader.readLine()) != null) {
            // The limit of 3 keeps further commas in text2: "A,B,C,D" gives code A, text1 B, text2
            // "C,D". Lines with fewer than three fields are skipped.
            String[] fields = line.split(",", 3);
            if (fields.length < 3) continue;
            ds.execSQL("insert into tblHunanData (uuid,id,code,text1,text2) values(?,?,?,?,?)",
                    new Object[]{StringUtils.randomUuid(), ++id, fields[0], fields[1], fields[2]});
         }
      } catch (IOException e) {
         // Rows inserted before the failure stay in the table.
         ToastUtil.showText("导入失败:" + e.getMessage());
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Only the first pending file is imported; clearPending then drops the whole queue.
      if (ImportQueue.importType == ImportQueue.ImportType.INTODATABASE && ImportQueue.hasPending()) {
         importData(ImportQueue.peekFirstPending());
         ImportQueue.clearPending();
         // Rebuilds items from the table so the imported rows appear in the list.
         loadData();
         updateCount();
         adapter.notifyDataSetChanged();
      }
   }

   //--------------------------------------------------------
   // 加载数据
   private void loadData() {
      SQLiteDatabase ds = DatabaseManager.getDatabase();
      if (ds == null) return;
      // Any failure while reading is swallowed, leaving items filled only as far as it got.
      try {
         // An empty selection with no ordering returns every row in database order.
         Cursor cur = ds.query("tblHunanData", new String[]{"uuid", "id",
                         "code", "text1", "text2",},
                 "",
                 null, null, null, null);
         items.clear();
         while (cur.moveToNext()) {
            DataItem ld = new DataItem();
            ld.bindCursor(cur);
            items.add(ld);
         }
         cur.close();
      } catch (Exception ignored) {
      }
   }

   private void updateCount() {
      // Counts the checked items and writes the number into tv_num; it runs after select-all,
      // clear, delete, import and selection-change messages.
      int n = 0;
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i).checked)
            n++;
      }
      ViewUtil.setTextAndGet(this, R.id.tv_num, String.valueOf(n));
   }


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rfid_print_activity);
      selectAllIcon = findViewById(R.id.iv_all);
      selectAllText = findViewById(R.id.tv_all);
      printLayout = findViewById(R.id.ll_print);
      commandScroll = findViewById(R.id.ll_command);
      enterButton = findViewById(R.id.tv_enter);
      leaveButton = findViewById(R.id.tv_leave);

      TextView printButton = findViewById(R.id.tv_print);
      TextView addButton = findViewById(R.id.tv_add);
      TextView deleteButton = findViewById(R.id.tv_delete);

      // The screen starts in print mode, with the enter button shown and the command bar hidden.
      enterButton.setVisibility(View.VISIBLE);
      leaveButton.setVisibility(View.GONE);
      commandScroll.setVisibility(View.GONE);
      printLayout.setVisibility(View.VISIBLE);

      msgView = findViewById(R.id.tv_msg);
      // Starts hidden; printModel writes its error text into it.
      msgView.setVisibility(View.GONE);

      ViewUtil.setOnClickListener(this, R.id.goback, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_print, clickListener);
      ViewUtil.setOnClickListener(this, R.id.iv_all, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_enter, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_leave, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_add, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_delete, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_import, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_export, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_clear, clickListener);
      ViewUtil.setOnClickListener(this, R.id.tv_gentest, clickListener);

      recyclerView = findViewById(R.id.recycleview_data);
      // items must exist and be filled before updateCount reads it and before the adapter is built
      // on it.
      items = new ArrayList<>();
      loadData();
      updateCount();
      // handler is handed to the adapter, giving it a way to post messages such as
      // MSG_SELECTION_CHANGED.
      adapter = new DataPrintAdapter(this, items, handler);
      recyclerView.setAdapter(adapter);
   }

   //--------------------------------------------------------
   private static final int MSG_PRINT_MODEL = 4;
   /**
    * Public so it can be sent to handler from outside, where it triggers updateCount.
    */
   public static final int MSG_SELECTION_CHANGED = 3001;
}
