/*
 * Displays a table of DataRow records: a header with a fixed first column and a horizontally
 * scrolled strip of column names, above a ListView driven by DataSourceAdapter. init inflates the
 * layout, builds the header labels, passes rows, names and a width array to the adapter, and
 * attaches the adapter to the list. Touches on both the header and the list are forwarded to the
 * header's MyHScrollView.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import java.util.List;

public class KMDatasourceView extends LinearLayout {
    Context m_context;
    ListView datasource_list;
    List<DataRow> dataList;
    String[] colNameStrings;
    /**
     * rows and colNames are used straight away by init, so they must be ready before construction;
     * colNames may be null.
     */
    public KMDatasourceView(Context context, List<DataRow> rows, String[] colNames) {
        super(context);
        m_context=context;
        dataList = rows;
        colNameStrings = colNames;
        init();
    }

    LinearLayout mHead;
    private void init()
    {
        LayoutInflater.from(m_context).inflate(R.layout.view_datasource, this);

        mHead = (LinearLayout)findViewById(R.id.datasource_header);

        DataSourceAdapter adapter = new DataSourceAdapter(m_context,mHead,null,null,null,null);

        mHead.setFocusable(true);
        mHead.setClickable(true);
        mHead.setBackgroundColor(ContextCompat.getColor(m_context,R.color.colorHeader));
        mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
        // Stays empty when there are no column names and is passed to the adapter in that form.
        int[] colWidths = {};
        if(colNameStrings != null)
        {

            // Column 0 goes into its own fixed label, so the scrolling body below starts at index
            // 1; a non-null colNames needs at least one element.
            KMView.setText(mHead, R.id.txtBuffer,colNameStrings[0]);

            int cols = colNameStrings.length;
            LinearLayout header_right 	= (LinearLayout)mHead.findViewById(R.id.mhsbody);
            // Clears whatever the inflated layout already held, so only the labels built here
            // remain.
            header_right.removeAllViews();
            colWidths = new int[cols];
            // The first column gets a fixed 140, while the loop below sizes each body label to its
            // own text.
            colWidths[0] = 140;
            for (int i=1;i<cols;i++) {
                TextView tv = new TextView(header_right.getContext());
                final String cname = colNameStrings[i];
                TextPaint paint = tv.getPaint();
                Rect bounds = new Rect();
                // The width is the tight pixel bounds of the name at the view's default text size;
                // for example, a name measuring 52 px gets a label 52 px wide.
                paint.getTextBounds(cname,0,cname.length(),bounds);
                int colWidth = bounds.width();
                tv.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(ll);
                tv.setText(cname);
                header_right.addView(tv);// 加入head布局
            }

            KMView.setText(mHead,R.id.txtSelect, "选择");
        }


        adapter.setData(dataList, colNameStrings, colWidths);

        datasource_list = (ListView) findViewById(R.id.datasource_list);
        datasource_list.setAdapter(adapter);
        datasource_list.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

        Drawable selector = ContextCompat.getDrawable(m_context, R.drawable.bkg_round_orange);
        datasource_list.setSelector(selector);
    }
    class ListViewAndHeadViewTouchLinstener implements OnTouchListener {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            ((MyHScrollView) mHead.findViewById(R.id.mhscroll))
                    .onTouchEvent(arg1);
            // Returning false lets the header or list still handle the same event after the scroll
            // view has seen it.
            return false;
        }
    }
}
