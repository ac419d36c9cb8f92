/*
 * Lists LogEntry rows for both detail dialogs, showing the position, the epc and a data text built
 * from whichever of time, location and rssi are set. The context and handler arguments are not
 * stored; only the caller's list is kept, so after a notify the rows follow its current contents.
 */
package com.brabevia.kmeditor.rfid;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

import java.util.List;

public class ScanHistoryAdapter extends RecyclerView.Adapter<ScanHistoryAdapter.ScanHistoryHolder>
{
    private List<LogEntry> logs;

    public ScanHistoryAdapter(Context context, List<LogEntry> epcs, Handler handler) {
        this.logs = epcs;
    }

    @Override
    public int getItemCount()
    {
        return logs.size();
    }

    @Override
    public void onBindViewHolder(ScanHistoryHolder holder, int position)
    {
        LogEntry entry = logs.get(position);

        String epc      =  entry.epc;
        // Numbered from 0.
        String index    =  String.valueOf(position);
        String data     = "";

        // Each part that is set is its label plus its value, joined with no separator. With time
        // and rssi set and location null, the text is the time part followed directly by the rssi
        // part; with none set it is empty.
        if (entry.time != null)
            data += "时间:" + entry.time;

        if (entry.location != null)
            data += "位置:" + entry.location;

        if (entry.rssi != null)
            data += "强度:" + entry.rssi;

        // 序号
        holder.indexView.setText(index);
        holder.epcView.setText(epc);
        holder.dataView.setText(data);

        // Returns false, so the long press is not consumed.
        holder.itemView.setOnLongClickListener(view -> {
            return false;
        });

    }

    @Override
    public ScanHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rfid_scanhis_item, parent, false);
        ScanHistoryHolder holder = new ScanHistoryHolder(view);
        return holder;
    }

    /**
     * The rfid_scanhis_item layout must provide tv_index, tv_data and tv_epc.
     */
    static class ScanHistoryHolder extends RecyclerView.ViewHolder {
        final TextView indexView;
        final TextView dataView;
        final TextView epcView;

        public ScanHistoryHolder(View view) {
            super(view);

            indexView = view.findViewById(R.id.tv_index);
            dataView = (TextView) view.findViewById(R.id.tv_data);
            epcView = (TextView) view.findViewById(R.id.tv_epc);
        }
    }
}
