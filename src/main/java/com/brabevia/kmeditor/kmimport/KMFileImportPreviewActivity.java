/*
 * Previews a file arriving from another app's share or view intent, from a caller's extras, from
 * the system picker or from a download, and hands it back to the editor. The extension picks how
 * the file is shown: as text, as an image, as a label, or as a spreadsheet grid. showPage then
 * reads the global KMEditorGlobal.g_importfilemode to choose which panels, title and bottom
 * buttons appear, and it records curFileType. onClick either copies the source into the label or
 * data folder and broadcasts its path, or broadcasts the text in tvresult, which mHandler rebuilds
 * from the grid's header selections. After either broadcast the activity finishes.
 */
package com.brabevia.kmeditor.kmimport;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.form.core.SmartTable;
import com.brabevia.form.data.CellInfo;
import com.brabevia.form.data.column.Column;
import com.brabevia.form.data.format.IFormat;
import com.brabevia.form.data.format.grid.BaseGridFormat;
import com.brabevia.form.data.format.selected.BaseSelectFormat;
import com.brabevia.form.data.table.FormTableData;
import com.brabevia.form.data.table.TableData;
import com.brabevia.form.utils.DensityUtils;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ExcelGridViewAdapter;
import com.brabevia.kmeditor.bean.BeanTableForm;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.kimport.Shareutil;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.BeanExcel;
import com.brabevia.kmlib.kmprintsdk.entity.BeanExcelCell;
import com.brabevia.kmlib.kmwidget.KMRTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so one instance serves the back button and the bottom return buttons
 * that showPage registers; the popup's source buttons go to onPopupClicker instead.
 */
public class KMFileImportPreviewActivity extends KMBaseActivity implements View.OnClickListener{
    /**
     * Holds the source URI string. copyFile2DataDir parses it to open content, and showPage quotes
     * it in the import prompt.
     */
    TextView tvurl;
    /**
     * Text sent by the text and table return buttons. It is filled with a whole text file by
     * readFile, or rebuilt from the grid selection by mHandler.
     */
    TextView tvresult;
    TextView tvfilename;
    /**
     * Local path, or only a display name when no path could be resolved; copyFile2DataDir takes
     * the extension and target file name from it.
     */
    TextView tvpath;
    TextView tvtype;
    /**
     * Preview panels. readFile toggles them directly and showPage toggles them again through
     * KMView, so the later call wins.
     */
    LinearLayout ll_excel;
    LinearLayout ll_text;
    LinearLayout ll_image;
    LinearLayout ll_file;
    /**
     * Captions of the bottom buttons; showPage rewrites them per import mode and file type.
     */
    KMRTextView kt_returntext;
    KMRTextView kt_returntable;
    KMRTextView kt_returnfile;
    /**
     * Overlay with the source choices. initPopup hides it, and it is hidden again when the local
     * picker or an app button is pressed.
     */
    RelativeLayout rl_popup;
    EditText ed_url;
    SmartTable<BeanTableForm> table;
    EditText editText;// 查询编辑框
    /**
     * Form cell last tapped in the SmartTable; the query button writes the edit box text into it.
     */
    private BeanTableForm selectForm;
    /**
     * Set by readFile and onActivityResult, then passed to showPage; it stays FILE_UNKNOWN while
     * nothing has been read.
     */
    private int fileType = KMFileImportPreviewActivity.FILE_UNKNOWN;

    /**
     * Codes for fileType. In modes 2 and 3, showPage has cases only for text, image and
     * spreadsheet, so a label or unknown type leaves the panels as readFile set them.
     */
    private static final int FILE_TEXT = 1;
    private static final int FILE_LABEL = 4;
    private static final int FILE_IMAGE = 2;
    private static final int FILE_EXCEL = 3;
    private static final int FILE_UNKNOWN = 0;

    /**
     * Copy of the last type given to showPage; onClick uses it to choose between the image
     * broadcast and the string broadcast.
     */
    private int curFileType;

    /**
     * Counts of selected rows and columns, computed by mHandler and sent as extras with the table
     * result.
     */
    private int nrow = 0;
    private int ncol = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_import_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvtype=findViewById(R.id.tvfiletype);
        tvurl=findViewById(R.id.url);
        tvpath=findViewById(R.id.path);
        tvresult=findViewById(R.id.editresult);
        ll_file=findViewById(R.id.ll_file);
        tvfilename=findViewById(R.id.tvfilename);
        ll_image=findViewById(R.id.ll_image);
        ll_text=findViewById(R.id.ll_text);
        ll_excel=findViewById(R.id.ll_excel);

