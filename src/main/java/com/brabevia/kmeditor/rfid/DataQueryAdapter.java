/*
 * Shows DataItem rows for lookup, hides the check icon and reports row actions to the owner's
 * handler. A tap sends message 997 with the row's current position and code, and the light icon
 * sends 120 with the code. A long press opens DataDetailDialog for the item.
 */
package com.brabevia.kmeditor.rfid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

import app.print.progress.InputCallback;

import java.util.List;

public class DataQueryAdapter extends RecyclerView.Adapter<PrintItemHolder>
{
    private Context context;
    private List<DataItem> items;
    private Handler handler;

    public DataQueryAdapter(Context context, List<DataItem> items, Handler handler) {
        this.context = context;
        this.items = items;
        this.handler = handler;
    }

    @Override
    public PrintItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rfid_dataquery_item, parent, false);
        PrintItemHolder holder = new PrintItemHolder(view);
        return holder;
    }

    private void showDetailDialog(DataItem item)
    {
        // 显示详情对话框
        DataDetailDialog dlg = new DataDetailDialog((Activity) context, item, new InputCallback() {
            @Override
            public boolean onInput(String value) {
                DataItem.findByCode(value);

                // Returning true lets the detail dialog close after its goback tap.
                return true;
            }
        });
        dlg.show();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PrintItemHolder holder, int position)
    {
        DataItem item = items.get(position);

        String index    =  (item.id + "");
        String code     =  item.code;
        String epc      =  item.text1 + "|" + item.text2;

        holder.indexView.setText(index);
        holder.codeView.setText(code);
        holder.dataView.setText(epc);
        // 不显示Check
        holder.checkIcon.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(view -> {
            // The handler must not be null here, unlike in the light icon listener below, which
            // checks it.
            Message message = handler.obtainMessage(997);
            // The position is read at tap time because rows may have moved since binding; a row
            // that is being removed reports NO_POSITION, and the tap is dropped.
            int n = holder.getAdapterPosition();
            if (n == RecyclerView.NO_POSITION) return;
            message.arg1 = n;
            message.obj = items.get(n).code;
            handler.sendMessage(message);
        });

        holder.itemView.setOnLongClickListener(view -> {
            showDetailDialog(item);

            // Consumed, so releasing a long press does not also send 997.
            return true;
        });

        holder.lightIcon.setOnClickListener(v -> {
            if (handler != null)
            {
                Message msg = new Message();
                msg.what = 120;
                msg.obj = item.code;
                handler.sendMessage(msg);
            }
        });
    }
}
