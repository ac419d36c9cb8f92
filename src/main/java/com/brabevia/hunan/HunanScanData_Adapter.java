/*
 * Shows lstScan, one row per distinct EPC, with an icon showing whether the tag matched a stored
 * record. Gestures become handler messages for the activity: a tap posts MSG_SELECTSCAN with the
 * EPC, which fills tv_id for the light button, and a long press posts MSG_SHOWSCANINFO, which
 * looks the EPC up in mapScan and opens the scan dialog. The activity changes the shared list and
 * calls notifyDataSetChanged; this adapter only reads it.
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

public class HunanScanData_Adapter extends RecyclerView.Adapter<HunanScanDataHolder> {

    private Context m_context;
    private List<HunanScanData> m_list;
    private Handler m_handler;

    public class ViewHolder {
        TextView tv_index;
        TextView tv_data;
        TextView tv_epc;
        ImageView iv_status;
    }

    public HunanScanData_Adapter(Context c, List<HunanScanData> list, Handler handler) {
        this.m_context = c;
        this.m_list = list;
        this.m_handler = handler;
    }

    @Override
    public HunanScanDataHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hunan_scan_item, viewGroup, false);
        return new HunanScanDataHolder(view);
    }

    @Override
    public void onBindViewHolder(final HunanScanDataHolder holder, int i) {
        final HunanScanData bean = m_list.get(i);
        // The bind position, so rows are numbered from 0 in arrival order; the first tag scanned
        // shows 0.
        holder.mIdView.setText("" + i);
        holder.mEpc.setText(bean.epc);
        // text1 of the matching stored record, set only for registered tags.
        holder.mData.setText(bean.data);
        // bregisted is set once, on the tag's first sighting in addEPCToList.
        holder.mStatus.setImageResource(bean.bregisted?R.drawable.n_select1:R.drawable.n_select0);

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // Returning false leaves a press on a detached row unconsumed.
                if (pos == RecyclerView.NO_POSITION) return false;
                Message msg = m_handler.obtainMessage(HunanSup.MSG_SHOWSCANINFO);
                msg.arg1 = pos;
                // The EPC is the key the activity uses in mapScan to find this row again.
                msg.obj = m_list.get(msg.arg1).epc;
                m_handler.sendMessage(msg);
                // Returning true consumes the long press, so the tap listener does not post 997
                // on release.
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The EPC goes to tv_id, where btn_light reads it.
                Message msg = m_handler.obtainMessage(HunanSup.MSG_SELECTSCAN);
                msg.arg1 = pos;
                msg.obj = m_list.get(msg.arg1).epc;
                m_handler.sendMessage(msg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return m_list.size();
    }

    private void doShow(HunanScanData bean) {
        // m_context must be an Activity; any other Context makes this cast throw.
        new HunanDlgScanShow((Activity) m_context, bean, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String ssid) {
                HunanModelData tmp = HunanModelData.findFromDB(ssid);
                HunanDlgDataShow dlg= new HunanDlgDataShow((Activity) m_context, tmp, new OnDialogReturn() {
                    @Override
                    public boolean onPositiveReturn(String ssid) {
                        return false;
                    }
                });

                return true;
            }
        }).show();
    }
}
