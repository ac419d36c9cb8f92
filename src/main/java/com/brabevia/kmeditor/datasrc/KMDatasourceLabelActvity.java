/*
 * Runs a data-source settings screen that lists spreadsheet and XML files from local folders, lets
 * the user pick one, and shows that file's column headers as a table with three rows of checkboxes
 * for text, one-dimensional code and two-dimensional code fields. The two-group list comes from
 * buildData and scanFolder, and picking a child goes through updateCheckMark and setPath into a
 * Label, whose fileStore bindViews turns into the header row and checkbox rows. The shared state
 * is selectedPath, the settings Label, the adapter and the three checkbox lists, which
 * confirmSelection reads to build the result Intent. onCreate must create settings and find
 * expandableList before setPath and populateList run, and onResume rebuilds the list and takes
 * over any pending import. Files picked through a content URI are copied into the datasource
 * folder, with a temporary file used when a file of the same name already exists.
 */
package com.brabevia.kmeditor.datasrc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import app.AppPaths;
import app.print.progress.ConfirmDialog;
import app.element.Label;
import app.util.KMApplication;
import app.util.FileUtils2;
import app.util.MessageLog;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 数据源设置页：分组列表显示本地数据文件，选中行以圆点标记；
 * 表格视图显示所选数据文件的列头，可勾选作为文本、一维码、二维码的字段。
 */
public class KMDatasourceLabelActvity extends BaseActivity implements View.OnClickListener {
    /**
     * Path of the file currently marked in the list, or empty when nothing is chosen; it is
     * returned as the "uri" extra and is the file confirmDelete removes.
     */
    String selectedPath = "";
    TextView sourceTextView;
    LinearLayout headerLayout;
    LinearLayout textColumnLayout;
    LinearLayout checkbox1Layout;
    LinearLayout checkbox2Layout;
    ListView listView;
    /**
     * Working Label that loads the chosen data file; bindViews reads its fileStore for column
     * titles and rows.
     */
    Label settings;

    LinearLayout checkboxContainer;

    TextView urlView;

    ExpandableListView expandableList;
    /**
     * Rebuilt by populateList on each call; the child-click listener and confirmDelete read its
     * childData and adapter.
     */
    ExportPanel labelAdapter;
    /**
     * Taken from the launching Intent; only "SELECT_FIELD" shows the checkbox rows and adds the
     * field extras to the result.
     */
    String action = "";
    /**
     * Running count used by scanFolder to cap how many files one scan sequence adds.
     */
    int fileCount = 0;

    /**
     * One list per checkbox row; each box's tag is a column title, and confirmSelection collects
     * the tags of checked boxes.
     */
    List<CheckBox> checkBoxes1 = new ArrayList<>();
    List<CheckBox> checkBoxes2 = new ArrayList<>();
    List<CheckBox> checkBoxes3 = new ArrayList<>();

    /**
     * Builds a fresh panel from the scanned files and, when a name is given, asks it to select
     * that file in group 0 before attaching the adapter; group 0 ends expanded and group 1
     * collapsed.
     */
    private void populateList(String setActive) {
        Object[][] keyValues = buildData();
        labelAdapter = new ExportPanel(this, keyValues);

        MessageLog.logPlain("选定文件:" + setActive);
        if (!TextUtils.isEmpty(setActive))
            labelAdapter.selectFileByName(0, setActive);
        expandableList.setAdapter(labelAdapter.adapter);
        expandableList.expandGroup(0);
        expandableList.collapseGroup(1);

    }

    /**
     * setPath: selectedPath only takes the path when the Label accepts it as a data URL, otherwise
     * it becomes empty; the table is then rebuilt from whatever the Label now holds.
     */
    private void setPath(String filepath) {
        settings.dataUrl = filepath;
        selectedPath = settings.hasDataUrl() ? filepath : "";
        bindViews();
    }

