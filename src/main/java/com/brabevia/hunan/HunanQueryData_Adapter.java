/*
 * Shows lstData, the filtered tblHunanData rows, and turns row gestures into actions. A tap posts
 * MSG_SELECTSCAN with the row's code to the activity handler, which puts it in tv_id; a long press
 * opens HunanDlgDataShow directly. The adapter reads the caller's list object, so the caller must
 * notify it after changing that list.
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

public class HunanQueryData_Adapter extends RecyclerView.Adapter<HunanModelDataHolder> {

    private Context m_context;
    private List<HunanModelData> m_list;
    private Handler m_handler;

	public HunanQueryData_Adapter(Context c, List<HunanModelData> list, Handler handler) {
        this.m_context = c;
        this.m_list = list;
        this.m_handler = handler;
    }

    @Override
    public HunanModelDataHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hunan_data_item, viewGroup, false);
        return new HunanModelDataHolder(view);
    }

    @Override
    public void onBindViewHolder(final HunanModelDataHolder holder, int i) {
        // bean is fixed at bind time for the long press; the tap handler instead reads the
        // position at click time.
        final HunanModelData bean = m_list.get(i);
        holder.mIdView.setText("" + bean.m_index);
        // Two lines: the code, then text1|text2; for example code A1 with texts x and y shows A1,
        // then x|y.
        String str = bean.m_code + "\n";
        str += bean.m_text1 + "|" + bean.m_text2;
        holder.mData.setText(str);
        // Rows in this list cannot be selected, so the check mark is always hidden.
        holder.mCheck.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is no longer tied to an adapter position, so the tap
                // is ignored.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Message msg = m_handler.obtainMessage(HunanSup.MSG_SELECTSCAN);
                msg.arg1 = pos;
                msg.obj = m_list.get(msg.arg1).m_code;
                m_handler.sendMessage(msg);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doShow(bean);
                // Returning true consumes the long press, so the tap listener does not fire on
                // release.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return m_list.size();
    }

    public class ViewHolder {
        ImageView imageSelect;
        TextView tv_index;
        TextView tv_data;
    }

    private void doShow(HunanModelData bean) {
        // m_context must be an Activity; any other Context makes this cast throw.
        new HunanDlgDataShow((Activity) m_context, bean, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String ssid) {
                HunanModelData tmp = HunanModelData.findFromDB(ssid);

                return true;
            }
        }).show();
    }
}
