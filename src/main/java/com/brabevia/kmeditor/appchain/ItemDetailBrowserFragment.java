/*
 * Shows every row of a chain item's data table in a scrollable list under a column header,
 * previews the chosen row rendered through the item's label template, and lets the user add, edit,
 * delete, export and print rows. onCreate resolves the ChainItem from the arguments, and
 * onCreateView wires the toolbar and calls setupRecordList, which opens the table, builds the
 * header and adapter, and calls showRecord for the preview. Two positions are shared state:
 * adapter.chooseRowIndex is the highlighted row, and projectItem.printIndex (mirrored in
 * adapter.blinkRowIndex) is the next row to print. Printing goes print → printRecord →
 * PrintProgressDialog. A broadcast receiver registered in onStart feeds onPrintProgress, which
 * posts message 102 to the handler to advance and save printIndex. EventBus registration between
 * onResume and onPause lets onItemChanged rebuild the list.
 */
package com.brabevia.kmeditor.appchain;

import org.greenrobot.eventbus.EventBus;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppInitializer;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.Option;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.datasrc.DataSourceAdapter;
import com.brabevia.kmeditor.datasrc.RowActionListener;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import app.table.Settings2;
import app.table.Record;
import app.table.DataTable;
import app.table.XlsdCodec;
import app.element.Label;
import app.printer.tspl.PrintBitmap;
import app.crypto.PrinterManager;
import app.print.progress.ConfirmDialog;
import app.print.progress.PrintProgressDialog;
import app.util.KMApplication;
import app.util.FileUtils2;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.print.barcode.PrintStep;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源记录浏览数据库模式的主页面
 * 显示数据源所有数据，
 * 并可以设置到某条记录
 */
public class ItemDetailBrowserFragment extends Fragment implements RowActionListener {
    /**
     * Header row: the column titles are added into its mhsbody child, and HeadTouchListener
     * forwards its touches to the mhscroll scroller.
     */
    LinearLayout headLayout;//View中的数据源HEAD区
    /**
     * 数据浏览结果集采用本地ListView
     */
    ListView listView;//显示数据列表
    private View rootView;//根View
    /**
     * Rebuilt by every setupRecordList call; its chooseRowIndex drives navigation and editing, and
     * its blinkRowIndex marks the print position.
     */
    DataSourceAdapter adapter;//Adapter
    private TextView descText, posText;//数据描述，位置信息描述
    private ImageView previewImage;//内容预览view
    /**
     * Dispatches the toolbar buttons wired in onCreateView; prev and next check bounds, while
     * first and last jump straight to index 0 and getCount() - 1.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_newer:
                    addRecord(false);
                    break;
                case R.id.btn_prev:
                    // At row 0 prev does nothing, and at the last row next does nothing, so both
                    // keep the selection inside the list.
                    if (adapter.chooseRowIndex > 0)
                        selectRecord(adapter.chooseRowIndex - 1, true);
                    break;
                case R.id.btn_next:
                    if (adapter.chooseRowIndex < adapter.getCount() - 1)
                        selectRecord(adapter.chooseRowIndex + 1, true);
                    break;
                case R.id.btn_first:
                    selectRecord(0, true);
                    break;
                case R.id.btn_last:
                    // With 5 rows this selects index 4.
                    selectRecord(adapter.getCount() - 1, true);
                    break;
                case R.id.btn_delete:
                    deleteRecord(adapter.chooseRowIndex);
                    break;
                case R.id.btn_export:
                    exportRecords();
                    break;
                case R.id.btn_print:
                    print();
                    break;
                case R.id.btn_pos:
                    // The chained assignment makes the highlighted row both the print position and
                    // the blink row. printIndex changes only in memory here; the save in the
                    // handler's print-success case is what writes it.
                    projectItem.printIndex = adapter.blinkRowIndex = adapter.chooseRowIndex;
                    adapter.notifyDataSetChanged();
                    showRecord(adapter.chooseRowIndex);
                    break;
                case R.id.btn_gosetting:
                    ((AppItemDetailActivity) getActivity()).showSettings();
                    break;
            }
        }
    };
    private Label template;
    /**
     * 当前项目条目
     */
    private ChainItem projectItem;
    /**
     * Holds the column settings (Settings2) and rows (Record), opened in setupRecordList. The
     * adapter is given recordSet.getRows(), and code here changes that list and then calls
     * notifyDataSetChanged.
     */
    DataTable recordSet = new DataTable();
    private Logger log = Logger.getLogger("APPITEM");
    /**
     * 打印进度及记录变化的处理
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101://新增记录后定位到最后一条
                    // Selects the appended row: with 3 rows the index becomes 2.
                    adapter.chooseRowIndex = recordSet.getRowCount() - 1;
                    adapter.notifyDataSetChanged();
                    showRecord(adapter.chooseRowIndex);
                    break;
                case 102://收到打印成功指令
                {
                    Logger.logPlain("收到打印成功指令");
                    // After printing row 2 the index becomes 3 and is saved, and both adapter
                    // indices follow it. If that was the last row, printIndex equals the row count
                    // and showRecord falls back to the no_contents image.
                    projectItem.printIndex++;
                    projectItem.save();
                    adapter.blinkRowIndex = projectItem.printIndex;
                    adapter.chooseRowIndex = projectItem.printIndex;
                }
                // Reached directly or by fall-through from 102.
                case 104://显示目标数据变化了
                    adapter.notifyDataSetChanged();
                    showRecord(projectItem.printIndex);
                    break;
            }
        }
    };

    /**
     * Path of the template now held in template, so showRecord reloads only when
     * projectItem.tagValue changes.
     */
    private String loadedTemplatePath;