    /**
     * bindViews: Finds the header row and the three checkbox rows, removes the earlier generated
     * views from each row's body, and adds one header cell and three checkboxes per column of
     * settings.fileStore, all sharing one width. Each list starts with the layout's fixed checkbox
     * tagged with column 0's title, then one box per column, so a file with 3 columns gives each
     * list 4 entries. The widths are then handed to DataSourceAdapter so the data rows line up
     * with the header cells.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        sourceTextView = findViewById(R.id.tv_datasource);
        sourceTextView.setText(settings.dataUrl);

        setTitleText("数据源设置");


        headerLayout = findViewById(R.id.datasource_header);
        headerLayout.setFocusable(true);
        headerLayout.setClickable(true);
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorHeader));
        headerLayout.setOnTouchListener(new ScrollSyncTouchListener());
        textColumnLayout = findViewById(R.id.datasource_cktext);
        textColumnLayout.<TextView>findViewById(R.id.namelabel).setText("文本");
        textColumnLayout.setFocusable(true);
        textColumnLayout.setClickable(true);
        textColumnLayout.setOnTouchListener(new ScrollSyncTouchListener());

        checkbox1Layout = findViewById(R.id.datasource_ckb1);
        checkbox1Layout.<TextView>findViewById(R.id.namelabel).setText("一维码");
        checkbox1Layout.setFocusable(true);
        checkbox1Layout.setClickable(true);
        checkbox1Layout.setOnTouchListener(new ScrollSyncTouchListener());

        checkbox2Layout = findViewById(R.id.datasource_ckb2);
        checkbox2Layout.<TextView>findViewById(R.id.namelabel).setText("二维码");
        checkbox2Layout.setFocusable(true);
        checkbox2Layout.setClickable(true);
        checkbox2Layout.setOnTouchListener(new ScrollSyncTouchListener());
        DataSourceAdapter adapter = new DataSourceAdapter(this, headerLayout, textColumnLayout, checkbox1Layout, checkbox2Layout, this.action, null);
        int cols = settings.fileStore.getColumnCount();
        final int[] wids = new int[cols];

        // With no columns the row bodies and checkbox lists are left unchanged and the adapter
        // gets an empty width array.
        if (cols > 0) {
            wids[0] = 140;
            LinearLayout headerBody = headerLayout.findViewById(R.id.mhsbody);
            headerBody.removeAllViews();
            LinearLayout textColumnBody = textColumnLayout.findViewById(R.id.mhsbody);
            textColumnBody.removeAllViews();
            LinearLayout ckb1Body = checkbox1Layout.findViewById(R.id.mhsbody);
            ckb1Body.removeAllViews();
            LinearLayout ckb2Body = checkbox2Layout.findViewById(R.id.mhsbody);
            ckb2Body.removeAllViews();

            final String fieldNameLabel = settings.fileStore.getColumn(0).title;
            ViewUtil.setTextOfView2(headerLayout, R.id.code, fieldNameLabel);
            ViewUtil.setVisibility(headerLayout, R.id.code, View.GONE);
            checkBoxes1.clear();
            checkBoxes2.clear();
            checkBoxes3.clear();

            CheckBox cb1 = (CheckBox) textColumnLayout.findViewById(R.id.check_txtBuffer);
            cb1.setTag(fieldNameLabel);
            cb1.setOnCheckedChangeListener(OnColumn1CheckListener);
            cb1.setOnClickListener(onColumn1ClickListener);
            checkBoxes1.add(cb1);

            CheckBox cb2 = (CheckBox) checkbox1Layout.findViewById(R.id.check_txtBuffer);
            cb2.setTag(fieldNameLabel);
            cb2.setOnCheckedChangeListener(OnColumn2CheckListener);
            cb2.setOnClickListener(onColumn2ClickListener);
            checkBoxes2.add(cb2);

            CheckBox cb3 = (CheckBox) checkbox2Layout.findViewById(R.id.check_txtBuffer);
            cb3.setTag(fieldNameLabel);
            cb3.setOnCheckedChangeListener(OnColumn3CheckListener);
            cb3.setOnClickListener(onColumn3ClickListener);
            checkBoxes3.add(cb3);

            // The generated boxes reuse the fixed text-row box's button drawable so all rows look
            // the same.
            Drawable drawable = cb3.getButtonDrawable();
            // 每一列：表头文字加三行勾选框，列宽按文字宽度，至少 140
            for (int col = 0; col < cols; col++) {
                final String fieldName = settings.fileStore.getColumn(col).title;

                TextView tvHeader = new TextView(headerBody.getContext());
                TextPaint textPaint = tvHeader.getPaint();
                Rect bounds = new Rect();
                textPaint.getTextBounds(fieldName, 0, fieldName.length(), bounds);
                // Width is the measured text plus 20, at least 140: a title 100 wide gives 120,
                // raised to 140; a title 200 wide gives 220.
                int textWidth = bounds.width();
                textWidth += 20;
                if (textWidth < 140)
                    textWidth = 140;
                wids[col] = textWidth;
                tvHeader.setId(View.generateViewId());
                tvHeader.setTextColor(0xFFFFFFFF);
                // One LayoutParams object is shared by the header cell and the three boxes of this
                // column, which keeps them the same width.
                LayoutParams layoutParams = new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
                tvHeader.setLayoutParams(layoutParams);
                tvHeader.setText(fieldName);
                headerBody.addView(tvHeader);
                AppCompatCheckBox cbID1 = new AppCompatCheckBox(textColumnBody.getContext());
                cbID1.setId(View.generateViewId());
                cbID1.setLayoutParams(layoutParams);
                cbID1.setEnabled(true);
                cbID1.setButtonDrawable(drawable);
                cbID1.setTag(fieldName);
                cbID1.setOnCheckedChangeListener(OnColumn1CheckListener);
                cbID1.setOnClickListener(onColumn1ClickListener);
                textColumnBody.addView(cbID1);
                checkBoxes1.add(cbID1);
                
                AppCompatCheckBox cbID2 = new AppCompatCheckBox(ckb1Body.getContext());
                cbID2.setId(View.generateViewId());
                cbID2.setLayoutParams(layoutParams);
                cbID2.setEnabled(true);
                cbID2.setButtonDrawable(drawable);
                cbID2.setTag(fieldName);
                cbID2.setOnCheckedChangeListener(OnColumn2CheckListener);
                cbID2.setOnClickListener(onColumn2ClickListener);
                ckb1Body.addView(cbID2);
                checkBoxes2.add(cbID2);

                AppCompatCheckBox bcGrayCB = new AppCompatCheckBox(this);
                bcGrayCB.setId(View.generateViewId());
                bcGrayCB.setLayoutParams(layoutParams);
                bcGrayCB.setEnabled(true);
                bcGrayCB.setButtonDrawable(drawable);
                bcGrayCB.setTag(fieldName);
                bcGrayCB.setOnCheckedChangeListener(OnColumn3CheckListener);
                bcGrayCB.setOnClickListener(onColumn3ClickListener);
                ckb2Body.addView(bcGrayCB);
                checkBoxes3.add(bcGrayCB);

            }
        }
        // Rows and widths go to the data list so each cell matches the header column width
        // computed above.
        adapter.setData(settings.fileStore.getRows(), settings.fileStore.getColumnNames(), wids);
        listView = findViewById(R.id.datasource_list);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new ScrollSyncTouchListener());
        Drawable d = ContextCompat.getDrawable(this, R.drawable.round5_fill_orange);
        listView.setSelector(d);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_datasource_setting;
    }

    /**
     * Warns and stops when no file is marked; otherwise asks before deleting the marked file,
     * clears the selection, reloads the panel's childData from a new scan, and leaves group 0
     * collapsed with group 1 expanded.
     */
    void confirmDelete() {
        if (selectedPath.length() == 0) {
            ToastUtil.showResource(R.string.delete_file_tip);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.system_prompt)
                .setMessage(R.string.Sure_to_delete_it);
        builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(selectedPath);
                if (file.exists())
                    file.delete();
                selectedPath = "";
                labelAdapter.childData = buildData();
                expandableList.collapseGroup(0);
                expandableList.collapseGroup(1);
                expandableList.expandGroup(1);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    void closeActivity() {
        finish();
    }

    /**
     * Returns two groups: index 0 holds the general datasource folder plus, when logged in, the
     * user's own datasource folder; index 1 holds the app root folder.
     */
    Object[][] buildData() {
        List<Map<String, String>> rootDirDatasourceFiles = new ArrayList<>();
        List<Map<String, String>> uidDirDatasourceFiles = new ArrayList<>();
        fileCount = 0;
        // The count is not reset between the two group-0 scans, so the cap applies to both folders
        // together.
        scanFolder(AppPaths.getDatasourceDir(""), uidDirDatasourceFiles);
        if (KMApplication.getInstance().isLoggedIn())
            scanFolder(AppPaths.getDatasourceDir(KMApplication.getInstance().getUid()), uidDirDatasourceFiles);
        // Reset so the root-folder group gets its own cap.
        fileCount = 0;
        scanFolder(AppConfig.getRootDir(), rootDirDatasourceFiles);
        Object[][] result = new Object[2][];
        result[0] = uidDirDatasourceFiles.toArray();
        result[1] = rootDirDatasourceFiles.toArray();
        return result;
    }

    /**
     * Lists only the direct files of the folder with an .xls, .xlsx or .xml name in any letter
     * case; directories pass the filter but are skipped in the loop, so subfolders are not
     * searched.
     */
    void scanFolder(String path, List<Map<String, String>> datasourceFileList) {
        File file = new File(path);
        if (!file.exists())return;
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String filename = file.getName();
                filename = filename.toLowerCase();
                return filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".xml");
            }
        });
        if (files == null || files.length <= 0) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        for (File file1 : files) {
            if (file1.isDirectory()) continue;
            String fn = file1.getName();
            Map<String, String> map = new HashMap<>();
            map.put("fileName", file1.getName());
            map.put("filePath", file1.getAbsolutePath());
            map.put("lastModified", format.format(new Date(file1.lastModified())));
            // Size is the stream's available bytes divided by 1024 as a whole number, so 5000
            // bytes gives 4 and is shown as "4.00KB"; on a read error the size is left empty and
            // the file is still listed.
            try (FileInputStream fs = new FileInputStream(file1)) {
                long k = (long) fs.available() / 1024;
                DecimalFormat df = new DecimalFormat("#.00");
                map.put("fileSize", df.format(k) + "KB");

            } catch (IOException e) {
                e.printStackTrace();
                map.put("fileSize", "");
            }
            datasourceFileList.add(map);
            fileCount++;
            // Checked after adding, so a scan sequence stops once 101 files have been collected.
            if (fileCount > 100) return;
        }
    }

    /**
     * Gathers the tags of checked boxes from each row and returns them joined with the selected
     * path; in any other mode only the path is returned. An empty selectedPath is returned as an
     * empty "uri".
     */
    void confirmSelection() {
        List<String> firstColumn = new ArrayList<String>();
        for (int i = 0; i < checkBoxes1.size(); i++) {
            if (checkBoxes1.get(i).isChecked())
                firstColumn.add((String) checkBoxes1.get(i).getTag());
        }
        List<String> seconderColumn = new ArrayList<String>();
        for (int i = 0; i < checkBoxes2.size(); i++) {
            if (checkBoxes2.get(i).isChecked())
                seconderColumn.add((String) checkBoxes2.get(i).getTag());
        }
        List<String> thirdColumn = new ArrayList<String>();
        for (int i = 0; i < checkBoxes3.size(); i++) {
            if (checkBoxes3.get(i).isChecked())
                thirdColumn.add((String) checkBoxes3.get(i).getTag());
        }
        if ("SELECT_FIELD".equals(this.action)) {
            Intent data = new Intent();
            data.putExtra("uri", selectedPath);
            data.putExtra("text", StringUtils.joinStrings(firstColumn));
            data.putExtra("b1", StringUtils.joinStrings(seconderColumn));
            data.putExtra("b2", StringUtils.joinStrings(thirdColumn));
            setResult(Activity.RESULT_OK, data);

        } else {
            Intent data = new Intent();
            data.putExtra("uri", selectedPath);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * With step 0 the marker is reset to the unselected look and nothing else changes. Otherwise
     * the tag "0" or "1" decides a toggle: a marked row is cleared and the path becomes empty, an
     * unmarked or untagged row is marked and its text view's tag becomes the path. Either way
     * setPath then rebuilds the table.
     */
    void updateCheckMark(ImageView imageView, int step, TextView textView) {

        if (null != imageView) {
            // step 为 0 时只清除选中标记
            if (step == 0) {
                imageView.setPadding(largePadding, largePadding, largePadding, largePadding);
                imageView.setImageResource(R.drawable.pcircle_white);
                imageView.setTag("0");
                return;
            }
            Object obj = imageView.getTag();
            String selectedFile = "";

            // Tags are only ever set to "0" or "1" here, so the parse reads this method's own
            // values.
            if (null != obj && Integer.parseInt(obj.toString()) != 0) {
                imageView.setTag("0");
                imageView.setPadding(largePadding, largePadding, largePadding, largePadding);
                imageView.setImageResource(R.drawable.pcircle_white);
            } else {
                imageView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                imageView.setTag("1");
                imageView.setImageResource(R.drawable.pcircle_teal);
                selectedFile = textView.getTag().toString();
            }
            setPath(selectedFile);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        // A scan result is handed to the import queue as a download and ends handling here.
        if (requestCode == KMConfig.VV_IMPORTFILE_SCANCODE) {
            Bundle bundle = data.getExtras();
            if (bundle == null) return;
            String value = bundle.getString("result");
            ImportQueue.downloadFile(this, null, true, value);
            return;
        }
        // Only request code 105 continues to the file-pick handling.
        if (requestCode != 105)
            return;
        //选择文件时返回的值
        Uri uri = data.getData();
        if (uri == null) return;

        String filePath = uri.getPath();
        MessageLog.logPlain("选中：" + uri.toString()+",路径："+filePath);
        String uriString = String.valueOf(uri);
        // For content URIs the file is resolved to a local path for immediate use and then copied
        // into the general datasource folder under its display name.
        if (uriString.contains("content")) {

            FileUtils2.FileNameInfo info = new FileUtils2.FileNameInfo();
            String path = FileUtils2.resolveUriPath(this, uri, info);
            MessageLog.logPlain("路径2："+path);
            if(!TextUtils.isEmpty(path))
                setPath(path);

            // Without a display name no copy is made.
            if (TextUtils.isEmpty(info.name)) return;
            final String path2Directory = AppPaths.getDatasourceDir("");
            // 目标已存在时先写入临时文件，再替换原文件
            boolean shouldTmp = true;
            String tmpFilePath = null;
            //同名档案
            filePath = path2Directory + "/" + info.name;
            File targetFile = new File(filePath);
            // The canonical check rejects names that would resolve outside the datasource folder.
            if (!isInsideFolder(path2Directory, targetFile)) {
                MessageLog.logPlain("文件名无效：" + info.name);
                return;
            }
            if (targetFile.exists()) {
                int v = ConfirmDialog.confirm("文件" + info.name + "在本地已存在，" +
                        "是否覆盖?");
                // Any result other than -1 keeps the existing file and only selects it in the
                // list.
                if (v != -1) {
                    populateList(info.name);
                    return;
                }
            } else {
                shouldTmp = false;
            }

            try (InputStream is = KMApplication.getCurrentActivity().getContentResolver().openInputStream(uri)) {
                byte[] bs = new byte[1024];
                int len = 0;
                File file = targetFile;
                if (shouldTmp) {
                    // The temporary name is the target name with a "____" prefix in the same
                    // folder, so an overwrite only replaces the target after the whole stream has
                    // been written.
                    tmpFilePath = path2Directory + "/____" + info.name;
                    file = new File(tmpFilePath);
                    if (!isInsideFolder(path2Directory, file)) {
                        throw new IOException("invalid file name: " + info.name);
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    while ((len = is.read(bs)) != -1) {
                        fos.write(bs, 0, len);
                        fos.flush();
                    }
                }
                // The old file is removed first and the complete temporary copy is then copied to
                // the target name.
                if (shouldTmp) {
                    targetFile.delete();
                    FileUtils2.copyFile(tmpFilePath, filePath);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!shouldTmp)
                    targetFile.delete();
                else if (tmpFilePath != null)
                    new File(tmpFilePath).delete();
                return;
            }
            // Refreshes the list and marks the copied file by name.
            populateList(info.name);
        }
        //选择文件路径
        if (TextUtils.isEmpty(filePath))
            urlView.setText(uri.toString());
        else
            urlView.setText(filePath);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goback:
            case R.id.iv_cancel: {
                closeActivity();
                return;
            }
            case R.id.iv_confirm:
            case R.id.iv_delete: {
                if (view.getId() == R.id.iv_delete)
                    selectedPath = "";
                confirmSelection();
                break;
            }
            case R.id.ll_Delete: {
                confirmDelete();
                break;
            }
            case R.id.iv_import: {
                ImportDialog importDialog = new ImportDialog();
                importDialog.show(this, ImportQueue.ImportType.ASDATAFILE, true);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //事件绑定器，给对应的按钮上监听器
        ViewUtil.setOnClickListener(this, R.id.goback, this);
        ViewUtil.setOnClickListener(this, R.id.iv_cancel, this);
        ViewUtil.setOnClickListener(this, R.id.iv_confirm, this);
        ViewUtil.setOnClickListener(this, R.id.iv_import, this);
        ViewUtil.setOnClickListener(this, R.id.tv_from, this);
        ViewUtil.setOnClickListener(this, R.id.iv_delete, this);
        ViewUtil.setOnClickListener(this, R.id.ll_Delete, this);
        urlView = findViewById(R.id.editUrl);
        checkboxContainer = findViewById(R.id.ll_cks);
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url))
            ViewUtil.setVisibility(this, R.id.iv_delete, View.INVISIBLE);
        expandableList = findViewById(R.id.list);
        expandableList.setGroupIndicator(null);
        try {
            // On a child tap, every other child in both groups is reset to unmarked and the tapped
            // child is toggled; returning false lets the list continue its own click handling.
            expandableList.setOnChildClickListener(((expandableListView, view, groupPosition, childPosition, l) -> {
                resetOtherChecks(labelAdapter, 0, labelAdapter.childData[0].length, groupPosition, childPosition);
                resetOtherChecks(labelAdapter, 1, labelAdapter.childData[1].length, groupPosition, childPosition);
                ExpandableListAdapter adapter = labelAdapter.adapter;
                LinearLayout layout = (LinearLayout) adapter.getChildView(groupPosition, childPosition, false, null, null);
                ImageView imageView = layout.findViewById(R.id.mainlabelimageview);
                TextView textView = layout.findViewById(R.id.textView1);
                updateCheckMark(imageView, 1, textView);
                return false;
            }));

        } catch (Exception e) {
        }

        // Created before setPath, which writes to this Label.
        settings = new Label("TMP", 100, 100);
        // The incoming url is the current selection, so confirming without another pick keeps it.
        setPath(url);
        if (!"SELECT_FIELD".equals(this.action)) {//只显示
            checkboxContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();
        //✔️自动扫描数据源栏目
        this.populateList(null);
        //✔️ 检查更新：是否有资源要处理
        ImportQueue.importType = ImportQueue.ImportType.ASUNKNOWN;
        if (ImportQueue.hasPending()) {
            String firstName = ImportQueue.peekFirstPending();
            MessageLog.logPlain("！！！！处理文件"+firstName);
            this.setPath(firstName);
            ImportQueue.clearPending();
        }
        KeyboardUtils.hidekeyboard(this);
    }

    /**
     * These six listeners only log the view they receive; checked state is read directly from the
     * boxes in confirmSelection.
     */
    private static final CompoundButton.OnCheckedChangeListener OnColumn1CheckListener = (buttonView, isChecked) -> {
        String s = buttonView.toString();
        MessageLog.logPlain("1:" + s);
    };

    private static final View.OnClickListener onColumn1ClickListener = (o) -> {
        String s = o.toString();
        MessageLog.logPlain("CC1:" + s);
    };

    private static final CompoundButton.OnCheckedChangeListener OnColumn2CheckListener = (buttonView, isChecked) -> {
        String s = buttonView.toString();
        MessageLog.logPlain("2:" + s);
    };

    private static final View.OnClickListener onColumn2ClickListener = (o) -> {
        String s = o.toString();
        MessageLog.logPlain("CC2:" + s);
    };

    private static final CompoundButton.OnCheckedChangeListener OnColumn3CheckListener = (buttonView, isChecked) -> {
        String s = buttonView.toString();
        MessageLog.logPlain("3:" + s);
    };

    private static final View.OnClickListener onColumn3ClickListener = (o) -> {
        String s = o.toString();
        MessageLog.logPlain("CC3:" + s);
    };

    // 将触摸事件转发给其余各行的横向滚动视图，使它们同步滚动
    class ScrollSyncTouchListener implements View.OnTouchListener {
        /**
         * Sends the same event to each row's horizontal scroll view other than v and returns false
         * so the touched view still handles it itself.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MessageLog.logPlain("OnTouch");
            MyHScrollView hScrollView = headerLayout.findViewById(R.id.mhscroll);
            if (v != hScrollView) {
                hScrollView.onTouchEvent(event);
            }
            hScrollView = textColumnLayout.findViewById(R.id.mhscroll);
            if (v != hScrollView) {
                hScrollView.onTouchEvent(event);
            }
            hScrollView = checkbox1Layout.findViewById(R.id.mhscroll);
            if (v != hScrollView) {
                hScrollView.onTouchEvent(event);
            }
            hScrollView = checkbox2Layout.findViewById(R.id.mhscroll);
            if (v != hScrollView) {
                hScrollView.onTouchEvent(event);
            }
            return false;
        }
    }

    /**
     * Compares canonical paths and adds a trailing separator to the folder, so a sibling such as
     * "/data/ds2" does not count as inside "/data/ds"; a name like "../x.xls" resolves outside and
     * fails; an IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches each child's view from the panel's adapter, skipping the tapped child, and resets
     * its marker with step 0; null views are skipped.
     */
    void resetOtherChecks(ExportPanel panel, int group, int childCount, int expectedGroup, int expectedChild) {
        ExpandableListAdapter adapter = panel.adapter;
        for (int j = 0; j < childCount; j++) {
            if (group == expectedGroup && j == expectedChild) continue;
            LinearLayout layout = (LinearLayout) adapter.getChildView(group, j, false, null, null);
            if (null == layout) continue;
            ImageView imageView = layout.findViewById(R.id.mainlabelimageview);
            TextView textView = layout.findViewById(R.id.textView1);
            updateCheckMark(imageView, 0, textView);
        }
    }
}
