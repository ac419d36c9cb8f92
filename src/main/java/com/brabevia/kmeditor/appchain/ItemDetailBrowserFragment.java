package com.brabevia.kmeditor.appchain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.brabevia.kmeditor.appchain.project.FieldValue;
import com.brabevia.kmeditor.appchain.project.Project;
import com.brabevia.kmeditor.appchain.project.ProjectDefaults;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmeditor.appchain.project.ProjectItem;
import com.brabevia.kmeditor.appchain.project.ProjectItemModels;
import com.brabevia.kmeditor.datasrc.DataSourceAdapter;
import com.brabevia.kmeditor.datasrc.RowActionListener;
import com.brabevia.kmeditor.print.PageBuilder;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmeditor.storage.StorageHelper;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import ext.kit.base.label.data.DataField;
import ext.kit.base.label.data.DataRecord;
import ext.kit.base.label.data.RecordSet;
import ext.kit.base.label.data.TemplateLoader;
import ext.kit.base.label.model.LabelTemplate;
import ext.kit.base.label.page.PrintPage;
import app.crypto.PrinterManager;
import ext.kit.base.ui.DialogUtil;
import ext.kit.base.ui.PrintJobRunner;
import ext.kit.base.util.common.AppEnv;
import ext.kit.base.util.common.AppLog;
import ext.kit.base.util.common.Logger;
import ext.kit.base.util.common.RecordExporter;
import ext.kit.base.util.common.TimeUtil;
import app.util.ToastUtil;
import ext.kit.base.util.event.PrintProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源记录浏览数据库模式的主页面
 * 显示数据源所有数据，
 * 并可以设置到某条记录
 */