    /**
     * 新建一条记录，可选择添加后立即打印
     */
    private void addRecord(final boolean isPrintImmediately) {
        final List<Option> fields = new ArrayList<>();
        String regAppId = recordSet.getParam(projectItem.itemId, "BASE");

        for (int j = 0; j < recordSet.getColumnCount(); j++) {
            Settings2 field = recordSet.getColumn(j);
            Option dsField = new Option();
            dsField.label = field.title;
            String otag = field.alias;
            String code = field.mode;
            int kind = -1;
            // For a one-character string, hashCode equals its char code, so 68, 83 and 84 match
            // "D", "S" and "T"; the equals calls confirm the exact string.
            int hashCode = code.hashCode();
            if (hashCode != 68) {
                if (hashCode != 83) {
                    if (hashCode == 84 && code.equals("T")) {
                        kind = 0;
                    }
                } else if (code.equals("S")) {
                    kind = 2;
                }
            } else if (code.equals("D")) {
                kind = 1;
            }
            // Mode "T" starts blank, "D" gets the current date string, and "S" gets the table's
            // "BASE" parameter for this item. Any other mode leaves kind at -1, so no case runs
            // and the value keeps the Option's default.
            switch (kind) {
                case 0:
                    dsField.value = "";
                    break;
                case 1:
                    dsField.value = StringUtils.currentDateString();
                    break;
                case 2:
                    dsField.value = regAppId;
                    break;
            }
            fields.add(dsField);
        }

        RecordEditDialog dialog = new RecordEditDialog(getContext(), fields, new RecordEditDialog.OnConfirmListener() {
            @Override
            public void onConfirm(List<String> accidentalFieldList) {
                Record item = new Record();
                for (int j = 0; j < recordSet.getColumnCount(); j++) {
                    String oo = fields.get(j).value;
                    item.values.add(oo);
                }

                // The row is appended and saved before message 101 selects it. With
                // isPrintImmediately the new row itself is printed, whatever printIndex is.
                recordSet.getRows().add(item);
                recordSet.save();
                handler.sendEmptyMessage(101);

                if (isPrintImmediately)
                    printRecord(item);
            }
        });
        dialog.setTitleText("");
        dialog.show();
    }

    /**
     * Both fields are static and so shared by every instance. Because registration is skipped
     * while the count is nonzero, only one registration exists at a time.
     */
    static BroadcastReceiver receiver;
    private static int receiverCount = 0;

