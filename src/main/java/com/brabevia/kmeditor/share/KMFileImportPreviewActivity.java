/*
 * Previews a file that arrives through a share or view intent, an ACTION_CALL path extra, the
 * system file picker or a URL download, and lets the user send back either its content or the file
 * itself. onCreate binds the views, builds a placeholder grid and routes the incoming path or URI
 * to loadSource. loadSource runs showSource, which picks a preview by extension or content URI and
 * sets sourceKind, and then updateResultViews, which shows the return buttons that match the
 * static ImportQueue.importType. For spreadsheets, readSourceFile swaps in the sheet's cells, and
 * grid taps reach selectionHandler, which rebuilds the selected rows as text in resultView. The
 * return buttons broadcast that text, or copy the source into the user's label or data directory
 * through a temp file and broadcast its path, and then finish the activity.
 */
package com.brabevia.kmeditor.share;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevia.form.core.SmartTable;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ExcelAdapter;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.bean.BeanTableForm;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMRTextView;

import app.AppPaths;
import app.screen.ScreenUtil;
import app.net.http.HttpUtil;
import app.util.KMApplication;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.print.progress.ConfirmDialog;
import app.table.Group;
import app.table.Item;
import app.table.XlsdCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

// 文件导入预览
public class KMFileImportPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Flat row-major cell list where cell (row, col) sits at index row*colCount+col; row 0 holds
     * column headers, column 0 holds row headers, and the visible flag of each item marks it as
     * selected.
     */
    List<Item> cells;
    GridView gridView;
    ExcelAdapter gridAdapter;
    /**
     * Grid size that matches cells; initGrid sets 11 by 100, and readSourceFile replaces both with
     * the loaded sheet's dimensions.
     */
    int colCount, rowCount;
    private TextView fileTypeView;
    TextView urlView, pathView, resultView;
    EditText queryEdit;
    SmartTable<BeanTableForm> tableView;

    RelativeLayout popupLayout;

    EditText urlEdit;

    LinearLayout imageLayout, textLayout, excelLayout, unknownLayout;
    String targetPath;
    KMRTextView returnTextView, returnTableView, returnFileView;
    private int sourceKind = 0;//1  text,2 image,3 excel,4 xlsd,
    /**
     * Copy of the kind last passed to updateResultViews; onClick reads it to choose between the
     * image and string broadcasts.
     */
    private int sourceType;

    /**
     * Form cell last tapped in the SmartTable; the query button renames it.
     */
    private BeanTableForm selectedForm;

    /**
     * Counts computed by selectionHandler and sent as the nrow and ncol extras of the table
     * broadcast.
     */
    private int selectedRowCount = 0, selectedColCount = 0;
    private @SuppressLint("HandlerLeak")
    Handler selectionHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            int left = msg.arg1;
            int top = msg.arg2;

            // A tap on a body cell, where both coordinates are nonzero, marks that column's header
            // and that row's header as selected. Example: with colCount 11, arg1 3 and arg2 2 set
            // cells 2 and 33 visible.
            if (left != 0 && top != 0) {
                KMFileImportPreviewActivity.this.cells.get(top).visible = true;
                KMFileImportPreviewActivity.this.cells.get(left * colCount).visible = true;
            }

            // Selected columns are counted from the header row only, skipping the corner cell at
            // index 0.
            selectedColCount = 0;
            //判断第一行那些列被选择
            for (int i = 1; i < colCount; i++) {
                if (KMFileImportPreviewActivity.this.cells.get(i).visible) {
                    selectedColCount++;
                }
            }
            selectedRowCount = 0;
            StringBuilder builder = new StringBuilder();
            // Each body cell is recomputed as selected only when both its row header and its
            // column header are selected, so any earlier per-cell state is overwritten on every
            // message.
            for (int i = 1; i < rowCount; i++) {
                boolean lineSelected = KMFileImportPreviewActivity.this.cells.get(i * colCount).visible;

                StringBuilder lineBuilder = new StringBuilder();
                for (int j = 1; j < colCount; j++) {
                    boolean cellSelected = KMFileImportPreviewActivity.this.cells.get(j).visible;
                    cellSelected = lineSelected && cellSelected;
                    KMFileImportPreviewActivity.this.cells.get(i * colCount + j).visible = cellSelected;
                    if (cellSelected) {
                        // A separator goes only between values, so a row with columns 1 and 3
                        // selected and labels a and c yields "a;c".
                        if (!lineBuilder.toString().equals(""))
                            lineBuilder.append(";");
                        lineBuilder.append(KMFileImportPreviewActivity.this.cells.get(i * colCount + j).label);
                    }
                }
                // Only selected rows add a line ending in a newline and bump the count, so
                // resultView ends up with exactly selectedRowCount lines.
                if (lineSelected) {
                    builder.append(lineBuilder);
                    builder.append("\n");
                    selectedRowCount++;
                }
            }
            KMFileImportPreviewActivity.this.gridAdapter.notifyDataSetChanged();
            resultView.setText(builder.toString());
        }
    };

    /**
     * Asks for any MIME type with request code 0; onActivityResult handles the picked URI without
     * checking that code.
     */
    private void openFilePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);// 打开文件
        intent.setType("*/*");// 设置类型，我这里是任意类型，任意后缀的可以这样写。
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择EXCEL文件"), 0);
        } catch (android.content.ActivityNotFoundException ex) {
            ToastUtil.showText("Please install a File Manager.");
        }
    }

    /**
     * Fills a placeholder grid of 11 columns by 100 rows before any spreadsheet is loaded, so
     * selection works on a fixed layout.
     */
    private void initGrid() {
        gridView = (GridView) findViewById(R.id.grid);

        cells = new ArrayList<Item>();
        colCount = 11;
        rowCount = 100;
        // Header row: index 0 is the corner and indexes 1 to 10 are column labels; left holds the
        // row and top holds the column of each item.
        for (int i = 0; i < colCount; i++) {
            Item s = new Item();
            s.left = 0;
            s.top = i;
            s.label = (i == 0) ? "表格" : "列" + i;
            s.visible = false;
            cells.add(s);
        }
        // Each later row adds its row header and then its body cells, keeping index i*colCount+j.
        // Example: row 2, column 3 is index 25 and is labelled "val25".
        for (int i = 1; i < rowCount; i++) {
            Item l = new Item();
            l.left = i;
            l.top = 0;
            l.label = "行" + i;
            l.visible = false;
            cells.add(l);
            for (int j = 1; j < colCount; j++) {
                Item s = new Item();
                s.left = i;
                s.top = j;
                s.label = "val" + (i * colCount + j);
                s.visible = false;
                cells.add(s);
            }
        }

        // 生成动态数组，并且转载数据
        gridAdapter = new ExcelAdapter(cells, this, this.selectionHandler);

        // 设置gridview的列数

        gridView.setAdapter(gridAdapter);

        setGridColumns(colCount);
    }

    /**
     * Uses fixed 100 dp columns with 1 dp spacing and sets the total width to (width+spacing)*col,
     * so columns stay full width and the grid scrolls sideways. Example: 11 columns at density 2
     * give (200+2)*11 = 2222 px.
     */
    private void setGridColumns(int col) {
        int gridWidth = ScreenUtil.dpToPxByContext(this, 100.0F);
        int padding = ScreenUtil.dpToPxByContext(this, 1.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (gridWidth + padding) * col, //这里是设置总的宽度
                LinearLayout.LayoutParams.MATCH_PARENT);

        gridView.setLayoutParams(params);
        gridView.setColumnWidth(gridWidth);//设置每列的宽度
        gridView.setHorizontalSpacing(padding);//设置列间的间距
        // NO_STRETCH keeps every column at exactly the set width instead of spreading them over
        // the available space.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(col); // 设置列数量=列表集合数
    }

    /**
     * Copies the previewed source into the app's storage under a sanitized name. It returns false
     * when no name can be resolved, when the user declines to overwrite, or when the copy throws
     * IOException; the outcome of the final delete and rename steps is only logged.
     */
    private boolean importSelectedFile() {
        String url = urlView.getText().toString();
        String path = pathView.getText().toString();

        String ext = FileUtils2.guessExtension(path);

        String saveDir;
        // Label imports go to the user's label directory and every other import type goes to the
        // data directory.
        if (ImportQueue.importType == ImportQueue.ImportType.ASLABELFILE) {
            saveDir = AppPaths.getLabelDir(KMApplication.getInstance().getUid());
        } else {
            saveDir = AppPaths.getDataDir(KMApplication.getInstance().getUid());
        }
        // The original URI or download URL in urlView is preferred over the path text, so content
        // URIs stay intact for the resolver.
        Uri oldUri = Uri.parse(TextUtils.isEmpty(url) ? path : url);


        // Without a usable path or extension, only a content URI can be resolved, and its display
        // name from FileNameInfo becomes the target name.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(ext)) {
            if (!String.valueOf(oldUri).contains("content")) {
                return false;
            }
            FileUtils2.FileNameInfo fileInfo = new FileUtils2.FileNameInfo();
            String fpath = FileUtils2.resolveUriPath(this, oldUri, fileInfo);
            if (TextUtils.isEmpty(fpath) && TextUtils.isEmpty(fileInfo.name)) {
                return false;
            }
            targetPath = saveDir + StringUtils.stripSpecialChars(FileUtils2.getFileName(fileInfo.name));
            // path is replaced by the display name so that the extension lookup in the keep-both
            // branch below still finds a suffix.
            path = fileInfo.name;
        } else {
            String p = null;
            try {
                // Literal plus signs are encoded as %2B first because URLDecoder turns "+" into a
                // space. Example: "a+b%20c.xls" decodes to "a+b c.xls"; a malformed escape falls
                // back to the raw path.
                p = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                p = path;
                e.printStackTrace();
            }
            targetPath = saveDir + StringUtils.stripSpecialChars(FileUtils2.getFileName(p));
        }
        Logger.logPlain("SRC=" + path + "DST=" + targetPath);
        // The temp file gets a random UUID name in the same directory as the target, so the final
        // rename stays within one directory.
        String tmpPath = saveDir + StringUtils.randomUuid();
        File newFile = new File(targetPath);

        boolean replace = false;
        // An existing target asks the user what to do: code -1 overwrites it, code -3 keeps both
        // by saving under a random name with the source's extension, and any other code aborts.
        if (newFile.exists()) {
            int result = ConfirmDialog.showConfirm("文件" + newFile + "在本地已存在，是否覆盖?");
            switch (result) {
                case -1:
                    replace = true;
                    break;
                case -3:
                    String nm = FileUtils2.guessExtension(path);
                    targetPath = saveDir + StringUtils.randomUuid() + nm;
                    newFile = new File(targetPath);
                    replace = true;
                    break;
                default:
                    return false;
            }
        }


        Logger.logPlain("复制到临时文件->" + tmpPath);

        // The copy is skipped when the target is the very file the URI points to.
        if (!newFile.getAbsolutePath().equals(oldUri.getPath())) {

            int bytesum = 0;
            int byteread;

            try {
                InputStream inputStream;
                File oldFile = new File(path);
                // A plain file path is read directly; otherwise the current activity's content
                // resolver opens the URI.
                if (oldFile.exists()) { //文件存在时
                    inputStream = new FileInputStream(oldFile); //读入原文件
                } else {
                    inputStream = KMApplication.getCurrentActivity().getContentResolver().openInputStream(oldUri);
                }

                if (inputStream != null) {
                    try {
                        // Copies in 1 KB chunks while bytesum totals the bytes for the log; the
                        // nested finally blocks close both streams even when a read or write
                        // throws.
                        byte[] buffer = new byte[1024];
                        FileUtils2.createFile(tmpPath);
                        FileOutputStream fs = new FileOutputStream(tmpPath);
                        try {
                            while ((byteread = inputStream.read(buffer)) != -1) {
                                bytesum += byteread; //字节数 文件大小
                                fs.write(buffer, 0, byteread);
                                fs.flush();
                            }
                        } finally {
                            fs.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    Logger.logPlain("拷贝完成！！:" + bytesum);
                }
                String message;
                //这里旧的文件名称是tempPath，还没有导入，退出就全部丢完了。
                if (replace) {
                    // When overwriting, the old target is deleted before the temp file is renamed
                    // onto its name.
                    if (newFile.delete()) {
                        if (new File(tmpPath).renameTo(newFile)) {
                            message = "覆盖成功" + targetPath;
                        } else {
                            message = "换名失败" + targetPath;
                        }
                    } else {
                        message = "删除失败" + targetPath;
                    }
                } else {
                    if (!new File(tmpPath).renameTo(newFile)) {
                        message = "换名失败" + targetPath;
                    } else {
                        message = "换名成功" + targetPath;
                    }
                }
                Logger.logPlain(message);
            } catch (IOException e) {
                Logger.logPlain("拷贝失败！！");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the source popup; ll_select shows it through onClick, and the four source buttons go
     * to popupClickListener.
     */
    private void initPopup() {
        popupLayout = (RelativeLayout) findViewById(R.id.rl_popup);
        popupLayout.setVisibility(View.INVISIBLE);
        ViewUtil.setOnClickListener(this, R.id.ll_select, this);
        ViewUtil.setOnClickListener(this, R.id.ib_mm, popupClickListener);
        ViewUtil.setOnClickListener(this, R.id.ib_qq, popupClickListener);
        ViewUtil.setOnClickListener(this, R.id.ib_local, popupClickListener);
        ViewUtil.setOnClickListener(this, R.id.ib_url, popupClickListener);
        urlEdit = (EditText) findViewById(R.id.ed_url);
        urlEdit.setText("");
    }

    View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The two app buttons only hide the popup and launch another installed app; a missing
            // app shows a toast, either from the install check or from ActivityNotFoundException.
            switch (view.getId()) {
                case R.id.ib_qq:
                    popupLayout.setVisibility(View.INVISIBLE);
                    boolean bFound = ShareUtil.isAppInstalled(KMFileImportPreviewActivity.this, "com.tencent.mobileqq");
                    if (bFound) {
                        Intent it = getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                        startActivity(it);
                    } else {
                        ToastUtil.showTextDuration("手机未装QQ！", 0);
                    }
                    break;
                case R.id.ib_mm:
                    popupLayout.setVisibility(View.INVISIBLE);
                    try {
                        Intent intent = new Intent("android.intent.action.MAIN");
                        ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(cn);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showTextDuration("检查到您手机没有安装微信，请安装后使用该功能", 1);
                    }
                    break;

                // The URL button leaves the popup visible and starts a download of the typed
                // address; an empty field falls back to the sample file.
                case R.id.ib_url:
                    String url = urlEdit.getText().toString();

                    downloadAndImport(url);

                    break;
                case R.id.ib_local:
                    popupLayout.setVisibility(View.INVISIBLE);
                    openFilePicker();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 下载文件到临时目录并预览，url 为空时下载示例表格。
     *
     * @param url
     */
    private void downloadAndImport(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "http://downloads.example/%E6%97%A7%E7%89%88%E6%9C%AC0706.xls";
        }

        // The download always gets a random name ending in ".xls", so showSource treats it as a
        // spreadsheet whatever the server sends.
        final String filename = StringUtils.randomUuid() + ".xls";
        final String path = AppConfig.getTempDir() + filename;
        final String sourceUrl = url;
        HttpUtil util = new HttpUtil();

        util.downloadFile(url, AppConfig.getTempDir(), filename, new HttpUtil.DownloadCallback() {

            @Override
            public void onSuccess(String savedPath) {
                Logger.logPlain("IMPORT FROM filename" + filename);


                urlView.setText(sourceUrl);
                pathView.setText(path);
                loadSource(path, "", null);
            }


            @Override
            public void onProgress(long soFarBytes, long totalBytes) {

            }

            // On failure the preview is left unchanged and only a toast with the server response
            // is shown.
            @Override
            public void onError(int statusCode, String responseString) {
                ToastUtil.showText(StringUtils.getResourceString(KMFileImportPreviewActivity.this,
                        R.string.data_down_fail) + ":" + responseString);

            }

        });

    }

    /**
     * Resets every preview layout and sourceKind, resolves a path and extension, records them in
     * urlView and pathView, and then picks a preview; content paths take an early branch that
     * returns before the extension switch.
     */
    private void showSource(String filepath, String fileType, Uri oldUri) {
        imageLayout.setVisibility(View.GONE);
        excelLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        unknownLayout.setVisibility(View.GONE);
        sourceKind = 0;

        // With no path, the URI is resolved first through getRealPath and then through the
        // resolver's display name. When only a name comes back, the URI string becomes the path
        // and its extension comes from the name, which sends it into the content branch below.
        if (TextUtils.isEmpty(filepath)) {
            if (oldUri == null) {
                unknownLayout.setVisibility(View.VISIBLE);
                return;
            }
            filepath = FileUtils2.getRealPath(this, oldUri);
            fileType = "";
            Logger.logPlain("文件:" + oldUri.toString() + "," + filepath);
            if (TextUtils.isEmpty(filepath) && String.valueOf(oldUri).startsWith("content")) {
                FileUtils2.FileNameInfo fileInfo = new FileUtils2.FileNameInfo();
                String fpath = FileUtils2.resolveUriPath(this, oldUri, fileInfo);
                if (TextUtils.isEmpty(fpath) && !TextUtils.isEmpty(fileInfo.name)) {
                    fpath = oldUri.toString();
                    fileType = FileUtils2.getExtension(fileInfo.name);
                }
                filepath = fpath;
                Logger.logPlain("路径2：" + filepath + "," + fileType);
            }
        }
        // An extension given by the caller wins; otherwise it is taken from the resolved path.
        if (TextUtils.isEmpty(fileType)) {
            fileType = FileUtils2.getExtension(filepath);
        }

        Logger.logPlain("导入：" + filepath);
        if (oldUri != null) {
            urlView.setText(oldUri.toString());
        }
        pathView.setText(filepath);

        // Content sources are classed as images by an "image%" marker or a .png or .jpg ending, as
        // label files by the .xlsd extension, and everything else as a spreadsheet read with
        // header index 2 instead of 1.
        if (filepath.contains("content") && oldUri != null) {
            String path = oldUri.toString();
            if (path.contains("image%") || path.endsWith(".png") || path.endsWith(".jpg")) {
                fileTypeView.setText("图片");

                // The decoded image is copied into AppState.previewImage as well as shown.
                AppState.previewImage = BitmapUtils.copy(BitmapUtils.loadFromUri(this, oldUri));
                sourceKind = 2;
                ((ImageView) this.findViewById(R.id.ivsource)).setImageBitmap(AppState.previewImage);
            } else {
                if (fileType.equals(".xlsd")) {
                    sourceKind = 4;
                    fileTypeView.setText("标签");

                    Bitmap bitmap = XlsdCodec.loadPreviewBitmap(FileUtils2.resolveUriPath(this, oldUri, null));

                    ((ImageView) this.findViewById(R.id.ivsource)).setImageBitmap(bitmap);
                } else {
                    sourceKind = 3;
                    fileTypeView.setText("表单");
                    readSourceFile(oldUri.toString(), fileType, 2);
                }
            }
            return;
        }

        // Extensions are compared with their leading dot, such as ".xls", and anything not listed
        // falls to the unknown layout with sourceKind 0.
        switch (fileType) {
            case ".jpg":
            case ".png": {
                fileTypeView.setText("源(图像)");
                imageLayout.setVisibility(View.VISIBLE);
                ImageView imgView = (ImageView) this.findViewById(R.id.ivsource);
                // AppState.previewImage is replaced only when decoding yields a bitmap.
                Bitmap bitmap = BitmapUtils.decodeFile(filepath);
                if (bitmap != null) {
                    imgView.setImageBitmap(bitmap);
                    AppState.previewImage = BitmapUtils.copy(bitmap);
                }
                sourceKind = 2;
            }
            break;
            case ".xls":
            case ".xlsx": {
                fileTypeView.setText(R.string.s_excel);

                excelLayout.setVisibility(View.VISIBLE);

                // Only file-path spreadsheets reach this branch, so tableView is bound and
                // initTable runs only here; the grid is loaded before the table is configured.
                readSourceFile(filepath, fileType, 1);
                sourceKind = 3;

                tableView = (SmartTable<BeanTableForm>) findViewById(R.id.table);
                int padding = com.brabevia.form.utils.DensityUtils.dp2px(this, 10.0F);
                final com.brabevia.form.core.TableConfig config = tableView.getConfig();
                config.setVerticalPadding(padding);
                config.setTextLeftOffset(padding);
                initTable();
            }
            break;
            case ".doc":
            case ".txt": {
                fileTypeView.setText(R.string.s_text);
                textLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) this.findViewById(R.id.tvsource);
                // Both .doc and .txt are read as plain strings, and the contents also go into
                // resultView, so returning text sends the whole file.
                String contents = StringUtils.readFileToString(filepath);
                textView.setText(contents);
                resultView.setText(contents);
                sourceKind = 1;
            }
            break;
            case ".xlsd": {
                fileTypeView.setText("源(标签)");
                imageLayout.setVisibility(View.VISIBLE);
                // When the preview fails to load from the full path, it is tried once more with
                // the first 14 characters of the path removed.
                Bitmap bitmap = XlsdCodec.loadPreviewBitmap(filepath);
                if (bitmap == null) {
                    bitmap = XlsdCodec.loadPreviewBitmap(filepath.substring(14));
                }
                ImageView imgView = (ImageView) this.findViewById(R.id.ivsource);
                imgView.setImageBitmap(bitmap);
                sourceKind = 4;
                // A label file forces the label import type, so updateResultViews shows the label
                // file button and importSelectedFile saves to the label directory.
                ImportQueue.importType = ImportQueue.ImportType.ASLABELFILE;
            }
            break;
            default:
                fileTypeView.setText("其他文件");
                unknownLayout.setVisibility(View.VISIBLE);
                sourceKind = 0;
        }
    }

    /**
     * showSource must run first because it sets sourceKind and may switch ImportQueue.importType,
     * both of which updateResultViews reads.
     */
    private void loadSource(String filepath, String fileType, Uri oldUri) {
        showSource(filepath, fileType, oldUri);
        updateResultViews(sourceKind);
    }

    /**
     * Builds a fixed 11-column form template in the SmartTable; tapping a cell selects it for
     * renaming through queryEdit and the query button.
     */
    private void initTable() {
        queryEdit = (EditText) findViewById(R.id.edit_query);
        Button mBtQuery = (Button) findViewById(R.id.tv_query);
        if (null != mBtQuery)
            mBtQuery.setOnClickListener(view -> {
                // The button does nothing until a cell has been tapped, and after a rename it
                // redraws the table and clears the field.
                if (selectedForm != null) {
                    selectedForm.setName(queryEdit.getText().toString());
                    tableView.invalidate();
                    queryEdit.setText("");
                }
            });

        BeanTableForm[][] projects = new BeanTableForm[][]{
                {new BeanTableForm("姓名", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm("性别", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm("出生日期", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm("民族", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm("婚否", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm(1, 4, "照片")},
                {new BeanTableForm("学历", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm("专业", Paint.Align.LEFT), new BeanTableForm(3, 1, "")
                        , new BeanTableForm("何种语言", Paint.Align.LEFT), new BeanTableForm(3, 1, "")},
                {new BeanTableForm("籍贯", Paint.Align.LEFT), BeanTableForm.Empty
                        , new BeanTableForm(2, 1, "户口所在地", Paint.Align.LEFT), new BeanTableForm(3, 1, "")
                        , BeanTableForm.Empty, new BeanTableForm(2, 1, "")},
                {new BeanTableForm(2, 1, "现住址电话", Paint.Align.LEFT), new BeanTableForm(8, 1, "")},
                {new BeanTableForm(2, 1, "身份证号码", Paint.Align.LEFT), new BeanTableForm(4, 1, ""), new BeanTableForm(2, 1, "暂住证号码", Paint.Align.LEFT), new BeanTableForm(3, 1, "")},
                {new BeanTableForm(2, 1, "应急联系人及电话", Paint.Align.LEFT), new BeanTableForm(4, 1, ""), new BeanTableForm(2, 1, "联系人电话号码", Paint.Align.LEFT), new BeanTableForm(3, 1, "")},
                {new BeanTableForm(2, 1, "申请职位", Paint.Align.LEFT), new BeanTableForm(4, 1, ""), new BeanTableForm(2, 1, "本人要求待遇", Paint.Align.LEFT), new BeanTableForm(3, 1, "")},
                {new BeanTableForm(11, 1, "家庭成员及主要社会关系")},
                {new BeanTableForm(2, 1, "姓名"), new BeanTableForm(2, 1, "与本人关系"), new BeanTableForm(7, 1, "单位及职务")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(2, 1, ""), new BeanTableForm(2, 1, ""), new BeanTableForm(7, 1, "")},
                {new BeanTableForm(11, 1, "工作经历")},
                {new BeanTableForm(4, 1, "起止时间"), new BeanTableForm(6, 1, "单位"), new BeanTableForm(1, 1, "")},
                {new BeanTableForm(4, 1, ""), new BeanTableForm(6, 1, ""), new BeanTableForm(1, 1, "")},
                {new BeanTableForm(4, 1, ""), new BeanTableForm(6, 1, ""), new BeanTableForm(1, 1, "")},
                {new BeanTableForm(4, 1, ""), new BeanTableForm(6, 1, ""), new BeanTableForm(1, 1, "")},
                {new BeanTableForm(11, 1, "本人保证以下资料全部属实，否则本人愿意承担由此造成的一切后果")},
                {new BeanTableForm(2, 1, "申请人签名"), new BeanTableForm(4, 1, ""), new BeanTableForm(2, 1, "日期"), new BeanTableForm(3, 1, "")},
        };

        final com.brabevia.form.data.table.FormTableData<BeanTableForm> table = com.brabevia.form.data.table.FormTableData.create(tableView, "登记表", 11, projects);
        // Cells show their name, and a null entry shows an empty string.
        table.setFormat((com.brabevia.form.data.format.IFormat<BeanTableForm>) projectList -> {
            if (projectList != null)
                return projectList.getName();
            else
                return "";
        });
        tableView.setSelectFormat(new com.brabevia.form.data.format.selected.BaseSelectFormat());

        // A tap on a non-null cell remembers it and focuses queryEdit with the soft keyboard
        // forced visible, so the user can type the new name at once.
        table.setOnItemClickListener((com.brabevia.form.data.table.TableData.OnItemClickListener<BeanTableForm>) (cellCoord, value, v, row, col) -> {
            if (v != null) {
                //键盘响应
                selectedForm = v;
                queryEdit.setFocusable(true);
                queryEdit.setFocusableInTouchMode(true);
                queryEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        tableView.getConfig().setTableGridFormat(new com.brabevia.form.data.format.grid.BaseGridFormat() {
            @Override
            protected boolean isShowHorizontalLine(int col, int row, com.brabevia.form.data.CellInfo cellCoord) {
                // Both grid line overrides hide lines on the table's last line and draw them
                // everywhere else.
                if (row == table.getLineSize() - 1)
                    return false;
                return true;
            }

            @Override
            protected boolean isShowVerticalLine(int col, int row, com.brabevia.form.data.CellInfo cellCoord) {
                if (row == table.getLineSize() - 1)
                    return false;
                return true;
            }
        });

        tableView.setTableData(table);
    }

    /**
     * Hides the three return buttons and shows the ones that fit the import type; sourceType 1 is
     * text, 2 is image and 3 is spreadsheet. Types not listed, such as the ASUNKNOWN default set
     * in onCreate, leave every return button hidden.
     */
    private void updateResultViews(int sourceType) {
        ViewUtil.setVisibility(this, R.id.ll_returntext, View.GONE);
        ViewUtil.setVisibility(this, R.id.ll_returntable, View.GONE);
        ViewUtil.setVisibility(this, R.id.ll_returnfile, View.GONE);
        switch (ImportQueue.importType) {
            // Element imports always show the return text button, and also the return table button
            // for text and spreadsheet sources.
            case ASELEMENT:
                ViewUtil.setVisibility(this, R.id.ll_result, View.VISIBLE);
                switch (sourceType) {
                    case 1:
                        ViewUtil.setVisibility(this, R.id.ll_text, View.VISIBLE);
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.GONE);
                        returnTextView.setText("文本元素");
                        ViewUtil.setVisibility(this, R.id.ll_returntable, View.VISIBLE);
                        break;
                    case 2:
                        ViewUtil.setVisibility(this, R.id.ll_text, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.VISIBLE);
                        returnTextView.setText("图片元素");
                        break;
                    case 3:
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.VISIBLE);
                        ViewUtil.setVisibility(this, R.id.ll_text, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.GONE);
                        returnTextView.setText("文本元素");
                        ViewUtil.setVisibility(this, R.id.ll_returntable, View.VISIBLE);
                        break;
                    default:
                }
                ViewUtil.setVisibility(this, R.id.ll_returntext, View.VISIBLE);
                break;
            // Text content imports hide the table button and show only the preview that matches
            // the source kind.
            case ASTEXTCONTENT:
                ViewUtil.setVisibility(this, R.id.ll_result, View.VISIBLE);
                returnTableView.setVisibility(View.GONE);
                this.setTitleText("导入元素内容");
                switch (sourceType) {
                    case 1:
                        ViewUtil.setVisibility(this, R.id.ll_text, View.VISIBLE);
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.GONE);
                        returnTextView.setText("添加文本");
                        break;
                    case 3:
                        ViewUtil.setVisibility(this, R.id.ll_text, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.VISIBLE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.GONE);
                        returnTextView.setText("添加文本");
                        break;
                    case 2:
                        ViewUtil.setVisibility(this, R.id.ll_text, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_excel, View.GONE);
                        ViewUtil.setVisibility(this, R.id.ll_image, View.VISIBLE);
                        returnTextView.setText("新建图片");
                        break;
                    default:
                }
                break;
            // All four file import types share one layout and differ only in the button label and
            // title, and the confirm prompt names the source from urlView.
            case ASLABELFILE:
            case ASDATAFILE:
            case ASAPPFILE:
            case INTODATABASE:
                String title = "";
                switch (ImportQueue.importType) {
                    case ASLABELFILE:
                        returnFileView.setText("导入标签");
                        title = "导入标签文件";
                        break;
                    case ASDATAFILE:
                        returnFileView.setText("导入数据");
                        title = "导入数据文件";
                        break;
                    case ASAPPFILE:
                        returnFileView.setText("导入应用");
                        title = "导入应用文件";
                        break;
                    case INTODATABASE:
                        returnFileView.setText("导入数据库");
                        title = "导入数据库文件";
                        break;
                    default:
                }
                this.setTitleText(title);
                ViewUtil.setVisibility(this, R.id.ll_returnfile, View.VISIBLE);
                ViewUtil.setTextAndGet(this, R.id.tvfilename, "你要导入\"" + urlView.getText() + "\"吗？");
                break;
            default:
        }
        // Saved so onClick can tell image results from text results.
        this.sourceType = sourceType;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_import_preview;
    }

    /**
     * Any request code is accepted, cancelled results and results without a URI are ignored, and
     * the picked URI goes in with an empty path so showSource resolves it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri oldUri = data.getData();
        if (oldUri == null) {
            return;
        }
        loadSource("", "", oldUri);
    }

    @Override
    public void onClick(View view) {
        // Cases that break end in finish(); ll_select and unknown ids return and keep the activity
        // open, and goback finishes without a broadcast.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.goback:
                break;

            case R.id.ll_select:
                popupLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.ll_returntext:
                // Image sources use the image action, but the result extra still carries
                // resultView's text.
                if (this.sourceType == 2) {
                    intent = new Intent();
                    intent.setAction("com.brabevia.kmeditor.importimage");
                } else {
                    intent = new Intent();
                    intent.setAction("com.brabevia.kmeditor.importstring");
                }
                // Type 1 sends plain text; the table button sends type 2 along with the selected
                // row and column counts.
                intent.putExtra("type", 1);
                intent.putExtra("result", resultView.getText().toString());
                this.sendBroadcast(intent);

                break;
            case R.id.ll_returntable:
                intent = new Intent();
                intent.setAction("com.brabevia.kmeditor.importstring");
                String result = resultView.getText().toString();
                intent.putExtra("type", 2);
                intent.putExtra("result", result);
                intent.putExtra("nrow", this.selectedRowCount);
                intent.putExtra("ncol", this.selectedColCount);
                this.sendBroadcast(intent);
                break;
            case R.id.ll_returnfile:
                // If the copy fails the activity stays open; otherwise the pending queue is
                // cleared and holds only this target before the broadcast.
                if (!importSelectedFile()) {
                    return;
                }
                ImportQueue.clearPending();
                ImportQueue.addPendingFile(targetPath);

                intent = new Intent();
                intent.setAction("com.brabevia.kmeditor.importfile");
                intent.putExtra("path", targetPath);

                this.sendBroadcast(intent);
                Logger.logPlain("*************申请导入：[" + targetPath + "]");

                break;
            default:
                return;
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and the grid are bound before the intent is handled because loadSource writes to
        // them and readSourceFile replaces the grid adapter.
        this.fileTypeView = (TextView) this.findViewById(R.id.tvfiletype);
        this.urlView = (TextView) this.findViewById(R.id.url);
        this.pathView = (TextView) this.findViewById(R.id.path);
        this.resultView = (TextView) this.findViewById(R.id.editresult);

        imageLayout = (LinearLayout) this.findViewById(R.id.ll_image);
        textLayout = (LinearLayout) this.findViewById(R.id.ll_text);
        excelLayout = (LinearLayout) this.findViewById(R.id.ll_excel);
        unknownLayout = (LinearLayout) this.findViewById(R.id.ll_unknown);
        LinearLayout result = (LinearLayout) this.findViewById(R.id.ll_result);
        ViewUtil.setOnClickListener(this, R.id.goback, this);
        returnTextView = (KMRTextView) this.findViewById(R.id.kt_returntext);
        returnTableView = (KMRTextView) this.findViewById(R.id.kt_returntable);
        returnFileView = (KMRTextView) this.findViewById(R.id.kt_returnfile);
        ViewUtil.setOnClickListener(this, R.id.ll_returntext, this);
        ViewUtil.setOnClickListener(this, R.id.ll_returntable, this);
        ViewUtil.setOnClickListener(this, R.id.ll_returnfile, this);

        this.initPopup();
        this.initGrid();
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri;

        // A null import type is replaced with ASUNKNOWN, since a switch on a null enum throws
        // NullPointerException.
        if (ImportQueue.importType == null) {
            ImportQueue.importType = ImportQueue.ImportType.ASUNKNOWN;
        }
        String str = "文件导入";
        switch (ImportQueue.importType) {
            case ASELEMENT:
                str = "批量导入";
                break;
            case ASTEXTCONTENT:
                str = "内容导入";
                break;
            default:
                break;
        }
        ViewUtil.setTextAndGet(this, R.id.title, str);

        String path = "";
        switch (action) {
            // ACTION_CALL brings a path in the "data" extra; when it is empty, the picker opens
            // and onCreate returns, so nothing is previewed until a file is picked.
            case Intent.ACTION_CALL:
                Logger.logPlain("FROM ACTION_CALL:");
                path = intent.getStringExtra("data");
                intent.getStringExtra("url");
                if (!TextUtils.isEmpty(path)) {

                    this.loadSource(path, "", null);
                    break;
                } else {
                    openFilePicker();
                    return;
                }
            // Shared files come in the EXTRA_STREAM URI and viewed files in the intent data; both
            // go in with an empty path so showSource resolves the URI.
            case Intent.ACTION_SEND:
                Logger.logPlain("FROM ACTION_SEND MM");
                uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                this.loadSource(path, "", uri);

                break;
            case Intent.ACTION_VIEW:
                Logger.logPlain("FROM ACTION_VIEW QQ");
                uri = intent.getData();
                this.loadSource(path, "", uri);

                break;
            default:
                // Any other action loads an empty path with no URI, which shows the unknown
                // layout.
                this.loadSource(path, "", null);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Replaces the grid with the sheet's cells, taking the column count from the Group's end and
     * the row count from its start, and attaches a new adapter wired to selectionHandler so
     * selection works on the loaded data.
     */
    public void readSourceFile(String filepath, String fileType, int headerIndex) {
        Logger.logPlain("读取:" + filepath);
        Group group = FileUtils2.readExcel(filepath, fileType, headerIndex);
        cells = group.items;
        colCount = group.end;
        rowCount = group.start;
        gridAdapter = new ExcelAdapter(cells, this, this.selectionHandler);
        gridView.setAdapter(gridAdapter);

        setGridColumns(colCount);
    }
}
