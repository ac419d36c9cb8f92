/*
 * A screen for browsing and editing the SQLite database that belongs to one user and app. onCreate
 * builds the database path from the logged-in uid and the "appid" intent extra, creates its parent
 * folder, and opens a TableRepository over a writable connection. Table names fill the first list.
 * Tapping a name loads that table's columns and records into the other two lists and remembers it
 * as currentTable. Long-pressing a name opens the import dialog. Header buttons add a column or a
 * table and collapse or expand each of the three sections. The helper is closed when the activity
 * is destroyed.
 */
package com.brabevia.kmeditor.appchain.data;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.KMApplication;
import app.util.FileUtils2;
import app.database.TableField;
import app.database.TableRepository;
import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户应用数据管理界面
 */
public class UserAppDataMngActivity extends AppCompatActivity implements View.OnClickListener {

    DatabaseHelper dbHelper;

    String userId;
    String appId;
    String dbName;

    TableRepository repository;
    LinearLayout tablesLayout;
    LinearLayout fieldsLayout;
    LinearLayout recordsLayout;
    ListView tablesList;
    ListView fieldsList;
    ListView recordsList;

    ImageView tablesToggle;
    ImageView fieldsToggle;
    ImageView recordsToggle;

    /**
     * Each entry holds a single table name under the key "name", which both list listeners read
     * back by position.
     */
    List<Map<String, String >> tableNameMaps = new ArrayList<>();
    List<TableField> fieldList = new ArrayList<>();
    List<String[]> recordRows = new ArrayList<>();

    TableNameAdapter tableNameAdapter;
    FieldListAdapter fieldAdapter;
    RecordListAdapter recordAdapter;

    /**
     * The table most recently chosen in showTable. The add-field button does nothing until this is
     * set.
     */
    String currentTable;

    private void initViews() {

        ViewUtil.setOnClickListener(this,R.id.goback, this);

        tablesList = findViewById(R.id.lv_tables);
        fieldsList = findViewById(R.id.lv_fields);
        recordsList = findViewById(R.id.lv_records);

        tablesLayout = findViewById(R.id.ll_tables);
        fieldsLayout = findViewById(R.id.ll_fields);
        recordsLayout = findViewById(R.id.ll_records);

        ViewUtil.setOnClickListener(this,R.id.tv_tablenum, this);
        ViewUtil.setOnClickListener(this,R.id.tv_tablename, this);
        ViewUtil.setOnClickListener(this,R.id.img_addtable,this);
        // The returned view is kept so the toggle handler can swap its arrow icon. The same
        // applies to the fields and records toggles below.
        tablesToggle = (ImageView) ViewUtil.setOnClickListener(this,R.id.img_opentables,this);

        ViewUtil.setOnClickListener(this,R.id.tv_fieldnum, this);
        ViewUtil.setOnClickListener(this,R.id.tv_fieldname, this);
        ViewUtil.setOnClickListener(this,R.id.img_addfield,this);
        fieldsToggle = (ImageView) ViewUtil.setOnClickListener(this,R.id.img_openfields,this);

        ViewUtil.setOnClickListener(this,R.id.tv_recordnum, this);
        ViewUtil.setOnClickListener(this,R.id.tv_recordid, this);
        recordsToggle = (ImageView) ViewUtil.setOnClickListener(this,R.id.img_openrecords,this);
    }

    /**
     * Replaces both adapters on every call instead of updating the old lists, so the field and
     * record lists always show only the current table. Records come from repository.queryPage
     * rather than a full-table query.
     */
    private void showTable(String tableName) {


        currentTable = tableName;
        fieldList = repository.getColumns(tableName);

        fieldAdapter = new FieldListAdapter( fieldList, this );
        fieldsList.setAdapter( fieldAdapter );
        fieldAdapter.notifyDataSetChanged();

        recordRows = repository.queryPage(tableName,0,100,false);
        recordAdapter = new RecordListAdapter(recordRows, this);
        recordsList.setAdapter( recordAdapter);
        recordAdapter.notifyDataSetChanged();

    }

    /**
     * Clears the cached names first so that a reload, such as the one after adding a table, does
     * not show duplicates. It needs tablesList, so initViews must run before it.
     */
    private void loadTableNames() {

        tableNameMaps.clear();
        String[] tableNames = repository.getTableNames();
        for (String name : tableNames){

            Map<String,String> maps = new HashMap<>();
            maps.put("name",name);

            tableNameMaps.add(maps);
        }

        tableNameAdapter = new TableNameAdapter( tableNameMaps, this );
        tablesList.setAdapter(tableNameAdapter );
        tableNameAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so the item-click listener does not also open
        // the table.
        tablesList.setOnItemLongClickListener( (parent, view, position, id) -> {

            String dbName = tableNameMaps.get(position).get("name");
            new ImportTableDialog(this ,dbName).show();

            return true;
        });
        tablesList.setOnItemClickListener( (parent,view,position,id) -> {
            String tableName = tableNameMaps.get(position).get("name");
            showTable(tableName);
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.goback:

                finish();
                break;
            case R.id.img_addfield:

                // The new column is added only when a table has been selected. showTable then
                // reloads the field and record lists so the column appears.
                if ( !TextUtils.isEmpty(currentTable) ) {

                    String sql = "alter table " + currentTable + " add ff varchar(255)";
                    repository.execute(sql);

                    showTable(currentTable);
                }

                break;
            case R.id.img_addtable:

                String sql = "create table app_001 (id integer)";
                repository.execute(sql);

                loadTableNames( );
                break;
            case R.id.img_opentables:
                // A section that is VISIBLE becomes GONE with a push-down icon. Any other state
                // becomes VISIBLE with a push-up icon. The two sections below follow the same
                // rule.
                if (tablesLayout.getVisibility() == View.VISIBLE) {
                    tablesLayout.setVisibility(View.GONE);
                    tablesToggle.setImageResource(R.drawable.ic_push_down);
                } else {
                    tablesLayout.setVisibility(View.VISIBLE);
                    tablesToggle.setImageResource(R.drawable.ic_push_up);
                }
                break;
            case R.id.img_openfields:
                if (fieldsLayout.getVisibility() == View.VISIBLE) {
                    fieldsLayout.setVisibility(View.GONE);
                    fieldsToggle.setImageResource(R.drawable.ic_push_down);
                } else {
                    fieldsLayout.setVisibility(View.VISIBLE);
                    fieldsToggle.setImageResource(R.drawable.ic_push_up);
                }

                break;
            case R.id.img_openrecords:

                if (recordsLayout.getVisibility() == View.VISIBLE) {
                    recordsLayout.setVisibility(View.GONE);
                    recordsToggle.setImageResource(R.drawable.ic_push_down);
                } else {
                    recordsLayout.setVisibility(View.VISIBLE);
                    recordsToggle.setImageResource(R.drawable.ic_push_up);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data_mng);

        Intent intent = getIntent();

        userId = KMApplication.getInstance().getUid();
        appId = intent.getStringExtra("appid");
        // The database file lives at a path derived from both the user and the app. Its parent
        // folder is created first so the helper can open or create the file there.
        dbName = AppConfig.getDatabasePath(userId, appId);
        String path = FileUtils2.getParentPath(dbName);
        FileUtils2.makeDirectory( path );

        dbHelper = new DatabaseHelper( this, dbName );
        repository = new TableRepository( dbHelper.getWritableDatabase(),dbName,this );

        initViews();

        loadTableNames( );

    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate got as far as creating the
        // helper.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
