/*
 * Shows a list of scan-history entries in a RecyclerView and reports taps back through a Handler
 * instead of acting on them itself. Each row shows its zero-based position and the entry's
 * m_text1. A click posts MSG_SELECTSCAN and a long press posts MSG_SHOWSCANINFO, both with the row
 * position in arg1 and the entry's m_code in obj. The list is held by reference, so whoever
 * changes it must notify the adapter, and the handler decides what each message does.
 */
package com.brabevia.hunan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.OnDialogReturn;

import java.util.List;

public class HunanScanHisData_Adapter extends RecyclerView.Adapter<HunanScanHisData_Adapter.HunanScanHisDataHolder> {

    private Context m_context;
    /**
     * Kept by reference from the constructor; getItemCount and both listeners read it live, so
     * edits by the owner must be followed by a notify call or a listener may index a row that has
     * moved.
     */
    private List<HunanScanHisData> m_list;
    private Handler m_handler;

    public HunanScanHisData_Adapter(Context context, List<HunanScanHisData> list, Handler handler) {
        this.m_context = context;
        this.m_list = list;
        this.m_handler = handler;
    }

    @Override
    public HunanScanHisData_Adapter.HunanScanHisDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hunan_scan_item, parent, false);
        return new HunanScanHisData_Adapter.HunanScanHisDataHolder(view);
    }

    @Override
    public void onBindViewHolder(final HunanScanHisDataHolder holder, final int position) {
        // The position argument is used only for this bind; the listeners below call
        // getAdapterPosition at event time, because a captured position goes stale after inserts
        // or removals that do not rebind this row.
        final HunanScanHisData item = m_list.get(position);
        // Example: the third row shows "2".
        holder.mIdView.setText(position + "");
        holder.mData.setText(item.m_text1);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // NO_POSITION means the row is being removed or is not laid out yet, so the press
                // is dropped rather than posting an index that no longer matches m_list.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;
                Message msg = m_handler.obtainMessage(HunanSup.MSG_SHOWSCANINFO);
                msg.arg1 = pos;
                msg.obj = m_list.get(msg.arg1).m_code;
                m_handler.sendMessage(msg);
                // Returning true consumes the long press, so lifting the finger does not run the
                // click listener and send MSG_SELECTSCAN after this message.
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Message msg = m_handler.obtainMessage(HunanSup.MSG_SELECTSCAN);
                msg.arg1 = pos;
                msg.obj = m_list.get(msg.arg1).m_code;
                m_handler.sendMessage(msg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return m_list.size();
    }

    private void doShow(HunanScanData data) {
        new HunanDlgScanShow((Activity) m_context, data, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String positiveString) {
                HunanModelData item = HunanModelData.findFromDB(positiveString);
                HunanDlgDataShow dlg = new HunanDlgDataShow((Activity) m_context, item, new OnDialogReturn() {
                    @Override
                    public boolean onPositiveReturn(String positiveString) {

                        return false;
                    }
                });
                return true;
            }
        }).show();
    }


    /**
     * Looks up the row's views from hunan_scan_item once per holder, so each rebind only sets text
     * instead of searching the layout again.
     */
    class HunanScanHisDataHolder extends RecyclerView.ViewHolder {
        final TextView mIdView;
        final TextView mData;
        final ImageView mStatus;

        public HunanScanHisDataHolder(View view) {
            super(view);
            mIdView = (TextView) view.findViewById(R.id.tv_index);
            mData = (TextView) view.findViewById(R.id.tv_data);
            mStatus = (ImageView) view.findViewById(R.id.iv_status);
        }
    }



    public class ViewHolder {
        ImageView iv_status;
        TextView tv_data;
        TextView tv_epc;
        TextView tv_index;
    }

}
