/*
 * RecyclerView adapter for a list of DataRow records. Each row is inflated from
 * view_datasource_row and shows its position and the first field of its record. setData supplies
 * the rows and column names, and the constructor stores header and bottom layouts passed in by the
 * caller. OnScrollChangedListenerImp copies one scroll offset onto another MyHScrollView.
 */
package com.brabevia.kmeditor.project;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import java.util.ArrayList;
import java.util.List;

public class Recycler_DataSourceAdapter extends RecyclerView.Adapter<Recycler_DataSourceAdapter.myViewHolder> {//创建Adapter，指定范型为myViewHolder
    private List<DataRow> mData;//数据集合
    private LayoutInflater mInflater;
    private int id_row_layout;
    private Context mContext;
    private String cols[];

    public List<myViewHolder> mHolderList = new ArrayList<>();
    LinearLayout mHead;
    LinearLayout mBottom;
    LinearLayout mB1;
    LinearLayout mB2;

    /**
     * Only stores the references; no notify call is made here.
     */
    public void setData(List<DataRow> data, String[] cs) {
        mData = data;
        cols = cs;
    }

    /**
     * Stores the caller's header and bottom layouts and fixes the row layout to
     * view_datasource_row.
     */
    public Recycler_DataSourceAdapter(Context ct, LinearLayout head, LinearLayout bottom, LinearLayout b1, LinearLayout b2) {
        mInflater = LayoutInflater.from(ct);//通过context上下文获取
        id_row_layout = R.layout.view_datasource_row;
        mContext = ct;
        mHead = head;
        mBottom = bottom;
        mB1 = b1;
        mB2 = b2;
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new myViewHolder(mInflater.inflate(id_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(myViewHolder holder, int position) {
        // Reads mData by position, so setData must be called before any binding.
        DataRow dr = mData.get(position);

        // Shows the position from zero, so the first record is labeled "0".
        holder.tvseqno.setText(String.valueOf(position));
        // Only column 0 of the record is shown, in the txtBuffer view.
        holder.tvcode.setText(dr.get(0));
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes if rows are inserted before it.
        return position;
    }

    /**
     * 自定义ViewHolder，用来完成findViewById等工作
     */
    class myViewHolder extends RecyclerView.ViewHolder {

        TextView[] textv;
        MyHScrollView scrollView;
        ImageNumView imgselect;
        TextView tvseqno;
        TextView tvcode;

        /**
         * Looks up the two text views once per inflated row so binding does not search the view
         * tree again.
         */
        public myViewHolder(View parent) {
            super(parent);
            tvseqno = (TextView) parent.findViewById(R.id.namelabel);
            tvcode = (TextView) parent.findViewById(R.id.txtBuffer);
        }
    }

    /**
     * Mirrors a scroll position onto the scroll view given to the constructor.
     */
    class OnScrollChangedListenerImp implements MyHScrollView.OnScrollChangedListener {
        MyHScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(MyHScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // smoothScrollTo takes the new offsets, so the target slides to the same (l, t) as the
            // view that scrolled.
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }
}
