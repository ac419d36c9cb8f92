/*
 * Adds pull-up paging to a ListView. The constructor adds a footer with a hidden loading indicator
 * and makes the list its own scroll listener. onScroll records how far the visible window reaches.
 * onScrollStateChanged fires OnLoadListener.onLoad when that window ends at the last item and
 * scrolling has stopped. The isLoading flag lets the callback run once per page: the host calls
 * finishLoading after adding data, which clears the flag and hides the indicator. A listener must
 * be set with setOnILoadListener before the list can be scrolled to its end.
 */
package com.brabevia.kmlib.kmwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brabevia.kmeditor.R;

/**
 * 增加上拉分页加载功能的ListView
 */
public class KMListView extends ListView implements AbsListView.OnScrollListener {


    private View footerView;//声明下拉列表脚的视图footerView
    private boolean isLoading=false;//是否正在加载
    /**
     * Both values come from the latest onScroll call, and the footer counts as an item, so the end
     * is reached only once the footer itself is in view.
     */
    private int totalCount;//列表所有的数据项
    private int visibleEnd;//最后一个可见项之后的位置
    private OnLoadListener loadListener;//接口OnLoadListener的引用
    public KMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }
    /**
     * 绑定下拉列表脚元素,并且设置下拉列表的滚动监听
     */
    @SuppressLint("InflateParams")
    private void initFooter(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.footer, null);
        // The footer stays in the list for its whole life; only its load_layout child is shown or
        // hidden.
        addFooterView(footerView);//为列表设置脚布局

//        先隐藏加载进度
        footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);
//        为ListView设置监听
        setOnScrollListener(this);
    }


    /**
     * 设置标志位，消除下拉动画
     */
    public void finishLoading() {
        // Clearing the flag re-arms onScrollStateChanged for the next page; without this call no
        // further load is triggered.
        isLoading = false;
        footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);

    }

    /**
     * 滚动回调，记录可见范围和总数
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
//        获取最后一个可见Item之后的位置
        visibleEnd=firstVisibleItem+visibleItemCount;
//        获取总共的Item个数
        totalCount=totalItemCount;


    }


    /**
     * 上拉至底部加载更多
     * 当底部可以看出来的item为最后一个且处于空闲状态的时候就加载更多
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: 20 data rows plus the footer give totalCount 21; with first visible position 15
        // and 6 items on screen, visibleEnd is 21, so when the fling settles to idle one load
        // starts.
        if (visibleEnd == totalCount
                && scrollState == SCROLL_STATE_IDLE
                &&!isLoading) {
//            设置上拉一直刷新的标志位为ture，否则一直上拉会一直触发加载更多的过程
            isLoading=true;
//            触发onLoad回调
            loadListener.onLoad();
//           找到脚布局内的布局文件，设置该布局（加载进度）显示
            footerView.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
        }
    }


    public void setOnILoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;

    }

    public interface OnLoadListener{
        /**
         * 当滚动条处于底部时执行的函数
         */
        void onLoad();
    }

}