        // The back button goes to onClick, which only finishes.
        KMView.setOnclicker(this,R.id.goback,this);
        //底部按钮
        kt_returntext=findViewById(R.id.kt_returntext);
        kt_returntable=findViewById(R.id.kt_returntable);
        kt_returnfile=findViewById(R.id.kt_returnfile);

        // Applies the mode's layout with FILE_UNKNOWN before anything is read. loadFileContent
        // calls showPage again once the source fields and fileType are set.
        showPage(KMFileImportPreviewActivity.FILE_UNKNOWN);//首先显示文件信息

        // Order matters here: buildExcelGrid finds gview and fills data_list before any file is
        // loaded, because readExcel2File reuses gview and mHandler indexes data_list.
        initPopup();
        buildExcelGrid();

        Intent curintent = getIntent();
        String action = curintent.getAction();


        String tempurl="";
        String temppath="";
        // A caller inside the app passes a local path in "data" and a URL in "url". With no path,
        // the system picker opens and the choice arrives in onActivityResult.
        if (Intent.ACTION_CALL.equals(action)) {
            Clog.v("FROM ACTION_CALL:");
            temppath = curintent.getStringExtra("data");
            tempurl = curintent.getStringExtra("url");

            if (TextUtils.isEmpty(temppath)) {
                SelectLocalFile();
            }

        } else if (Intent.ACTION_SEND.equals(action)) {

            Clog.v("FROM ACTION_SEND MM");
            // A shared file comes as EXTRA_STREAM. getRealFilePath tries to map it to a file path
            // and fills info, whose display name is the fallback.
            Uri uri = curintent.getParcelableExtra(Intent.EXTRA_STREAM);

            KMFile.FileInfo info = new KMFile.FileInfo();
            temppath = KMFile.getRealFilePath(this, uri, info);

            Clog.v("路径2：" + temppath);
            // With no real path, the display name stands in so readFile can still pick a handler
            // by extension; the content URI kept in tvurl is what copyFile2DataDir later opens.
            if (TextUtils.isEmpty(temppath) && !TextUtils.isEmpty(info.display_name)) {
                temppath = info.display_name;
            }

            tempurl = uri.toString();

        } else if (Intent.ACTION_VIEW.equals(action)) {

            Clog.v("FROM ACTION_VIEW QQ");
            // Same resolution as the share case, but the URI comes from the intent data.
            Uri uri = curintent.getData();

            KMFile.FileInfo info = new KMFile.FileInfo();
            temppath = KMFile.getRealFilePath(this, uri, info);

            Clog.v("路径2：" + temppath);
            if (TextUtils.isEmpty(temppath) && !TextUtils.isEmpty(info.display_name)) {
                temppath = info.display_name;
            }
            tempurl = uri.toString();
        }