public class ItemDetailBrowserFragment extends Fragment implements RowActionListener {
    LinearLayout headLayout;//View中的数据源HEAD区
    /**
     * 数据浏览结果集采用本地ListView
     */
    ListView listView;//显示数据列表
    private View rootView;//根View
    DataSourceAdapter adapter;//Adapter
    private TextView descText, posText;//数据描述，位置信息描述
    private ImageView previewImage;//内容预览view
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_newer:
                    addRecord(false);
                    break;
                case R.id.btn_prev:
                    if (adapter.selectedIndex > 0)
                        selectRecord(adapter.selectedIndex - 1, true);
                    break;
                case R.id.btn_next:
                    if (adapter.selectedIndex < adapter.getCount() - 1)
                        selectRecord(adapter.selectedIndex + 1, true);
                    break;
                case R.id.btn_first:
                    selectRecord(0, true);
                    break;
                case R.id.btn_last:
                    selectRecord(adapter.getCount() - 1, true);
                    break;
                case R.id.btn_delete:
                    deleteRecord(adapter.selectedIndex);
                    break;
                case R.id.btn_export:
                    exportRecords();
                    break;
                case R.id.btn_print:
                    print();
                    break;
                case R.id.btn_pos:
                    projectItem.printIndex = adapter.printIndex = adapter.selectedIndex;
                    adapter.notifyDataSetChanged();
                    showRecord(adapter.selectedIndex);
                    break;
                case R.id.btn_gosetting:
                    ((AppItemDetailActivity) getActivity()).openSettings();
                    break;
            }
        }
    };
    private LabelTemplate template;
    /**
     * 当前项目条目
     */
    private ProjectItem projectItem;
    RecordSet recordSet = new RecordSet();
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
                    adapter.selectedIndex = recordSet.getRecordCount() - 1;
                    adapter.notifyDataSetChanged();
                    showRecord(adapter.selectedIndex);
                    break;
                case 102://收到打印成功指令
                {
                    AppLog.write("收到打印成功指令");
                    projectItem.printIndex++;
                    projectItem.save();
                    adapter.printIndex = projectItem.printIndex;
                    adapter.selectedIndex = projectItem.printIndex;
                }
                case 104://显示目标数据变化了
                    adapter.notifyDataSetChanged();
                    showRecord(projectItem.printIndex);
                    break;
            }
        }
    };

    private String loadedTemplatePath;

    /**
     * 新建一条记录，可选择添加后立即打印
     */
    private void addRecord(final boolean isPrintImmediately) {
        final List<FieldValue> fields = new ArrayList<>();
        String regAppId = recordSet.getProperty(projectItem.dbName, "BASE");

        for (int j = 0; j < recordSet.getFieldCount(); j++) {
            DataField field = recordSet.getField(j);
            FieldValue dsField = new FieldValue();
            dsField.name = field.name;
            String otag = field.title;
            String code = field.type;
            int kind = -1;
            int hashCode = code.hashCode();
            if (hashCode != 68) {
                if (hashCode != 83) {
                    if (hashCode == 84 && code.equals("")) {
                        kind = 0;
                    }
                } else if (code.equals("")) {
                    kind = 2;
                }
            } else if (code.equals("")) {
                kind = 1;
            }
            switch (kind) {
                case 0:
                    dsField.value = "";
                    break;
                case 1:
                    dsField.value = TimeUtil.currentDate();
                    break;
                case 2:
                    dsField.value = regAppId;
                    break;
            }
            fields.add(dsField);
        }

        FieldEditDialog dialog = new FieldEditDialog(getContext(), fields, new FieldEditDialog.Callback() {
            @Override
            public void onConfirm(List<String> accidentalFieldList) {
                DataRecord item = new DataRecord();
                for (int j = 0; j < recordSet.getFieldCount(); j++) {
                    String oo = fields.get(j).value;
                    item.values.add(oo);
                }

                recordSet.getRecords().add(item);
                recordSet.save();
                handler.sendEmptyMessage(101);

                if (isPrintImmediately)
                    printRecord(item);
            }
        });
        dialog.setCaption("");
        dialog.show();
    }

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
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //处理打印进度及权限授予的广播
                String action = intent.getAction();
                log.info("" + action);

                if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    PrintProgress[] progresses = PrintProgress.values();
                    int value = intent.getIntExtra("value", 0);
                    if (value >= 0 && value < progresses.length) {
                        PrintProgress esn = progresses[value];
                        String obj = intent.getStringExtra("obj");
                        onPrintProgress(esn, obj);
                    }
                }
                if ("com.brabevia.kmlib.permitstorage".equals(action)) {
                    StorageHelper.onStoragePermitted(AppEnv.getAppContext());
                }
                if ("com.brabevia.kmlib.permitbluetooth".equals(action)) {
                    PrinterManager.getInstance().onBluetoothPermitted(AppEnv.getAppContext());
                }
            }
        };

        Activity act = getActivity();
        if (act != null) {
            ContextCompat.registerReceiver(act, receiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverCount++;
        }
    }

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

        editRecord(i);
    }


    private void editRecord(final int ii) {
        log.info("Show: " + ii);
        if (ii >= recordSet.getRecordCount() - 1)
        {
            ToastUtil.show("");
            return;
        }
        final DataRecord item = recordSet.getRecord(ii);

        final List<FieldValue> fields = new ArrayList<>();
        for (int j = 0; j < recordSet.getFieldCount(); j++) {
            DataField field = recordSet.getField(j);
            FieldValue dsField = new FieldValue();

            dsField.name = field.name;
            String otag = field.title;
            dsField.value = "";
            if (j < item.values.size()) {
                dsField.value = item.values.get(j);
            }
            fields.add(dsField);
        }

        //先显示记录，选择编辑后打开编辑框
        RecordViewDialog dia = new RecordViewDialog(getContext(), fields, new RecordViewDialog.Callback() {
            @Override
            public void onCancel(List<String> accidentalFieldList) {

            }


            @Override
            public void onEdit(List<String> accidentalFieldList) {

                FieldEditDialog editDialog = new FieldEditDialog(getContext(), fields, new FieldEditDialog.Callback() {
                    @Override
                    public void onConfirm(List<String> accidentalFieldList) {

                        for (int j = 0; j < recordSet.getFieldCount(); j++) {
                            String oo = fields.get(j).value;
                            if (j < item.values.size()) {
                                item.values.set(j, oo);
                            } else {
                                item.values.add(oo);
                            }
                        }

                        recordSet.save();
                        showRecord(adapter.selectedIndex);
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
        dataAdapter.selectedIndex = i;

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
        String path = AppConfig.getExportPath("");
        RecordExporter.export(recordSet, path);
        ShareUtil.share(getActivity(), path);
    }

    /**
     * 删除第几条数据
     */
    private void deleteRecord(int i) {
        if (i >= 0 && i < recordSet.getRecordCount()) {
            recordSet.getRecords().remove(i);
        }
        recordSet.save();
        adapter.notifyDataSetChanged();
        showRecord(projectItem.printIndex);
    }

    private void printRecord(DataRecord item) {
        if (template == null) {
            DialogUtil.showMessage("");
            return;
        }

        final String ptr = PrinterManager.getSettings().getPrinterName();
        log.info("生成页面打印");

        final PrintJobRunner runner = PrintJobRunner.getInstance();
        PrintJobRunner.attach(getActivity(), true);

        final DataRecord modelTarget = item;

        runner.startPrint(false, 0, 1, 1, (pageIndex) ->
        {
            PrintPage mos = PageBuilder.build(template, modelTarget, ptr);
            if (pageIndex == 0) {
                PrinterManager.getInstance().setLastTemplate(template);
            }
            return mos;
        });
    }

    /**
     * 打印当前打印位置的记录，
     * 已到最后时可选择添加新记录后打印
     */
    private void print() {
        int val = projectItem.printIndex;
        if (val >= recordSet.getRecordCount() - 1) {
            if (projectItem.autoAdd == 1) {
                int re = DialogUtil.confirm("已到最后一条记录，是否添加");
                if (re != -1)
                    return;
                addRecord(true);
            } else
                DialogUtil.showMessage("打印数据位置已是最后");
            return;
        }
        DataRecord item = recordSet.getRecord(val);
        printRecord(item);
    }

    public void onPrintProgress(PrintProgress esn, Object obj) {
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
        String pos = "" + (adapter.selectedIndex + 1) + "[" + adapter.printIndex + "]/" + recordSet.getRecordCount();
        posText.setText(pos);

        /**
         * 清除内容预览,加载预览对应模板
         */
        if (!TextUtils.isEmpty(projectItem.templatePath)) {
            if (!projectItem.templatePath.equals(loadedTemplatePath)) {
                //读取模板xml
                template = TemplateLoader.load(projectItem.templatePath);
                if (template == null)//模板有可能被删除了
                    return;
                template.recordSet = recordSet;
                loadedTemplatePath = projectItem.templatePath;
            }

            //需要根据记录来进行预览显示
            DataRecord item = recordSet.getRecord(i);
            if (item != null) {
                template.bindRecord(item, true, 0);
                Bitmap bitmap = template.renderBitmap("");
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
                ProjectGroup.select(getArguments().getString("PROJECTGROUPID"));
            }
            if (arg.containsKey("PROJECTID")) {
                Project.select(getArguments().getString("PROJECTID"));
            }

            if (arg.containsKey("PROJECTITEMID")) {
                ProjectItem.select(getArguments().getString("PROJECTITEMID"));
            }

            projectItem = ProjectItem.getCurrent();
        }

        if (projectItem == null)
            projectItem = ProjectItemModels.getItem("9999999");
        else if (!projectItem.isLoaded)
            projectItem.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.project_item_detail_browser, container, false);

        ViewUtil.setOnClick(rootView, R.id.btn_newer, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_export, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_delete, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_print, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_gosetting, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_first, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_prev, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_next, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_last, clickListener);
        ViewUtil.setOnClick(rootView, R.id.btn_pos, clickListener);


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
            String jsonAssign = AppConfig.getFieldLayout(AppEnv.getInstance().getWorkDir(), projectItem.fieldLayout);    //依据字段分配宽度

            String dbName = projectItem.dbName;
            String txt = projectItem.description;
            recordSet.open(jsonAssign, dbName, 0);
            recordSet.load();
        }
        LinearLayout viewGroup = headLayout.findViewById(R.id.mhsbody);

        viewGroup.removeAllViews();
        ViewUtil.setVisibility(headLayout, R.id.code, View.GONE);

        int fieldCount = recordSet.getFieldCount();
        int[] tagWidths = new int[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            DataField field = recordSet.getField(i);
            tagWidths[i] = field.width;

            TextView textView = new TextView(viewGroup.getContext());
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(tagWidths[i], ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params1);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(0, 0, 5, 0);
            textView.setText(field.title);

            viewGroup.addView(textView);
        }

        adapter = new DataSourceAdapter(getContext(), headLayout, null,
                null,
                null,
                "SELECT_RECORD", this);
        adapter.setData(recordSet.getRecords(), recordSet.getColumns(), tagWidths);
        int selectedRow = projectItem.printIndex;
        adapter.printIndex = selectedRow;
        adapter.selectedIndex = selectedRow;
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
        selectRecord(position, false);
    }


    @Override
    public void onPause() {
        e.m.a.a.a.a().d(this);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        e.m.a.a.a.a().c(this);

        String showName = projectItem.displayName;
        if (TextUtils.isEmpty(showName))
            showName = "" + ProjectDefaults.getDefaultName();
        descText.setText(showName);
    }

    @Override
    public void onStart() {
        super.onStart();

        registerPrintReceiver();
    }

    @Override
    public void onStop() {
        unregisterPrintReceiver();
        super.onStop();
    }
}