    private void registerPrintReceiver() {
        if (receiverCount != 0)
            return;
        IntentFilter myIntentFilter = new IntentFilter();
        log.info("");
        myIntentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.progress");
        log.info("");
        myIntentFilter.addAction("com.brabevia.kmlib.permitstorage");
        myIntentFilter.addAction("com.brabevia.kmlib.permitbluetooth");
        // Handles three actions: print progress, the storage permission grant (re-runs
        // AppInitializer) and the bluetooth permission grant (initializes the PrinterManager).
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //处理打印进度及权限授予的广播
                String action = intent.getAction();
                log.info("" + action);

                if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    PrintStep[] progresses = PrintStep.values();
                    int value = intent.getIntExtra("value", 0);
                    // The int extra "value" is an ordinal of PrintStep; an out-of-range value is
                    // ignored, and a missing extra defaults to 0, the first constant.
                    if (value >= 0 && value < progresses.length) {
                        PrintStep esn = progresses[value];
                        String obj = intent.getStringExtra("obj");
                        onPrintProgress(esn, obj);
                    }
                }
                if ("com.brabevia.kmlib.permitstorage".equals(action)) {
                    AppInitializer.initApp(getActivity());
                }
                if ("com.brabevia.kmlib.permitbluetooth".equals(action)) {
                    PrinterManager.getInstance().initialize(getActivity());
                }
            }
        };

        Activity act = getActivity();
        if (act != null) {
            // Android 13 and later require an export flag for receivers registered at runtime;
            // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                act.registerReceiver(receiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                act.registerReceiver(receiver, myIntentFilter);
            // The count rises only when an activity was present, so a detached fragment leaves it
            // at 0 and the next onStart tries again.
            receiverCount++;
        }
    }

    /**
     * Undoes registerPrintReceiver, but only while the count is positive and an activity is
     * attached.
     */
    private void unregisterPrintReceiver() {
        if (receiverCount > 0) {
            log.info("MAINUNREG!!");
            Activity act = getActivity();
            if (act != null) {
                act.unregisterReceiver(receiver);
                receiverCount--;
            }
        }
    }


    @Override
    public void onRowLongClick(int i) {

        // Called by DataSourceAdapter through RowActionListener; a long press on a row opens it
        // for editing.
        editRecord(i);
    }


    /**
     * Shows row ii read-only in RecordShowDialog, whose remove action deletes the row and whose
     * edit action opens RecordEditDialog on the same Option list.
     */
    private void editRecord(final int ii) {
        log.info("Show: " + ii);
        // An index at or past the row count shows a toast and opens nothing.
        if (ii >= recordSet.getRowCount())
        {
            ToastUtil.show("");
            return;
        }
        final Record item = recordSet.getRow(ii);

        final List<Option> fields = new ArrayList<>();
        for (int j = 0; j < recordSet.getColumnCount(); j++) {
            Settings2 field = recordSet.getColumn(j);
            Option dsField = new Option();

            dsField.label = field.title;
            String otag = field.alias;
            dsField.value = "";
            // Cells missing from a short record are shown as empty strings.
            if (j < item.values.size()) {
                dsField.value = item.values.get(j);
            }
            fields.add(dsField);
        }

        //先显示记录，选择编辑后打开编辑框
        RecordShowDialog dia = new RecordShowDialog(getContext(), fields, new RecordShowDialog.OnRecordActionListener() {
            @Override
            public void onRemove(List<String> accidentalFieldList) {
                deleteRecord(ii);
            }


            @Override
            public void onEdit(List<String> accidentalFieldList) {

                RecordEditDialog editDialog = new RecordEditDialog(getContext(), fields, new RecordEditDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(List<String> accidentalFieldList) {

                        // Existing cells are overwritten and missing ones appended: a record with
                        // 2 values in a 4-column table gets indexes 0 and 1 set and 2 and 3 added.
                        for (int j = 0; j < recordSet.getColumnCount(); j++) {
                            String oo = fields.get(j).value;
                            if (j < item.values.size()) {
                                item.values.set(j, oo);
                            } else {
                                item.values.add(oo);
                            }
                        }

                        recordSet.save();
                        // The preview refreshes the highlighted row, not necessarily ii.
                        showRecord(adapter.chooseRowIndex);
                        adapter.notifyDataSetChanged();
                    }
                });
                editDialog.show();
            }
        });
        dia.show();
    }

    /**
     * 选中并预览指定记录
     */
    private void selectRecord(int i, boolean click) {
        DataSourceAdapter dataAdapter = adapter;
        listView.setSelection(i);
        dataAdapter.chooseRowIndex = i;

        dataAdapter.notifyDataSetChanged();
        showRecord(i);

        if (click) {
            // 选中项不在可见范围时滚动到该项
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            if (i < first || i > last) {
                listView.setSelection(i);
                listView.setSelected(true);
            }
        }
    }

    /**
     * 全部数据导出到文件
     */
    private void exportRecords() {
        // Writes the whole table as an Excel file to the export path and then offers that file
        // through the share sheet.
        String path = AppConfig.getExportPath("");
        FileUtils2.exportExcel(recordSet, path);
        ShareUtil.shareFile(getActivity(), path);
    }

    /**
     * 删除第几条数据
     */
    private void deleteRecord(int i) {
        // An out-of-range index removes nothing, but the table is still saved and refreshed. The
        // preview then shows the row at the print position, not the deleted index.
        if (i >= 0 && i < recordSet.getRowCount()) {
            recordSet.getRows().remove(i);
        }
        recordSet.save();
        adapter.notifyDataSetChanged();
        showRecord(projectItem.printIndex);
    }

    /**
     * Needs the template that showRecord loaded; without it only a message is shown. The printer
     * name is read once, and the page callback renders the record with that template.
     */
    private void printRecord(Record item) {
        if (template == null) {
            ConfirmDialog.showMessage("");
            return;
        }

        final String ptr = PrinterManager.getPrinter().getDeviceName();
        log.info("生成页面打印");

        final PrintProgressDialog runner = PrintProgressDialog.getInstance();
        PrintProgressDialog.show(getActivity(), true);

        final Record modelTarget = item;

        // Called once per page; printer settings from the template are applied only on page 0.
        runner.startPrint(false, 0, 1, 1, (pageIndex) ->
        {
            PrintBitmap mos = LabelManager.renderPage(template, modelTarget, ptr);
            if (pageIndex == 0) {
                PrinterManager.getInstance().applySettings(template);
            }
            return mos;
        });
    }

    /**
     * 打印当前打印位置的记录，
     * 已到最后时可选择添加新记录后打印
     */
    private void print() {
        // Prints the row at printIndex. When the index has run past the last row (for example 3
        // rows with printIndex 3), it either offers to add a row or reports the end.
        int val = projectItem.printIndex;
        if (val >= recordSet.getRowCount()) {
            if (projectItem.count == 1) {
                int re = ConfirmDialog.confirm("已到最后一条记录，是否添加");
                // Only a confirm result of -1 goes on to addRecord(true); any other result
                // returns.
                if (re != -1)
                    return;
                addRecord(true);
            } else
                ConfirmDialog.showMessage("打印数据位置已是最后");
            return;
        }
        Record item = recordSet.getRow(val);
        printRecord(item);
    }

    /**
     * PrintFinish posts 102 so the index update runs on the handler's thread; PrintCancel only
     * logs, and other steps are ignored.
     */
    public void onPrintProgress(PrintStep esn, Object obj) {
        switch (esn) {
            case PrintFinish: {
                log.info("");
                handler.sendEmptyMessage(102);
            }
            break;
            case PrintCancel: {
                log.info("");
            }
            break;
        }
    }

    /**
     * 显示目标信息，
     * 主窗口的内容描述，和内容位置信息
     */
    private void showRecord(int i) {
        // The first number is 1-based and the bracketed one 0-based: chooseRowIndex 2,
        // blinkRowIndex 4 and 10 rows give "3[4]/10".
        String pos = "" + (adapter.chooseRowIndex + 1) + "[" + adapter.blinkRowIndex + "]/" + recordSet.getRowCount();
        posText.setText(pos);

        /**
         * 清除内容预览,加载预览对应模板
         */
        if (!TextUtils.isEmpty(projectItem.tagValue)) {
            // With an empty tagValue the preview is left unchanged.
            if (!projectItem.tagValue.equals(loadedTemplatePath)) {
                //读取模板xml
                template = XlsdCodec.loadFile(projectItem.tagValue);
                // On a failed load the method returns with template null, so printRecord refuses
                // to print. loadedTemplatePath is not updated, so the next call retries the load.
                if (template == null)//模板有可能被删除了
                    return;
                // Points the template at this table.
                template.fileStore = recordSet;
                loadedTemplatePath = projectItem.tagValue;
            }

            //需要根据记录来进行预览显示
            Record item = recordSet.getRow(i);
            if (item != null) {
                template.drawElements(item, true, 0);
                Bitmap bitmap = template.renderPreview();
                previewImage.setImageBitmap(bitmap);
            } else {
                previewImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_contents));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey("PROJECTGROUPID")) {
                ProjectGroup.setCurrentId(getArguments().getString("PROJECTGROUPID"));
            }
            if (arg.containsKey("PROJECTID")) {
                ChainProject.setCurrentProjectId(getArguments().getString("PROJECTID"));
            }

            if (arg.containsKey("PROJECTITEMID")) {
                ChainItem.setCurrentChainId(getArguments().getString("PROJECTITEMID"));
            }

            projectItem = ChainItem.getOrLoad();
        }

        if (projectItem == null)
            projectItem = new ChainItem();
        else if (!projectItem.isLoaded)
            projectItem.loadDetail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every button shares clickListener, which dispatches by view id.
        rootView = inflater.inflate(R.layout.project_item_detail_browser, container, false);

        ViewUtil.setOnClickListener(rootView, R.id.btn_newer, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_export, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_delete, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_print, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_gosetting, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_first, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_prev, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_next, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_last, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_pos, clickListener);


        descText = (TextView) rootView.findViewById(R.id.tv_desp);
        posText = (TextView) rootView.findViewById(R.id.tv_pos);
        previewImage = (ImageView) rootView.findViewById(R.id.iv_label);


        //显示所有记录
        setupRecordList();

        return rootView;
    }

    /**
     * 初始化表头和记录列表
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupRecordList() {
        if (rootView == null)
            return;

        headLayout = rootView.findViewById(R.id.head);
        headLayout.setFocusable(true);
        headLayout.setClickable(true);
        headLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_head_title));

        headLayout.setOnTouchListener(new HeadTouchListener());

        if (projectItem != null) {
            //应用数据库中以资源ID命名的表，字段设置中带有列宽
            String dbName = AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), projectItem.projectId);
            String txt = projectItem.description;
            // The database file depends on the user id and project id, and the table is opened by
            // the item id.
            recordSet.open(dbName, projectItem.itemId, 0);
            recordSet.loadData();
        }
        LinearLayout viewGroup = headLayout.findViewById(R.id.mhsbody);

        // Clearing first keeps repeated calls from duplicating the header titles.
        viewGroup.removeAllViews();
        ViewUtil.setVisibility(headLayout, R.id.code, View.GONE);

        int fieldCount = recordSet.getColumnCount();
        int[] tagWidths = new int[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            Settings2 field = recordSet.getColumn(i);
            // The same widths size the header cells and are passed to the adapter for the row
            // cells, which keeps the columns lined up.
            tagWidths[i] = field.size;

            TextView textView = new TextView(viewGroup.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tagWidths[i], ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(0, 0, 5, 0);
            textView.setText(field.alias);

            viewGroup.addView(textView);
        }

        adapter = new DataSourceAdapter(getContext(), headLayout, null,
                null,
                null,
                "SELECT_RECORD", this);
        adapter.setData(recordSet.getRows(), recordSet.getColumnNames(), tagWidths);
        // The highlight and blink row both start at the saved print position.
        int selectedRow = projectItem.printIndex;
        adapter.blinkRowIndex = selectedRow;
        adapter.chooseRowIndex = selectedRow;
        listView = (ListView) rootView.findViewById(R.id.lv_datasource);
        listView.setAdapter(adapter);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.line);
        listView.setDividerHeight(2);
        listView.setDivider(drawable);

        //单击只是显示当前信息到预览
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) ->
        {
            selectRecord(position, false);
        });

        //长按编辑所选记录
        listView.setOnItemLongClickListener((AdapterView<?> adapterView, View view, int position, long id) ->
        {
            editRecord(position);
            // Returning false reports the long press as not consumed.
            return false;
        });

        showRecord(selectedRow);
    }

    /**
     * 表头触摸事件转发给横向滚动视图
     */
    class HeadTouchListener implements View.OnTouchListener {
        float startX, startY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    startX = event.getX();
                    startY = event.getY();
                    log.debug("OUT-DOWN:" + startX + "," + startY);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    log.debug("OUT-MOVE");

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float x = event.getX();
                    float y = event.getY();

                    // A move of 2 px in x and 1 px in y gives 4 + 1 = 5, which does not exceed 5.
                    if (((x - startX) * (x - startX) + (y - startY) * (y - startY)) > 5) {
                        log.debug("");
                    } else {
                        log.debug("");
                    }
                    break;
                }
                default: {
                    log.debug("OUR_Touch");
                }
                break;
            }

            MyHScrollView horizontalScrollView = headLayout.findViewById(R.id.mhscroll);
            horizontalScrollView.onTouchEvent(event);

            return false;
        }

    }


    @Override
    public void onRowClick(int position) {
        // A plain row tap only updates the selection and preview; it does not scroll.
        selectRecord(position, false);
    }


    @Override
    public void onPause() {
        // Registered only while resumed, so onItemChanged is delivered only then.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        String showName = projectItem.name;
        // An item with no name falls back to the project key.
        if (TextUtils.isEmpty(showName))
            showName = "" + ProjectSession.getProjectKey();
        descText.setText(showName);
    }

    /**
     * 资源详情从服务器载入或保存后，重新显示记录
     */
    @Subscribe
    public void onItemChanged(NamedPairChain event) {
        // The event may arrive on a non-UI thread, so the rebuild is posted to the UI thread; it
        // is skipped when the fragment is detached.
        Activity act = getActivity();
        if (act != null)
            act.runOnUiThread(this::setupRecordList);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver lives from onStart until onStop.
        registerPrintReceiver();
    }

    @Override
    public void onStop() {
        unregisterPrintReceiver();
        super.onStop();
    }
}