        Clog.v("导入：" + temppath + "/" + tempurl);
        // getStringExtra may return null, so null is shown as an empty field.
        tvurl.setText(tempurl == null ? "" : tempurl);
        tvpath.setText(temppath == null ? "" : temppath);
        //加载资源
        loadFileContent(temppath,tempurl);
    }

    /**
     * Only modes 2 and 3 read the file here and set up the form table; in every other mode only
     * showPage runs, and the file is touched only when ll_returnfile copies it.
     */
    private void loadFileContent(String temppath,String tempurl) {
        int mode=KMEditorGlobal.g_importfilemode;
        switch(mode){
            //导入表格
            case 2:
            case 3:{
                ll_file.setVisibility(View.GONE);
                ll_image.setVisibility(View.GONE);
                ll_excel.setVisibility(View.VISIBLE);
                ll_text.setVisibility(View.GONE);

                // readFile sets fileType and toggles panels. An empty path, as in the picker case,
                // leaves fileType at FILE_UNKNOWN.
                if(!TextUtils.isEmpty(temppath)){
                    readFile(temppath);
                }
                // The table field must be assigned before setTableData, which configures and fills
                // it.
                table = (SmartTable<BeanTableForm>) findViewById(R.id.table);

                //设置上下缩进和文字左偏移
                int padding = DensityUtils.dp2px(this,10);
                table.getConfig()
                        .setVerticalPadding(padding)
                        .setTextLeftOffset(padding);

                setTableData();
                break;
            }
        }
        // Runs in every mode, so modes 0, 1 and 99 also get their title and file button from here.
        showPage(fileType);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the page as it was.
        if (resultCode != RESULT_OK)  return;

        Uri uri = data.getData();
        if (uri == null)  return;

        String path = uri.getPath();
        Clog.v("选中："+uri.toString()+",路径："+path);

        String ext = "";
        //判断是否为content类型Uri
        if (String.valueOf(uri).startsWith("content")) {
            KMFile.FileInfo info = new KMFile.FileInfo();
            path = KMFile.getRealFilePath(this, uri, info);

            Clog.v("路径2：" + path);
            if (TextUtils.isEmpty(path)) {
                //需要通过ContentResolver获取文件
                if (!TextUtils.isEmpty(info.display_name)) {
                    ext = KMFile.getExtName(info.display_name);
                }
            }
        }

        // A resolved path goes through readFile like any other local file.
        if(!TextUtils.isEmpty(path)){
            this.tvpath.setText(path);
            readFile(path);
        }else{

            // Without a local path, the URI itself fills both fields, so copyFile2DataDir will
            // open it through the content resolver.
            String cuturi=uri.toString();
            Clog.v("uri="+cuturi);
            tvpath.setText(cuturi);
            tvurl.setText(cuturi);


            // The image test looks only at the URI text: an encoded "image%" segment, or a .png or
            // .jpg ending.
            if ( (cuturi.contains("image%") || cuturi.endsWith(".png")|| cuturi.endsWith(".jpg"))) {
                tvtype.setText("图片");

                // The copy goes to the same global bitmap that readFile fills for image files.
                KMEditorGlobal.g_curimportBmp= KMBitmap.copy(KMBitmap.loadBmpFromUri(this, uri));

                fileType = FILE_IMAGE;
                ImageView iv=findViewById(R.id.ivsource);
                iv.setImageBitmap(KMEditorGlobal.g_curimportBmp);

            } else {

                // ext is still "" when no display name was found, so such URIs take the
                // spreadsheet branch.
                if(ext.equals(".xlsd")){
                    fileType = FILE_LABEL;

                    tvtype.setText("标签");

                }else{

                    fileType = FILE_EXCEL;
                    tvtype.setText("表格");


                    // Passes the URI string with type 2, where readFile passes a file path with
                    // type 1; KMFile.LoadDataFromXsl receives both forms.
                    readExcel2File(uri.toString(),ext,2);
                }

            }

            showPage(fileType);
        }

    }


    @Override
    public void onClick(View v) {
        Intent intent=null;
        switch(v.getId()){
            case R.id.ll_select: {

                rl_popup.setVisibility(View.VISIBLE);

                break;
            }
            // On success the copied file's path is stored in KMEditorGlobal.g_curpath, broadcast,
            // and the activity closes. If the copy fails or the overwrite prompt is declined, it
            // stays open.
            case R.id.ll_returnfile:{
                if(copyFile2DataDir()){

                    KMEditorGlobal.g_curpath=targetpath;//更新路径

                    intent=new Intent();
                    intent.setAction("com.brabevia.kmeditor.importfile");
                    intent.putExtra("path",targetpath);
                    this.sendBroadcast(intent);
                    Clog.v("*************申请导入：["+targetpath+"]");
                    finish();
                }
                break;
            }
            // Sends the rows built by mHandler with type 2: one line per selected row, with cell
            // values joined by ';', plus the row and column counts.
            case R.id.ll_returntable:{
                intent=new Intent();
                intent.setAction("com.brabevia.kmeditor.importstring");
                String result=tvresult.getText().toString();
                intent.putExtra("type",2);
                intent.putExtra("result",tvresult.getText().toString());

                intent.putExtra("nrow",nrow);
                intent.putExtra("ncol",ncol);

                this.sendBroadcast(intent);
                finish();
                break;
            }
            case R.id.ll_returntext:{

                // curFileType decides the action. Both broadcasts carry type 1 and the tvresult
                // text, but the image one is sent through KMApplication.getMain() instead of this
                // activity.
                if(curFileType==KMFileImportPreviewActivity.FILE_IMAGE){
                    intent=new Intent();
                    intent.setAction("com.brabevia.kmeditor.importimage");
                    intent.putExtra("type",1);
                    intent.putExtra("result",tvresult.getText().toString());
                    KMApplication.getMain().sendBroadcast(intent);
                    finish();
                }else{
                    intent=new Intent();
                    intent.setAction("com.brabevia.kmeditor.importstring");
                    intent.putExtra("type",1);
                    intent.putExtra("result",tvresult.getText().toString());
                    this.sendBroadcast(intent);
                    finish();
                }

                break;
            }

            case R.id.goback: {

                finish();
            }
        }
    }

    /**
     * An empty URL falls back to a fixed sample address. The download always gets a new UUID name
     * ending in .xls in the temp folder, so readFile treats it as a spreadsheet whatever the
     * source was.
     */
    private void loadDataFromUrl(String url) {

        if(TextUtils.isEmpty(url))
            url="http://downloads.example/%E6%97%A7%E7%89%88%E6%9C%AC0706.xls";

        final String sourceUrl=url;
        final String fileName= KMString.genUUID()+".xls";
        final String localPath= KMConfig.getTempPath()+fileName;
        new KMHttpUtil().asyncDownload(url, KMConfig.getTempPath(), fileName, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String result) {
                //下载结束

                Clog.v("IMPORT FROM filename"+fileName);
                // On success the source URL and local temp path are shown as if the file had been
                // picked locally, then read.
                tvurl.setText(sourceUrl == null ? "" : sourceUrl);
                tvpath.setText(localPath == null ? "" : localPath);
                readFile(localPath);

            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {



            }

            @Override
            public void onFailed(int code,String errmsg) {

                // Failure shows the localized download error with the message from KMHttpUtil
                // appended.
                KMToast.show(KMString.getStringById(KMFileImportPreviewActivity.this, R.string.data_down_fail)+":"+errmsg);
            }
        });

    }

    /**
     * Set by copyFile2DataDir and read by onClick only after that method returns true.
     */
    String targetpath;
    /**
     * Asks for any MIME type, limited to openable content, through a chooser; request code 0 comes
     * back to onActivityResult. A device without a picker gets a toast.
     */
    private void SelectLocalFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //设置类型，我这里是任意类型，任意后缀的可以这样写。
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择EXCEL文件"), 0);
        } catch (android.content.ActivityNotFoundException ex) {
            KMToast.show("Please install a File Manager.");
        }

    }

    /**
     * Matches the exact extension string from KMFile.getFileExt. Any extension not listed,
     * including an empty one, is treated as a spreadsheet.
     */
    public void readFile(String path)
    {

        if(TextUtils.isEmpty(path)){
            return;
        }
        String ext = KMFile.getFileExt(path);
        switch(ext) {
            // .doc is read with the same loadFromFile call as .txt. Preview and result get the
            // same string, so the text button returns the whole file.
            case ".txt" : //文本文件
            case ".doc" : {
                fileType = FILE_TEXT;
                tvtype.setText("源（文本）");
                ll_image.setVisibility(View.GONE);
                ll_excel.setVisibility(View.GONE);
                ll_text.setVisibility(View.VISIBLE);
                TextView tv = (TextView) findViewById(R.id.tvsource);
                String str = KMString.loadFromFile(path);

                tv.setText(str);
                tvresult.setText(str);
                break;
            }
            // The view shows the loaded bitmap, while the global gets a copy of it.
            case ".jpg":
            case ".png":  {
                fileType = FILE_IMAGE;

                tvtype.setText("源（图像）");

                ll_image.setVisibility(View.VISIBLE);
                ll_excel.setVisibility(View.GONE);
                ll_text.setVisibility(View.GONE);

                ImageView iv=findViewById(R.id.ivsource);
                Bitmap bmp=KMBitmap.loadBmpFromFile(path);
                KMEditorGlobal.g_curimportBmp= KMBitmap.copy(bmp);
                iv.setImageBitmap(bmp);

                break;
            }
            // Label files hide every preview panel; in practice they are only imported as files by
            // copyFile2DataDir.
            case ".xlsd":
            {
                fileType = FILE_LABEL;
                tvtype.setText("源（标签）");
                ll_image.setVisibility(View.GONE);
                ll_excel.setVisibility(View.GONE);
                ll_text.setVisibility(View.GONE);

                break;
            }
            default: { //其他按EXCEL文件处理
                fileType = FILE_EXCEL;
                tvtype.setText("源（EXCEL表）");
                ll_image.setVisibility(View.GONE);
                ll_excel.setVisibility(View.VISIBLE);
                ll_text.setVisibility(View.GONE);
                readExcel2File(path,ext,1);
                break;
            }

        }

        // showPage then applies the mode's rules, which may override the panel choices made above.
        showPage(fileType);
    }

    /**
     * Replaces the grid data with the loaded cells. The new adapter shares data_list and mHandler,
     * and mHandler's index math assumes row-major cells with g_Cols per row and headers at row 0
     * and column 0.
     */
    public void readExcel2File(String path,String ext,int type)
    {
        Clog.v("读取:"+path);

        BeanExcel bean=KMFile.LoadDataFromXsl(path,ext,type);
        data_list=bean.list;
        g_Cols=bean.numcol;
        g_Rows=bean.numrow;

        sim_adapter = new ExcelGridViewAdapter(data_list, this,mHandler);
        gview.setAdapter(sim_adapter);
        changeGridView(g_Cols);
    }

    GridView gview;
    List<BeanExcelCell> data_list;
    ExcelGridViewAdapter sim_adapter;

    /**
     * Grid dimensions, counting the header row and header column.
     */
    int g_Cols;
    int g_Rows;

    /**
     * Placeholder grid of 11 columns by 100 rows, added row by row: row 0 holds titles, column 0
     * holds row labels, so the cell at row r, column c sits at index r*11+c in data_list.
     */
    private void buildExcelGrid() {

        gview = (GridView) findViewById(R.id.grid);

        //build data.
        data_list = new ArrayList<>();
        g_Cols = 11;
        g_Rows = 100;
        //标题行
        for (int i = 0; i < g_Cols; ++i) {
            BeanExcelCell excel = new BeanExcelCell();
            excel.row = 0;
            excel.col = i;
            if (i == 0)
                excel.value = "表格";
            else
                excel.value = "列" + i;

            excel.selected = false;
            data_list.add(excel);
        }

        for (int i = 1; i < g_Rows; ++i) {

            BeanExcelCell excelcol = new BeanExcelCell();
            excelcol.row = i;
            excelcol.col = 0;
            excelcol.value = "行" + i;
            excelcol.selected = false;

            data_list.add(excelcol);

            for (int j = 1; j < g_Cols; ++j) {
                BeanExcelCell excel = new BeanExcelCell();
                excel.row = i;
                excel.col = j;
                // The value repeats the list index: row 2, column 3 gets "val25", since 2*11+3 =
                // 25.
                excel.value = "val" + String.valueOf(i * g_Cols + j);
                excel.selected = false;
                data_list.add(excel);
            }

        }

        sim_adapter = new ExcelGridViewAdapter(data_list, this,mHandler);
        gview.setAdapter(sim_adapter);
        changeGridView(g_Cols);
    }

    //按列数设置GridView宽度
    private void changeGridView(int cols) {
        // Each column takes 100dp plus a 1dp gap. At a density where 1dp is 2px, 11 columns give
        // (200+2)*11 = 2222px total width.
        int columnWidth = UnitConvert.dip2px(this, 100);
        int totalWidth = (columnWidth + UnitConvert.dip2px(this, 1)) * cols;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        gview.setLayoutParams(params); // 设置GridView布局参数,横向布局的关键
        gview.setColumnWidth(columnWidth);
        gview.setHorizontalSpacing(UnitConvert.dip2px(this, 1));

        // With NO_STRETCH, columns keep the fixed width, so the total width computed above matches
        // the content.
        gview.setStretchMode(GridView.NO_STRETCH);
        gview.setNumColumns(cols); // 设置列数量=列表集合数
    }

    /**
     * Makes three passes over the import mode, for panels, for title and button listeners, and for
     * bottom button visibility, then records the type. Modes 0, 1 and 99 show the file prompt
     * whatever the file type.
     */
    private void showPage(int mFileType) {

        // 1页面元素设置
        switch (KMEditorGlobal.g_importfilemode) {
            case 0:
            case 1:
            case 99:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_file, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.GONE);
                // Quotes tvurl, so the first call from onCreate, made before tvurl is set, shows
                // empty quotes until the next call.
                tvfilename.setText("你要导入\""+tvurl.getText()+"\"吗？");

                break;
            case 2:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_file, View.GONE);
                switch (mFileType) {
                    case FILE_EXCEL:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.VISIBLE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.GONE);

                        kt_returntext.setText("新建文本");
                        break;
                    /**
                     * 导入类型是图像
                     */
                    case FILE_IMAGE:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.VISIBLE);
                        kt_returntext.setText("新建图片");
                        kt_returntable.setVisibility(View.GONE);
                        break;
                    case FILE_TEXT:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.VISIBLE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.GONE);

                        kt_returntext.setText("新建文本");
                        break;
                }
                break;
            case 3:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_file, View.GONE);
                switch (mFileType) {
                    case FILE_EXCEL:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.VISIBLE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.GONE);

                        kt_returntext.setText("添加文本");
                        break;
                    /**
                     * 导入类型是图像
                     */
                    case FILE_IMAGE:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.VISIBLE);
                        kt_returntext.setText("替换图片");
                        kt_returntable.setVisibility(View.GONE);
                        break;
                    case FILE_TEXT:
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_text, View.VISIBLE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_excel, View.GONE);
                        KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_image, View.GONE);

                        kt_returntext.setText("添加文本");


                        break;
                }
                break;

            default:
                break;
        }



        //标题设置
        switch (KMEditorGlobal.g_importfilemode) {
            /**
             * 导入文件到标签
             */
            case 0:
                // Mode 0 offers only the file button; copyFile2DataDir then targets the label
                // folder.
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntext, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.VISIBLE);
                KMView.setOnclicker(KMFileImportPreviewActivity.this,R.id.ll_returnfile, KMFileImportPreviewActivity.this);
                kt_returnfile.setText("导入标签");
                setTitle("导入标签文件");
                break;
            /**
             * 导入数据文件（99：湖南打印的数据导入）
             */
            case 1:
            case 99:
                // These modes also use only the file button, and copyFile2DataDir targets the data
                // folder.
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntext, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.VISIBLE);
                KMView.setOnclicker(KMFileImportPreviewActivity.this,R.id.ll_returnfile, KMFileImportPreviewActivity.this);
                kt_returnfile.setText("加入数据");
                setTitle("导入数据文件");
                break;
            // Mode 2 registers only the text button; it becomes visible in the third pass below.
            case 2:
                KMView.setOnclicker(KMFileImportPreviewActivity.this,R.id.ll_returntext, KMFileImportPreviewActivity.this);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.GONE);
                kt_returntext.setText("添加内容");
                setTitle("导入文件作为内容");
                break;

            // Mode 3 offers both the text and the table result.
            case 3:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntext, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.GONE);
                KMView.setOnclicker(KMFileImportPreviewActivity.this,R.id.ll_returntext, KMFileImportPreviewActivity.this);
                KMView.setOnclicker(KMFileImportPreviewActivity.this,R.id.ll_returntable, KMFileImportPreviewActivity.this);
                setTitle("导入文件作为元素");
                break;
        }

        //底部按钮显示
        switch (KMEditorGlobal.g_importfilemode) {
            case 2:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntext, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.GONE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.GONE);
                break;

            case 3:
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntext, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returntable, View.VISIBLE);
                KMView.setVisibility(KMFileImportPreviewActivity.this,R.id.ll_returnfile, View.GONE);
                break;
        }

        // Recorded last, so onClick sees the type of the most recent showPage call.
        curFileType = mFileType;
    }

    /**
     * Builds a fixed sample form of 22 rows with FormTableData. The query button writes the edit
     * box text into the last tapped cell.
     */
    private void setTableData() {

        //赋值
        editText = findViewById(R.id.edit_query);
        Button button = findViewById(R.id.tv_query);

        // Guarded because the layout might not contain the query button.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 当有选中的单元格时 修改选中单元格
                    if (selectForm != null) {
                        // The table draws names through the format set below, so a changed name
                        // needs a redraw. The box is then cleared for the next edit.
                        selectForm.setName(editText.getText().toString());
                        // 修改数据 需要刷新页面
                        table.invalidate();
                        editText.setText("");
                    }
                }
            });
        }

        BeanTableForm[][] data = {
                {new BeanTableForm("姓名", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm("性别", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm("出生日期", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm("民族", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm("婚否", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm(1, 4, "照片")},
                {new BeanTableForm("学历", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm("专业", Paint.Align.LEFT), new BeanTableForm(3, 1, ""), new BeanTableForm("何种语言", Paint.Align.LEFT), new BeanTableForm(3, 1, "")},
                {new BeanTableForm("籍贯", Paint.Align.LEFT), BeanTableForm.Empty, new BeanTableForm(2, 1, "户口所在地", Paint.Align.LEFT), new BeanTableForm(3, 1, ""), BeanTableForm.Empty, new BeanTableForm(2, 1, "")},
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

                {new BeanTableForm(2, 1, "申请人签名"), new BeanTableForm(4, 1, ""), new BeanTableForm(2, 1, "日期"), new BeanTableForm(3, 1, "")}
        };
        final FormTableData formTableData = FormTableData.create(table, "登记表", 11, data);
        // A null cell is drawn as an empty string.
        formTableData.setFormat(new IFormat<BeanTableForm>() {
            @Override
            public String format(BeanTableForm beanTableForm) {
                if (beanTableForm != null)
                    return beanTableForm.getName();
                return "";
            }
        });

        table.setSelectFormat(new BaseSelectFormat());

        // A tap on a non-null cell stores it and moves focus to the edit box. The always-visible
        // keyboard mode set on the window stays in effect afterwards.
        formTableData.setOnItemClickListener(new TableData.OnItemClickListener<BeanTableForm>() {
            @Override
            public void onClick(Column column, String value, BeanTableForm form, int position, int row) {
                if (form  != null) {
                    selectForm = form;
                    // focus
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    // open keyboard
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });
        // 最后一列不显示横竖网格
        table.getConfig().setTableGridFormat(new BaseGridFormat() {
            @Override
            protected boolean isShowHorizontalLine(int row, int col, CellInfo cellInfo) {
                // Only the column at getLineSize() minus one loses its horizontal and vertical
                // lines; every other cell keeps both.
                if (col == formTableData.getLineSize() - 1)
                    return false;
                return true;
            }

            @Override
            protected boolean isShowVerticalLine(int row, int col, CellInfo cellInfo) {
                if (col == formTableData.getLineSize() - 1)
                    return false;
                return true;
            }
        });

        table.setTableData(formTableData);

    }

    /**
     * Reads arg1 as a row number and arg2 as an index into row 0. With g_Cols 11, arg1=3 and
     * arg2=5 mark data_list[5], the header of column 5, and data_list[33], the label of row 3, so
     * body cell 38 becomes selected below.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int xindex = msg.arg1;
            int yindex = msg.arg2;

            // If either value is zero nothing new is marked, but the selection and result are
            // still recomputed from the current header flags.
            if (xindex != 0 && yindex != 0) {
                //行和列头的确认
                data_list.get(yindex).selected = true;
                data_list.get(xindex*g_Cols).selected = true;
            }

            // ncol counts selected column headers in row 0, skipping the corner cell.
            ncol=0;
            nrow=0;
            for (int j = 1; j < g_Cols; j++) {
                if (data_list.get(j).selected == true) {
                    ncol++;
                }
            }

            StringBuilder temp=new StringBuilder();

            // A body cell is selected only when both its column header and its row header are;
            // this overwrites every body flag. With columns 2 and 5 and row 3 selected, the
            // placeholder grid yields "val35;val38\n", nrow 1, ncol 2.
            for (int i = 1; i < g_Rows; i++) {
               boolean rowselected=data_list.get(i * g_Cols).selected;
               String temprow="";
               for(int j =1;j<g_Cols;j++){
                   boolean selected=false;
                   if(data_list.get(j).selected && rowselected){
                       selected=true;
                   }
                   data_list.get(i * g_Cols+j).selected=selected;

                   if(selected ){
                       if(!temprow.equals(""))
                           temprow+=";";
                       temprow+=data_list.get(i * g_Cols+j).value;
                   }
               }
               // A selected row adds a line even when no column is selected, giving an empty line.
               if(rowselected ){
                   temp.append(temprow);
                   temp.append("\n");
                   nrow++;
               }
            }

            //更新
            sim_adapter.notifyDataSetChanged();
            // tvresult now holds exactly what the table return button broadcasts.
            tvresult.setText(temp.toString());

        }

    };

    /**
     * Handles the popup buttons. The local choice hides the popup and opens the picker. The two
     * app buttons launch other apps, and the URL button downloads whatever address was typed.
     */
    View.OnClickListener onPopupClicker=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //本地
                case R.id.ib_local: {
                    rl_popup.setVisibility(View.INVISIBLE);
                    SelectLocalFile();
                    break;
                }
                //微信
                case R.id.ib_mm: {
                    //启动微信
                    rl_popup.setVisibility(View.INVISIBLE);
                    // Launches the app's launcher activity by explicit component; if it is not
                    // installed, ActivityNotFoundException leads to a toast.
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                    try {
                        it.addCategory(Intent.CATEGORY_LAUNCHER);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setComponent(cn);
                        startActivity(it);
                    }catch(ActivityNotFoundException e){
                        KMToast.show("检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG);
                    }
                    break;
                }

                //QQ
                case R.id.ib_qq: {

                    //启动QQ
                    rl_popup.setVisibility(View.INVISIBLE);

                    // Checks that the package is installed before asking the package manager for
                    // its launch intent.
                    if (Shareutil.checkApkExist(KMFileImportPreviewActivity.this, "com.tencent.mobileqq")) {
                        Intent it = getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                        startActivity(it);
                    } else {
                        KMToast.show("我的妈呀！你居然没装QQ！",Toast.LENGTH_SHORT);
                    }
                    break;
                }

                //网址
                case R.id.ib_url:{

                    String url= ed_url.getText().toString();
                    loadDataFromUrl(url);
                    break;
                }

            }
        }
    };
    private void initPopup() {
        rl_popup= (RelativeLayout) findViewById(R.id.rl_popup);
        rl_popup.setVisibility(View.INVISIBLE);
        KMView.setOnclicker(this,R.id.ll_select,onPopupClicker);
        KMView.setOnclicker(this,R.id.ib_mm,onPopupClicker);
        KMView.setOnclicker(this,R.id.ib_qq,onPopupClicker);
        KMView.setOnclicker(this,R.id.ib_local,onPopupClicker);
        KMView.setOnclicker(this,R.id.ib_url,onPopupClicker);

        ed_url=findViewById(R.id.ed_url);
        // Cleared so an untouched field sends an empty URL, which loadDataFromUrl replaces with
        // its fallback.
        ed_url.setText("");

    }

    //源文件、返回文本信息
    private boolean copyFile2DataDir(){

        String url=tvurl.getText().toString();
        String path=tvpath.getText().toString();
        String ext= KMFile.getFileExt(path);

        //1.文件复制到数据文件夹下（部分如从微信QQ获取的文件
        String labelpath="";
        if(KMEditorGlobal.g_importfilemode==0){
            labelpath= KMConfig.getLabelPath();
        }else{
            labelpath= KMConfig.getDataPath();
        }

        // The URI comes from tvurl when set, otherwise from the path text; it is used for content
        // reads and the same-file check.
        Uri uri= Uri.parse(TextUtils.isEmpty(url)?path:url);

        // With no path or no extension, only a URI containing "content" can continue, and the
        // target name comes from the provider's display name.
        if(TextUtils.isEmpty(path) || TextUtils.isEmpty(ext) ){

            //判断是否为content类型Uri
            if (!String.valueOf(uri).contains("content")) {
                //不认识的路径
                return false;
            }

            KMFile.FileInfo info = new KMFile.FileInfo();
            if (TextUtils.isEmpty(KMFile.getRealFilePath(this, uri, info)) && TextUtils.isEmpty(info.display_name)) {
                return false;
            }
            // getName drops any folders in the display name, so only the bare name is joined to
            // the folder.
            targetpath=labelpath + new File(info.display_name).getName();	//目标文件路径
            path=info.display_name;
        }else{
            //路径存在

            //如果存在掉换通过URL解码

            String temppath;

            try {
                // '+' is escaped first, because URLDecoder turns '+' into a space: "a+b%20c.xls"
                // becomes "a+b c.xls". A malformed escape throws, and the raw path is used
                // instead.
                temppath=URLDecoder.decode(path.replace("+","%2B"),"UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                temppath=path;
                e.printStackTrace();
            }

            targetpath=labelpath+ KMFile.getFileName(temppath);

        }

        // Rejects any target whose canonical path leaves the folder, for example a name that
        // resolves through ".." to a parent.
        if (!isInDir(labelpath, targetpath)) {
            return false;
        }

        Clog.v("SRC="+path+"DST="+targetpath);
        // The temp name is a random UUID in the same folder, so the final rename stays within one
        // directory.
        String tempPath=labelpath+KMString.genUUID();
        /*
                此时检测文件是否存在,先拷贝到一个临时文件temp
                */
        boolean exists = false;
        File dst=new File(targetpath);
        if(dst.exists()){
            // The dialog result decides the outcome: -1 keeps the name and overwrites, -3 picks a
            // new UUID name with the source extension, and any other answer aborts with false.
            int ans = DialogPrompt.YesNo("文件"+path+"在本地已存在，是否覆盖?");
            switch(ans) {
                case -1:
                    // 覆盖
                    break;
                case -3:
                    // 重命名
                    String temp=KMFile.getFileExt(path);
                    targetpath = labelpath + KMString.genUUID()+temp;
                    dst = new File(targetpath);
                    break;
                default:
                    return false;
            }
            exists = true;
        }

        Clog.v("从"+path+"-复制到->"+tempPath);

        // If the destination is the very file the URI points at, nothing is copied and the import
        // counts as done.
        if(dst.getAbsolutePath().equals(uri.getPath())){
            return true;
        }

        try {
            File mFile=new File(path);
            byte[] buffer = new byte[1024];
            int length = 0;
            int bytesum=0;

            // Plain files are read directly. Otherwise the content resolver of the current
            // activity opens the URI.
            // Data is written to a random temp name in the same folder first and then renamed. The
            // target name therefore never holds a half-written file.
            try (InputStream in = mFile.exists() ? new FileInputStream(mFile)
                         : KMApplication.getCurrentActivity().getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tempPath)) {  //目的文件,先拷贝到temp
                // Copies in 1 KB chunks; bytesum is only used in the log line.
                while((length = in.read(buffer)) != -1){
                    bytesum += length;
                    out.write(buffer, 0, length);
                    out.flush();
                }
            }

            // An existing target is deleted before the temp file is renamed onto its name.
            if(exists){
                //如果需要拷贝覆盖
                dst.delete();
                KMFile.copy((String) null,targetpath);
            }

            //更名为正式的后缀
            Clog.v("拷贝完成！！！！:"+bytesum);
            // Renaming within one folder puts the finished file under its final name in one step.
            File src=new File(tempPath);
            src.renameTo(dst);
            return true;

        }
        catch   (IOException e)
        {
            // Any IOException while opening, reading or writing makes the method return false, and
            // the activity stays open.
            Clog.v("拷贝失败！！！！");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. A separator is appended so that a
     * folder "/x/lab" does not accept "/x/label/f". If either path cannot be resolved, the result
     * is false.
     */
    private static boolean isInDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
