/*
 * Shows the same list object the activity owns, so changes on either side appear once
 * notifyDataSetChanged runs. Each row shows the index, the code and both texts. Tapping the check
 * image flips selected and tells the activity's handler to recount. A long press opens an edit
 * dialog whose confirm saves the row.
 */
package com.brabevia.hunan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.OnDialogReturn;

import java.util.List;

public class HunanPrintData_Adapter extends RecyclerView.Adapter<HunanModelDataHolder> {

    private Context m_context;
    private List<HunanModelData> m_list;
    private Handler m_handler;
    /**
     * Message code that the activity's handler checks for; both sides must use this value.
     */
    public static final int ACTION_CHANGESELECT = 3001;

    public HunanPrintData_Adapter(Context context, List<HunanModelData> list, Handler handler) {
        this.m_context = context;
        this.m_list = list;
        m_handler = handler;
    }

    @Override
    public HunanModelDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hunan_data_item, parent, false);
        HunanModelDataHolder holder = new HunanModelDataHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(HunanModelDataHolder holder, int position) {
        final HunanModelData bean = m_list.get(position);

        holder.mIdView.setText(""+bean.getIndex());
        holder.mData.setText(bean.m_code+"\n"+bean.m_text1+"|"+bean.m_text2);
        // Returning false leaves the long click unconsumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                doEdit(bean);
                return false;
            }
        });
        if(bean.selected) {
            holder.mCheck.setImageResource(R.drawable.n_select1);
        } else {
            holder.mCheck.setImageResource(R.drawable.n_select0);
        }
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag on the shared object itself, so the activity's print and delete
                // see it. If the handler is null, no count update is sent.
                bean.selected = !bean.selected;
                notifyDataSetChanged();
                if(m_handler != null)
                    m_handler.sendEmptyMessage(ACTION_CHANGESELECT);
            }
        });
    }

    public class ViewHolder {
        TextView tv_index,tv_data;
        ImageView imageSelect;
    }

    @Override
    public int getItemCount() {
        return m_list.size();
    }

    private void doEdit(HunanModelData bean)
    {
        // The context is cast, so it must be an Activity; HunanPrint passes itself. On confirm the
        // edited bean is saved with REPLACE and the list is redrawn.
        new HunanDlgDataEdit((Activity)m_context, bean, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String strMsg) {
                bean.saveDB();
                notifyDataSetChanged();
                return true;
            }
        }).show();
    }

}
