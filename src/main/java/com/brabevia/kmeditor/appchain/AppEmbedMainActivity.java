/*
 * The main screen of the embedded "拍立得" store: a grid of categories (Book) read from
 * tblEmbedCategory, each showing its record count, with a final "All" entry that holds the total.
 * The toolbar starts a code scan behind a camera permission check, starts an ID-card capture, or
 * opens the category editor. A tap on a category opens its record list, and a long press lets the
 * user delete or edit it. Scan results go to AppSearchActivity.searchAndOpen, and a successful
 * edit returns with request code 1, which rebuilds the grid.
 */
package com.brabevia.kmeditor.appchain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.CategoryAdapter;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.Book;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.appchain.project.Question;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;
import com.brabevia.kmlib.kmapi.KMConfig;

import app.permission.CameraPermission;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.print.progress.ConfirmDialog;
import app.util.Logger;
import app.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AppEmbedMainActivity extends AppChainBaseActivity {

    GridView bookGrid;
    List<Book> categories;
    CategoryAdapter categoryAdapter;
    /**
     * The sum of the record counts of all categories, recomputed from zero on each load and shown
     * on the "All" entry.
     */
    int totalRecords;

    View.OnClickListener toolbarClickListener = view -> {
        switch (view.getId()) {
            case R.id.iv_scan: {
                startScan();
            }
            break;
            case R.id.iv_camera: {
                ProjectSession.projectInfo = null;
                CameraActivity.startCapture(this, 2005, CameraActivity.CaptureType.IDCARD_POSITIVE, false);
            }
            break;
            case R.id.iv_addcategory: {
                Intent ii = new Intent(this, AppEmbedCategoryEditActivity.class);
                ii.putExtra("isnew", true);
                // Request code 1 is the code onActivityResult reloads on after RESULT_OK.
                startActivityForResult(ii, 1);
            }
            break;
        }
    };

    /**
     * Scans every tblEmbedRecord row. A row is deleted only when its bookId equals category,
     * and for "All" nothing is scanned or deleted.
     */
    private void deleteRecordsFor(String category) {
        // "All" gathers records from every category and has no records of its own, so it is
        // skipped.
        if ("All".equals(category)) return;
        // Delete Records
        Cursor cursor = EmbedDatabase.queryTable("tblEmbedRecord", this);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Question record = new Question();
                record.setData(cursor);
                // A record is deleted only when its bookId equals the given category uuid.
                if (category.equals(record.bookId)) EmbedDatabase.deleteRecord(record, this);
            }
            cursor.close();
        }
    }

    private void startScan() {
        CameraPermission.request(this, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                Intent intent = new Intent();
                intent.putExtra("from", "MainActivity");
                intent.putExtra("action", "edit");
                intent.setClass(AppEmbedMainActivity.this, MipcaActivityCapture.class);
                // The scanner's answer comes back to onActivityResult under VV_SCANCODE.
                AppEmbedMainActivity.this.startActivityForResult(intent, KMConfig.VV_SCANCODE);
            }

            @Override
            public void onDenied() {
                ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启相机权限，以正常使用拍照等功能");
            }
        });
    }

    /**
     * Highlights the item and sends its Book as a serializable extra with isnew false, so the
     * editor opens in edit mode.
     */
    private void editCategory(int which) {
        categoryAdapter.setSelectedIndex(which);
        Book category = (Book) categoryAdapter.getItem(which);
        Intent ii = new Intent(this, AppEmbedCategoryEditActivity.class);
        ii.putExtra("isnew", false);
        ii.putExtra("category", category);
        startActivityForResult(ii, 1);
    }

    private void openRecordList(int which) {
        categoryAdapter.setSelectedIndex(which);
        Intent intent = new Intent(this, AppEmbedRecordListActivity.class);
        // For the "All" entry the uuid passed is the literal "All".
        intent.putExtra("tblBook_uuid", categories.get(which).uuid);
        intent.putExtra("tblBook_bname", categories.get(which).bookName);
        startActivity(intent);
    }

    private void loadCategoryList() {
        categories = new ArrayList();
        totalRecords = 0;
        // Loads the categories from the database
        Cursor cursor = EmbedDatabase.queryTable("tblEmbedCategory", this);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Book category = new Book();
                category.setData(cursor);
                // queryRecordIds is asked for the records of this category, and the row count is
                // kept in sortOrder, which here holds the record count; for example, categories
                // with 3 and 5 records give the "All" entry a count of 8.
                Cursor curs = EmbedDatabase.queryRecordIds("tblEmbedRecord", this, category.uuid);
                if (curs != null) {
                    category.sortOrder = curs.getCount();
                    totalRecords += curs.getCount();
                    curs.close();
                }
                categories.add(category);
            }
            cursor.close();
        }
        Book categoryAll = new Book();
        categoryAll.uuid = "All";
        categoryAll.bookName = "全部记录";
        categoryAll.bookClass = "所有类型";
        categoryAll.bookGrade = "所有等级";
        categoryAll.bookDescription = "所有物品";
        categoryAll.sortOrder = totalRecords;
        categories.add(categoryAll);
        categoryAdapter = new CategoryAdapter(categories, this);
        bookGrid.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_appchain_embedmain;
    }

    @SuppressLint("HandlerLeak")
    public Handler reloadHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadCategoryList();
                    break;
            }
        }

    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logPlain("ON************************");
        if (requestCode == KMConfig.VV_SCANCODE) {
            // "NOCODE" is used when no intent or no extras came back, for example when the scan is
            // cancelled.
            String scanResult = "NOCODE";
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    scanResult = bundle.getString("result");
                    Logger.logPlain("SCAN = " + scanResult);
                    try {
                        String str = new String(scanResult.getBytes("UTF-8"), "UTF-8");
                        System.out.println("这是转了UTF-8的" + str);

                        System.out.println("是为:" + false);
                        String gb2312Text = new String(scanResult.getBytes("ISO-8859-1"), "GB2312");
                        System.out.println("这是转了GB2312的" + gb2312Text);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            // Runs on every return under the scan code, so a scan with no result searches for
            // "NOCODE".
            AppSearchActivity.searchAndOpen(this, scanResult);
        } else {
            // Other request codes reload only when the result is RESULT_OK and the code is 1, the
            // one used by the category editor.
            if (resultCode == RESULT_OK) {
                if (requestCode == 1)
                    loadCategoryList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("内置：拍立得");

        ViewUtil.setOnClickListener(this, R.id.iv_scan, toolbarClickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_camera, toolbarClickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_addcategory, toolbarClickListener);

        bookGrid = ((GridView) findViewById(R.id.gv_book_list));
        loadCategoryList();

        bookGrid.setOnItemClickListener((parent, view, position, id) -> openRecordList(position));

        bookGrid.setOnItemLongClickListener((parent, view, position, id) -> {
            YesOrEditDialog dialog = new YesOrEditDialog(AppEmbedMainActivity.this);
            dialog.setListener(choose -> {
                // The choice "1" means delete, and any other choice opens the editor.
                if (!choose.equals("1")) {
                    editCategory(position);
                } else {
                    // The last item is always the "All" entry, so it cannot be deleted; with two
                    // real categories plus "All", a long press at position 2 is refused, while
                    // positions 0 and 1 are deleted.
                    if (categories.size() > 1 && position != categories.size() - 1) {
                        // The category row is deleted first, then its records, and then it is
                        // removed from the in-memory list.
                        EmbedDatabase.deleteCategory(categories.get(position).uuid, AppEmbedMainActivity.this);
                        deleteRecordsFor(categories.get(position).uuid);
                        categories.remove(position);

                        totalRecords = 0;
                        // The reload is queued on the handler, so it runs after this listener
                        // returns and rebuilds the list and totals from the database.
                        reloadHandler.sendEmptyMessage(1);
                    } else {
                        ToastUtil.showText("当前登记簿不可删除！！");
                    }
                }
                // The dialog is dismissed on every path, including the refused delete.
                dialog.dismiss();
            });
            dialog.show();
            return true;
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are also handed to PermissionManager along with this activity.
        PermissionManager.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
