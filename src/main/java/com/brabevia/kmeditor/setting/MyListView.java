/*
 * ListView that requests the next page when scrolling stops with the last row in view. onScroll
 * records the last visible position and the total count, and onScrollStateChanged compares the two
 * once the list is idle. The loading flag blocks further requests until the caller calls
 * loadFinish, which also hides the footer.
 */
package com.brabevia.kmeditor.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 分页列表：滚到最后一行时显示"加载中"并请求下一页，loadFinish后收起
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

    public interface ILoadListener {
        void loadData();
    }

    private ILoadListener loadListener;
    private final TextView footer;
    private boolean loading;
    private int lastVisible, total;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        footer.setText("加载中...");
        footer.setPadding(0, 16, 0, 16);
        footer.setGravity(android.view.Gravity.CENTER);
        footer.setVisibility(GONE);
        // The footer is not selectable, and it counts in totalItemCount even while hidden.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnILoadListener(ILoadListener listener) {
        loadListener = listener;
    }

    public void loadFinish() {
        loading = false;
        footer.setVisibility(GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // For example, with first row 10 and 10 rows visible, lastVisible is 20; out of a total of
        // 20 that starts loading. An empty list, with total 0, never triggers a load.
        if (scrollState == SCROLL_STATE_IDLE && !loading && total > 0 && lastVisible == total) {
            loading = true;
            footer.setVisibility(VISIBLE);
            // With no listener the flag stays set and the footer stays shown until loadFinish is
            // called.
            if (loadListener != null)
                loadListener.loadData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisible = firstVisibleItem + visibleItemCount;
        total = totalItemCount;
    }
}
