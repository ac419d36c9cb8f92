/*
 * Single-choice list screen. show stores the caller's ShowParam in a static field and starts the
 * activity. onCreate then builds an ItemsAdapter from its items, sets the title, checks and
 * scrolls to the default row, and clears the field. Tapping a row passes the checked position to
 * onOk and finishes the activity. ShowParam's setItems overloads turn resource ids, char sequences
 * or CheckableText iterables into the ItemBase list, so the parameters must be complete before
 * show is called.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.menu.CheckableText;
import com.brabevia.kmlib.kmcommon.view.menu.ItemBase;
import com.brabevia.kmlib.kmcommon.view.menu.ItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class KMSingleSelectActivity extends KMActivity implements AdapterView.OnItemClickListener {

    /**
     * Static hand-off from show to the next created instance; initAdapter clears it once used.
     */
    private static ShowParam showParam;
    private ListView itemList;

    /**
     * Does nothing for null params or an empty item list, so the screen never opens without rows.
     */
    public static void show(Context cntxt, ShowParam param, KMActivity.OnProgressListener pl) {
        if (param != null && param.itemDatas != null && param.itemDatas.size() > 0) {
            showParam = param;
            KMActivity.show(KMSingleSelectActivity.class, cntxt, pl);
        }
    }

    //-------------------------------------------------------------------------
    // 弹出参数
    // 构造时必须指定(1)标题viewTitle，(2)默认选择项defSelected
    // 再通过一系列的setItems方法填入列表，
    // 参数是ItemBase,多是List<ItemBase>, 支持基于ItemBase的CheckableText
    //-------------------------------------------------------------------------
    public static class ShowParam {
        protected final Object viewTitle;
        protected final int defSelected;
        protected List<ItemBase> itemDatas;

        public ShowParam(Object title, int defaultSelected) {
            this.viewTitle = title;
            this.defSelected = defaultSelected;
        }

        public void setItems(int[] list) {
            setItems(0, list);
        }

        public void setItems(int group, int[] list) {
            List<ItemBase> ids = new ArrayList<ItemBase>();
            // Group 0 means no group and becomes null on each CheckableText; any other value is
            // boxed.
            Integer gg = group == 0 ? null : Integer.valueOf(group);
            for (int id : list) {
                CheckableText ck = new CheckableText(gg, Integer.valueOf(id));
                ids.add(ck);
            }
            setItems(ids);
        }

        public void setItems(CharSequence[] list) {
            // Passes Integer 0 as the group, whereas the int[] overload turns group 0 into null.
            setItems(Integer.valueOf(0), list);
        }

        public void setItems(Object group, CharSequence[] list) {
            List<ItemBase> txs = new ArrayList<ItemBase>();
            for (CharSequence cs : list) {
                CheckableText ck = new CheckableText(group, cs);
                txs.add(ck);
            }
            setItems(txs);
        }

        /**
         * Keeps the caller's list object without copying it, so later changes to that list reach
         * the adapter.
         */
        public void setItems(List<ItemBase> items) {
            this.itemDatas = items;
        }

        /**
         * Copies the iterable into a fresh list, because the adapter needs a List of ItemBase.
         */
        public void setItems(Iterable<CheckableText> sp) {
            this.itemDatas = new ArrayList<ItemBase>();
            for (CheckableText ck : sp) {
                itemDatas.add(ck);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_select);
        initAdapter();
    }

    private void initAdapter() {

        itemList = (ListView) findViewById(R.id.lv_single_select);

        if (showParam != null) {
            ItemsAdapter adapter = new ItemsAdapter(showParam.itemDatas);
            itemList.setAdapter(adapter);
            itemList.setOnItemClickListener(this);
            setTitleText(showParam.viewTitle);
            // The default is applied only when it falls within 0 to count-1; for example, -1
            // leaves no row checked.
            if (showParam.defSelected >= 0 && showParam.defSelected < adapter.getCount()) {
                itemList.setItemChecked(showParam.defSelected, true);
                itemList.setSelection(showParam.defSelected);
            }
            showParam = null;
        }
    }

    private void onOK() {
        // getCheckedItemPosition returns ListView.INVALID_POSITION when no row is checked or the
        // list is not in single choice mode, and that value is passed to onOk unchanged.
        int pos = itemList.getCheckedItemPosition();
        onOk(pos);

        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In single choice mode the ListView checks the tapped row before calling this listener.
        // Posting on the list view then runs onOK on the UI thread 50 ms later.
        itemList.postDelayed(new Runnable() {
            @Override
            public void run() {
                onOK();
            }
        }, 50);
    }
}
