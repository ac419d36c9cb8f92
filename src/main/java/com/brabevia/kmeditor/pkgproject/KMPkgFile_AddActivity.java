/*
 * Lists local files that can be added to a package, in one of two modes chosen by the "type"
 * extra. In "doc" mode it scans the user's directory for .doc, .docx and .txt files; in any other
 * mode it reads label templates from the ModelInfo table. onCreate stores the extras for the
 * chosen mode, sets the title, calls loadFiles and then builds DocUploadAdapter over the same
 * fileItems list, passing this activity as the ResultCallback. noFileImage and a toast mark an
 * empty result, and onCancel returns RESULT_OK and closes.
 */
package com.brabevia.kmeditor.pkgproject;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.adapter.DocUploadAdapter;
import com.brabevia.kmeditor.pkgproject.model.FileItem;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.AppPaths;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity页面,显示存在于本地的文件
 */
public class KMPkgFile_AddActivity extends BaseActivity
        implements ResultCallback {
    /**
     * Stored in FileItem.type to tell manual rows from template rows.
     */
    private static final int ITEM_DOC = 1;
    private static final int ITEM_MODEL = 2;
    private List<FileItem> fileItems;
    private String fileType;
    private DocUploadAdapter fileAdapter;
    private String userId;

    private String projectId;
    private String version;
    private String entityId;
    private String modelId;
    private String itemId;

    /**
     * Returns the text after the last "/", e.g. "/data/u1/guide.txt" gives "guide.txt", or null
     * when the path has no slash.
     */
    public String getFileName(String pathandname) {

        int start;
        start = pathandname.lastIndexOf("/");
        if (start != -1) {
            return pathandname.substring(start + 1);
        } else {
            return null;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmpkg_add_doc;
    }


    /**
     * 加载本地存在的文件: 说明文档或标签模板
     */
    public void loadFiles() {
        // Clearing first means a repeated call rebuilds the list instead of adding duplicates; the
        // adapter shares this same list instance.
        fileItems.clear();
        if ("doc".equals(this.fileType)) {//添加说明手册
            String path = AppPaths.getUserDir(KMApplication.getInstance().getUid());
            File file = new File(path);
            File[] array = file.listFiles();
            // listFiles returns null when the path is not a readable directory, and that case is
            // skipped along with an empty array.
            if (array != null && array.length > 0) {
                noFileImage.setVisibility(View.GONE);
                for (int i = 0; i < array.length; i++) {
                    String localPath = array[i].getAbsolutePath();
                    String filename = array[i].toString();
                    filename = getFileName(filename);
                    // Extension matching is case-sensitive, so "A.DOC" is left out.
                    if (filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith(".txt")) {
                        FileItem item = new FileItem();
                        item.type = ITEM_DOC;
                        item.userId = userId;
                        item.projectId = projectId; //传输所要加入的项目id 区分不同项目
                        item.version = version;
                        item.localPath = localPath;//文件在手机上的本地路径
                        item.fileName = filename;//文件的名称
                        // ".doc" is appended whatever the extension, so "notes.txt" becomes
                        // "notes.txt.doc".
                        item.saveName = filename + ".doc";
                        fileItems.add(item);
                    }
                }
            }
        } else {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            String uid = KMApplication.getInstance().getUid();
            String sql = "";
            String[] args = null;
            // With a uid, the query returns the shared 'common' rows plus the user's own rows,
            // with the uid bound as a query argument; without one, it returns only the shared
            // rows.
            if (!TextUtils.isEmpty(uid)) {
                sql = "select modelId,labelname,localPath from ModelInfo where " +
                        "userid='common' or userid=?";
                args = new String[]{uid};
            } else {
                sql = "select modelId,labelname,localPath from ModelInfo where " +
                        "userid='common'";
            }
            // Ordering by _id keeps rows in table insertion order.
            String newSql = sql + " order by _id";
            Cursor cursor = db.rawQuery(newSql, args);
            while (cursor.moveToNext()) {

                FileItem item = new FileItem();
                // Column indexes follow the select list: 0 is modelId (not read here), 1 is
                // labelname and 2 is localPath.
                String labelname = cursor.getString(1);
                String filename = cursor.getString(2);
                item.type = ITEM_MODEL;
                item.userId = userId;
                item.projectId = projectId;
                // modelId and itemId come from the launching intent, so every template row carries
                // the same values rather than the cursor's modelId.
                item.modelId = modelId;
                item.itemId = itemId;
                item.localPath = filename;
                item.fileName = FileUtils2.getFileName(filename);
                item.saveName = labelname + ".xlsd";
                fileItems.add(item);
            }
            cursor.close();
        }
        // The empty check runs for both modes after loading, so the placeholder image always
        // matches the final list.
        if (fileItems.size() == 0) {
            noFileImage.setVisibility(View.VISIBLE);
            Toast.makeText(this, "本地暂无文件", Toast.LENGTH_SHORT).show();
        } else {
            noFileImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCancel() {
        // The result is RESULT_OK even on cancel, so the caller cannot tell a cancel from other
        // finishes by result code alone.
        setResult(RESULT_OK);
        finish();//关闭当前Activity
    }

    @Override
    public void onResult(Object value) {
    }

    private ListView fileListView;
    private ImageView noFileImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noFileImage = (ImageView) findViewById(R.id.iv_show_no_projectfile);
        String pageTitle = "";
        Intent intent = getIntent();
        fileType = intent.getStringExtra("type");
        if ("doc".equals(fileType)) {//加入说明手册
            this.userId = intent.getStringExtra("userid");
            intent.getStringExtra("groupid");
            version = intent.getStringExtra("version");
            projectId = intent.getStringExtra("pkgid");
            pageTitle = "加入说明文档";
        } else {//加入标签模板
            projectId = intent.getStringExtra("pkgid");
            userId = intent.getStringExtra("userid");
            entityId = intent.getStringExtra("entityid");
            modelId = intent.getStringExtra("modelid");
            itemId = intent.getStringExtra("itemid");

            pageTitle = "加入标签模板";
        }

        setHeaderTitle(pageTitle);
        fileListView = (ListView) findViewById(R.id.lv_show_add_project_file);
        // The list must exist before loadFiles clears and fills it; the adapter is created
        // afterwards over the same list.
        this.fileItems = new ArrayList<FileItem>();//新建fileItems对象
        loadFiles();

        //创建适配器，将fileItems对象中的数据显示到页面上
        fileAdapter = new DocUploadAdapter(fileItems, this, this);
        //显示适配器
        fileListView.setAdapter(fileAdapter);
    }
}
