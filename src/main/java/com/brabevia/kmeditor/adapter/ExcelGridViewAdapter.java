/*
 * Renders spreadsheet cells in a grid where row 0 and column 0 act as headers and the (0,0) corner
 * is hidden. Headers toggle on each tap, while other cells can only be selected. Each change is
 * reported to the optional handler as a Message carrying the row and column. The click handlers
 * change only cell.selected; colors follow that flag the next time getView binds the cell.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmprintsdk.entity.BeanExcelCell;

import java.util.List;

public class ExcelGridViewAdapter extends BaseAdapter {
    private List<BeanExcelCell> list;
    private Context context;
    /**
     * May be null. Clicks then still change the selection but report nothing.
     */
    private Handler m_handler;

    /**
     * GridView 适配器
     *  @param list
     * @param context
     * @param handler
     */
    public ExcelGridViewAdapter(List<BeanExcelCell> list, Context context, Handler handler) {
        this.context = context;
        this.list = list;
        this.m_handler = handler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        final BeanExcelCell cell = list.get(position);

        // A cell is a header when exactly one of row and col is 0. For example, (0,3) and (2,0)
        // are headers, while (0,0) and (2,3) are not.
        boolean isHeader = (cell.col != 0 && cell.row == 0) || (cell.col == 0 && cell.row != 0);

        if (view == null ) {
            view = LayoutInflater.from(context).inflate(R.layout.listview_excelitem, null);
            viewHolder = new ViewHolder();
            viewHolder.ll_griditem = (LinearLayout) view.findViewById(R.id.ll_griditem);
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            viewHolder.valueView = (TextView) view.findViewById(R.id.value);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // The checkbox is hidden at inflation and nothing in this adapter shows it again, so
            // recycled views keep it hidden.
            viewHolder.checkBox.setVisibility(View.GONE);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // INVISIBLE keeps the corner's space so the grid stays aligned. The else branch restores
        // visibility because a recycled view may have been the corner before.
        if(cell.col == 0 && cell.row == 0){
            viewHolder.ll_griditem.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.ll_griditem.setVisibility(View.VISIBLE);
        }

        if(isHeader){
            // Selected headers use light gray and selected data cells use cyan; both fall back to
            // black. Headers also hide the name label.
            view.setBackgroundColor(cell.selected ? Color.LTGRAY : Color.BLACK);
            viewHolder.nameView.setVisibility(View.INVISIBLE);
        }else{
            view.setBackgroundColor(cell.selected ? Color.CYAN : Color.BLACK);
            viewHolder.nameView.setVisibility(View.VISIBLE);
        }
        int col = cell.col;
        // The name label shows the column index as text, for example "3" for col 3.
        String uText = String.valueOf(col);

        viewHolder.nameView.setText(uText);
        viewHolder.valueView.setText(cell.value);

        if(isHeader){
            viewHolder.ll_griditem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cell.selected = !cell.selected;

                    if(null != m_handler)
                    {
                        Message message = new Message();
                        // what is 1 when the tap selected the header and 0 when it cleared it.
                        // Tapping (0,3) twice sends 1 and then 0, each with arg1 0 and arg2 3.
                        message.what = cell.selected ? 1 : 0;
                        message.arg1= cell.row;
                        message.arg2= cell.col;
                        message.obj = "行" + cell.row + "列" + cell.col + "被点击";
                        m_handler.sendMessage(message);
                    }
                }
            });
        }else{
            viewHolder.ll_griditem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected data cell ignores further taps. It sends what 1 only once and can
                    // only be cleared outside this listener.
                    if(cell.selected)
                        return;

                    cell.selected = true;
                    if(null != m_handler)
                    {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1= cell.row;
                        message.arg2= cell.col;
                        message.obj = "行" + cell.row + "列" + cell.col + "被点击";
                        m_handler.sendMessage(message);
                    }
                }
            });
        }

        return view;
    }

    static class ViewHolder {
        LinearLayout ll_griditem ;
        TextView nameView;
        TextView valueView;
        CheckBox checkBox;
    }



}
