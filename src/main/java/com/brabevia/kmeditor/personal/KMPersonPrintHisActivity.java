/*
 * Lists print-history records read from the SQLite database provided by DatabaseManager. The query
 * comes from the "PRINTHIST" preference and falls back to BeanPrintRecord.sql ordered by
 * printtime, newest first. The records list is shared by reference with PrintHistoryAdapter, and
 * loadRecords refills it on every onResume. Tapping a row opens KMEditorPrintReviewActivity with
 * that record's printid, and swiping a row reveals a red delete item.
 */
package com.brabevia.kmeditor.personal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.PrintHistoryAdapter;
import com.brabevia.kmeditor.bean.BeanPrintRecord;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;

import app.util.Logger;
import app.util.PrefsHelper;
import app.database.DatabaseManager;
import app.screen.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class KMPersonPrintHisActivity extends AppCompatActivity {
    private SwipeMenuListView listView;
    /**
     * The same list instance the adapter holds, so it is cleared and refilled in place instead of
     * being replaced.
     */
    private List<BeanPrintRecord> records;
    private PrintHistoryAdapter adapter;
    private SwipeMenuCreator menuCreator;
    private Handler handler;
    private SQLiteDatabase database;

    private void initMenuCreator() {
        // Builds one menu item per swiped row: a 90 dp red-orange background with a white title at
        // size 18.
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                Context context = getApplicationContext();
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(ScreenUtil.dpToPx(90.0F));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
    }

    private void loadRecords() {
        // With no database, the list keeps whatever it already held.
        if (database == null) return;
        records.clear();
        // A query stored under "PRINTHIST" overrides the default; the default sorts by printtime
        // descending.
        String sql = PrefsHelper.getInstance().getString("PRINTHIST", BeanPrintRecord.sql + " order by printtime desc");
        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                BeanPrintRecord bean = new BeanPrintRecord();
                // Each bean fills itself from the cursor's current row.
                bean.setData(cursor);
                records.add(bean);
            }
        } finally {
            cursor.close();
        }
        // Tells the adapter that the shared list changed so the rows are redrawn.
        adapter.notifyDataSetChanged();
    }




    private void setMenuListener(SwipeMenuListView listView) {
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                boolean ret = false;
                final BeanPrintRecord bean = records.get(position);//每一项
                return ret;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_km_person_print_his);
        // The database is fetched here so it is ready before the first onResume calls loadRecords.
        database = DatabaseManager.getDatabase();
        records = new ArrayList<>();
        adapter = new PrintHistoryAdapter(this, records, handler);
        listView = (SwipeMenuListView)findViewById(R.id.lv_myfiles_swipe);
        if (listView != null){
            listView.setAdapter(adapter);
            initMenuCreator();
            listView.setMenuCreator(menuCreator);
            setMenuListener(listView);
        }

        // The position indexes records directly because the adapter is backed by that list; the
        // review screen receives a "from" tag and the record's printid.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logPlain("OnPPClick="+view.toString());
                Intent intent = new Intent();
                intent.putExtra("from", "GridViewLocalAdapter");
                intent.putExtra("printid", records.get(position).printid);
                intent.setClass(KMPersonPrintHisActivity.this, KMEditorPrintReviewActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    public void onResume(){
        super.onResume();
        loadRecords();
    }

}
