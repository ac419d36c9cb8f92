/*
 * Shows ScanItem rows with their position, epc, data and a selection icon, and forwards each
 * action to the handler as a message that carries the epc. The light icon sends 120, a long press
 * sends 996 and a tap sends 997; the last two also put the row position in arg1. The icon only
 * reflects selected, and nothing in this adapter changes it.
 */
package com.brabevia.kmeditor.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

import java.util.List;

public class DataScanAdapter extends RecyclerView.Adapter<ScanItemHolder>
{
    private List<ScanItem> items;
    private Handler handler;

    public DataScanAdapter(Context context, List<ScanItem> items, Handler handler) {
        this.items = items;
        this.handler = handler;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ScanItemHolder holder, int position)
    {
        ScanItem item = items.get(position);

        String epc      =  item.epc;
        // The index counts from 0, so the first row shows 0.
        String index    =  position + "";
        String data     =  item.data;

        holder.indexView.setText(index);
        holder.epcView.setText(epc);
        holder.dataView.setText(data);

        // 选择
        holder.statusIcon.setImageResource(item.selected ? R.drawable.n_select_on
                : R.drawable.n_select_off);

        // 点亮
        holder.lightIcon.setOnClickListener(view -> {
            // The handler must be non-null, because all three listeners use it without checking.
            Message message = handler.obtainMessage(120);
            message.obj = item.epc;
            handler.sendMessage(message);
        });

        holder.itemView.setOnLongClickListener(view -> {
            Message message = handler.obtainMessage(996);
            // arg1 is the position from the last bind, so the list must be notified whenever items
            // shift, or a stale index is sent.
            message.arg1 = position;
            message.obj = item.epc;
            handler.sendMessage(message);

            // Returning true consumes the long press, so the tap listener does not fire on
            // release and 997 does not follow 996.
            return true;
        });

        holder.itemView.setOnClickListener(view -> {
            Message message = handler.obtainMessage(997);
            message.arg1 = position;
            message.obj = item.epc;
            handler.sendMessage(message);
        });
    }

    @Override
    public ScanItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rfid_datascan_item, parent, false);
        ScanItemHolder holder = new ScanItemHolder(view);
        return holder;
    }
}
