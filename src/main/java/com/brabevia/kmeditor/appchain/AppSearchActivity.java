/*
 * Resolves a scanned or typed code and opens whatever it stands for. searchAndOpen picks a branch
 * from the code's shape: a digit string or LIKE pattern is looked up in the local model and embed
 * record tables and shown as HTML; a code with a dash and no "http" selects a paired Bluetooth
 * printer; a 16-character code opens a local label or asks the server; anything else opens this
 * page. On this page, a code that no branch handles starts searchDatabases on a worker thread.
 * That method scans the JSON rows of every data .db file, and resultHandler renders the matches on
 * the main thread.
 */
package com.brabevia.kmeditor.appchain;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.appchain.project.Question;
import com.brabevia.kmeditor.cloud.KMModelDetailsShowActivity;
import com.brabevia.kmeditor.data.PrinterFindDialog;
import com.brabevia.kmeditor.data.PrinterMonitor;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmcommon.view.WindowUtil;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.AppPaths;
import app.bluetooth.printer.BluetoothUtils;
import app.crypto.PrinterManager;
import app.database.DatabaseManager;
import app.db.DatabaseHelper;
import printer.bluetooth.PrinterDevice;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.table.DataTable;
import app.table.Record;
import app.table.XlsdCodec;
import app.util.BitmapUtils;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppSearchActivity extends BaseActivity {

    private String currentCode;
    private String extraHtml;
    private KMEDTextView codeInput;
    /**
     * Rebuilt on each searchDatabases call and filled by collectDbFiles.
     */
    List<String> dbPaths;

    List<String> resultRows;
    protected WebView webView;

    /**
     * Bound to the main looper so the worker thread in searchDatabases can hand its result list
     * here and the text view and WebView are only touched on the UI thread.
     */
    Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the List<String> of table-row fragments built by searchDatabases; each
            // becomes one table row.
            resultRows = (List<String>) msg.obj;


            ViewUtil.setTextAndGet(AppSearchActivity.this, R.id.tv_result, "共找到" + resultRows.size() + "个记录");
            StringBuilder buffer = new StringBuilder();


            buffer.append("<html><head>");
            buffer.append("<meta charset=\"utf-8\">");
            buffer.append("<title>酷酷酷</title>");
            buffer.append("</head>");
            buffer.append("<body>查询结果<hr>");
            buffer.append("<table>");
            for (String s : resultRows) {
                buffer.append("<tr>" + s + "</tr>");
            }
            buffer.append("</table>");
            buffer.append("</body>");

            webView.loadDataWithBaseURL(null, buffer.toString(), "text/html", "UTF-8", null);
        }
    };

    /**
     * Returns true when the code was handled here, by showing results, switching printer, opening
     * a label or starting a page. It returns false only when the code fits no branch and the
     * caller is already an AppSearchActivity, which tells that caller to run the full database
     * scan.
     */
    public static boolean searchAndOpen(final Activity activity, String code) {
        // Examples: "12345" or "%ab%" take this branch. The code is used directly as the LIKE
        // pattern, so a digit string must match a ModelId or qid exactly, while "%" adds
        // wildcards.
        if (code.contains("%") || TextUtils.isDigitsOnly(code)) {
            StringBuilder sb = new StringBuilder();


            String modelHtml;
            SQLiteDatabase sysDb = DatabaseManager.getDatabase();
            if (sysDb != null) {

                //本地：条码，名称，预览

                modelHtml = buildModelHtml(sysDb, code);

                sb.append(modelHtml);
                //应用链内部含条码字段用途预览
                sb.append(buildEmbedRecordHtml(sysDb, code));

                // Both builders return an empty string when they find no rows, so an empty buffer
                // here means neither table matched.
                if (sb.length() == 0) {
                    sb.append("你要搜索").append(code).append(",未搜索到结果");
                }
            } else {
                sb.append("你要搜索" + code + ",未搜索到结果");
            }

            // A search page that is already open shows the HTML in place; any other caller starts
            // a search page with the HTML as an extra, which onCreate loads without searching
            // again.
            if (activity instanceof AppSearchActivity) {
                ((AppSearchActivity) activity).webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
            } else {
                Intent intent = new Intent(activity, AppSearchActivity.class);
                intent.putExtra("code", code);
                intent.putExtra("html", sb.toString());
                activity.startActivity(intent);
            }
            return true;
        }
        //打印机机型的判断
        if (!code.contains("http") && code.contains("-")) {
            String penkey = PrinterManager.getPrinter().getDeviceName();
            Logger.logPlain("old-new" + penkey + "," + code);
            // Scanning the name of the printer already in use is treated as handled and changes
            // nothing.
            if (penkey.equals(code)) {
                return true;
            } else {
                //尝试查询打印机，若未找到，显示对话框
                PrinterDevice printerDevice = BluetoothUtils.findDevice(code);

                if (printerDevice == null) {
                    Logger.logPlain("无法在配对表里找到打印机：" + code);
                    PrinterFindDialog.show(activity, code);
                } else {
                    // Status checks are paused while the connection is closed and the device
                    // swapped, then resumed once the new device is set and its name broadcast.
                    PrinterMonitor.pauseCheck();
                    if(PrinterManager.getPrinter().isConnected()){
                        PrinterManager.getPrinter().close();
                    }
                    PrinterManager.getPrinter().setDevice(printerDevice);
                    PrinterManager.broadcastRespond(printerDevice.getName());
                    Logger.logPlain("现在应该是：" + printerDevice.getName());
                    PrinterMonitor.resumeCheck();
                }

            }
            return true;
        }


        //二维码标签，搜索查询接口
        if (code.length() == 16) {
            //查询本地模板数据库标签，存在则直接进去
            BeanModel beanModel = ModelDatabase.findModel(code);
            if (beanModel != null) {
                Intent intent = new Intent();

                ModelDatabase.updateCreateDate(beanModel.getModelId());


                intent.putExtra("from", "file");
                intent.putExtra("action", "edit");
                intent.putExtra("lid", beanModel.getModelId());

                intent.putExtra("lname", StringUtils.shorten(beanModel.getLabelName(), 3));
                intent.putExtra("xpath", beanModel.getFilePath());
                intent.setClass(activity, LabelEditActivity.class);
                activity.startActivity(intent);
                return true;
            }

            RequestParams params = new RequestParams();
            params.put("code", code);
            params.put("userid", KMApplication.getInstance().getUserId_2());
            // On a server reply, the details page is opened with the code as id. The reply data
            // itself is not read here.
            HttpClient.requestWithCallback(activity, KMConfig.serverUrl("http://203.0.113.10:8085/search"), params,
                    new NetworkCallback() {
                        @Override
                        public void onData(String data) {
                            Intent intent = new Intent(activity, KMModelDetailsShowActivity.class);
                            intent.putExtra("id", code);
                            intent.putExtra("zone", "COMMON");
                            activity.startActivity(intent);
                        }
                    });
            return true;
        }
        // Codes matching no branch open the search page with only the code extra, and its onCreate
        // then runs the database scan.
        if (!(activity instanceof AppSearchActivity)) {
            Intent intent = new Intent(activity, AppSearchActivity.class);
            intent.putExtra("code", code);
            activity.startActivity(intent);
            return true;
        }

        return false;
    }


    /**
     * Builds an HTML table of embed records whose qid matches the pattern, sorted by bid. Each
     * record adds an id/name row, an image row from its picture path and a notes row. With zero
     * matches it returns an empty string instead of an empty table.
     */
    private static String buildEmbedRecordHtml(SQLiteDatabase sysDb, String code) {
        Cursor clipCursor = sysDb.rawQuery("select * from tblEmbedRecord where qid like ? order by bid",
                new String[]{code});

        StringBuilder clipHtml = new StringBuilder();
        clipHtml.append("<table width=360>");
        int count = 0;
        while (clipCursor.moveToNext()) {
            Question bean = new Question();
            bean.setData(clipCursor);

            String url = bean.getCrPicPath();
            count++;

            clipHtml.append("<tr><td>")
                    .append("<table>")
                    .append("<tr><td>编码:").append(bean.questionId).append("</td><td>名称：").append(bean.questionName)
                    .append("</td></tr>")
                    .append("</table>")
                    .append("</td></tr>");

            clipHtml.append("<tr><td>")
                    .append("<img src='")
                    .append(url)
                    .append("' width=320 />")
                    .append("</td></tr>").append("<tr><td>")
                    .append(bean.questionNotes)
                    .append("</td></tr>");


        }
        clipHtml.append("</table>");

        clipCursor.close();

        if (count > 0) {
            return clipHtml.toString();

        } else {
            return "";
        }
    }

    /**
     * Builds the same three-row layout for each matching label model, sorted by label name. The
     * preview bitmap is read from the model's file and inlined as a base64 PNG data URI. With zero
     * matches it returns an empty string.
     */
    private static String buildModelHtml(SQLiteDatabase sysDb, String code) {
        Cursor labelCursor = sysDb.rawQuery(BeanModel.sql + " where ModelId like ? order by labelname",
                new String[]{code});

        StringBuilder modelHtml = new StringBuilder();
        modelHtml.append("<table width=360>");
        int count = 0;
        while (labelCursor.moveToNext()) {
            BeanModel bean = new BeanModel();
            bean.getRecord(labelCursor);

            //图片
            String base64 = BitmapUtils.toBase64(XlsdCodec.loadPreviewBitmap(bean.getFilePath()), false);

            count++;
            modelHtml.append("<tr><td>")
                    .append("<table>")
                    .append("<tr><td>")
                    .append("<font size='2'>编码：")
                    .append(bean.getModelId())
                    .append("</font></td>").append("<td>名称：").append(bean.getLabelName())
                    .append("</td></tr>")
                    .append("</table>")
                    .append("</td></tr>");

            modelHtml.append("<tr><td>")
                    .append("<img src='")
                    .append("data:image/png;base64,")
                    .append(base64)
                    .append("' width=320").append(" >")
                    .append("</td></tr>");
            modelHtml.append("<tr><td width=320>")
                    .append(bean.getDescription())
                    .append("</td></tr>");

        }

        modelHtml.append("</table>");
        labelCursor.close();


        if (count > 0) {
            return modelHtml.toString();
        } else {
            return "";
        }


    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectsearch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("条码搜索");


        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);


        codeInput = findViewById(R.id.tv_code);
        codeInput.setOnValueChangedListener(new OnMultiCheckChangedListener() {

            @Override
            public void onViewClicked(View v) {

            }

            @Override
            public void onValueChanged(View v, Object beanv, Object viewv, boolean isSubmit) {
                String src = (String) viewv;
                searchAndOpen(AppSearchActivity.this, src);
            }
        });


        ImageView btngo = findViewById(R.id.btngo);
        btngo.setOnClickListener(v -> {
            // Kept in currentCode because the worker thread reads the field rather than the local.
            String code = ViewUtil.getTextString(codeInput);
            currentCode = code;
            // The full database scan only runs when searchAndOpen leaves the code unhandled.
            if (!searchAndOpen(this, code))
                new Thread(() -> {
                    searchDatabases(currentCode);
                }).start();
        });

        // A missing code extra becomes an empty string, so the equals check below cannot hit null.
        if ((currentCode = getIntent().getStringExtra("code")) == null) {
            currentCode = "";
        }
        ViewUtil.setTextAndGet(this, R.id.tv_code, currentCode);

        // Prebuilt HTML from searchAndOpen is shown as is; otherwise a non-empty code triggers the
        // background scan, and an empty one leaves the page blank.
        if ((extraHtml = getIntent().getStringExtra("html")) != null) {
            webView.loadDataWithBaseURL(null, extraHtml, "text/html", "UTF-8", null);
        } else {
            if (currentCode.equals("")) {

            } else {
                new Thread(() -> {
                    searchDatabases(currentCode);
                }).start();
            }
        }
    }


    /**
     * Synchronized so two scans, for example from repeated go-button taps, cannot interleave on
     * dbPaths.
     */
    private synchronized void searchDatabases(String code) {
        Logger.logPlain("装入所有应用链数据库！");
        dbPaths = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // Collects .db files from the shared data directory (empty sub path) and from the current
        // user's directory, in that order.
        collectDbFiles("");
        collectDbFiles(KMApplication.getInstance().getUid());

        DataTable dataTable = new DataTable();

        for (String dbPath : dbPaths) {
            dataTable.openDb(dbPath);

            DatabaseHelper databaseHelper = new DatabaseHelper(WindowUtil.getMainActivity(), dbPath);

            Cursor cursorData = null;
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                // The code is wrapped in % on both sides, so any record whose JSON text contains
                // it anywhere matches.
                cursorData = db.rawQuery("select tblname,rowid,jsontext from tbldata where jsontext like ?",
                        new String[]{"%" + code + "%"});

                String tblName = "";
                while (cursorData.moveToNext()) {
                    String currentTblName = cursorData.getString(0);
                    // Rows arrive in query order; the table helper is reset whenever the table
                    // name changes between consecutive rows.
                    if (!currentTblName.equals(tblName)) {
                        tblName = currentTblName;
                        dataTable.reset();
                    }
                    // 第三列 jsontext 存放记录的 JSON
                    String json = cursorData.getString(2);

                    Record item = new Gson().fromJson(json, Record.class);
                    rows.add(("<dt>" + tblName + "</dt>" + "<dt>" + item.toQueryString() + "</dt>"));

                }

            } catch (Exception e) {
                // A database that fails to open or query is skipped. The finally block still
                // closes its cursor and helper before the next path.
                continue;
            } finally {
                if (cursorData != null) {
                    cursorData.close();
                }
                databaseHelper.close();
            }
        }


        // The list is handed to resultHandler, which runs on the main thread, even when it is
        // empty, so the result count always updates.
        resultHandler.obtainMessage(0, rows).sendToTarget();

    }


    /**
     * Appends the path of each regular file ending in ".db" in the data directory for this sub
     * path; a missing or unreadable directory adds nothing.
     */
    private void collectDbFiles(String uid) {
        String sub = uid;
        String dirPath = AppPaths.getDataPath(sub);

        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".db")) {
                dbPaths.add(file.getPath());
            }
        }

    }
}
