/*
 * Shows DataItem rows for printing, each with its id, code, both texts and a check icon. Tapping
 * the icon flips the item's checked flag, redraws the list and posts MSG_SELECTION_CHANGED to the
 * handler. A long press opens an edit dialog whose validator writes the edited values into that
 * same item and saves it. The adapter keeps the caller's list, so checked flags and edits are
 * visible to whoever built it.
 */
package com.brabevia.kmeditor.rfid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.RfidDataEditDialog;

import app.print.base.progress.FormValidator;
import app.print.base.progress.FormHtmlBuilder;

import java.util.List;

public class DataPrintAdapter extends RecyclerView.Adapter<PrintItemHolder>
{
    private Context context;
    private List<DataItem> items;
    private Handler handler;

    public DataPrintAdapter(Context context, List<DataItem> items, Handler handler) {
        this.context = context;
        this.items = items;
        this.handler = handler;
    }

    /**
     * context must be an Activity, because it is cast both for the dialog and for runOnUiThread.
     */
    private void editItem(DataItem item)
    {
        List<FormHtmlBuilder.FormField> fields = item.toPrintFields();
        RfidDataEditDialog dialog = new RfidDataEditDialog((Activity)context, fields, new FormValidator() {
            @Override
            public boolean validate(List<FormHtmlBuilder.FormField> holders) {
                // Fields are matched by key, so their order does not matter, and keys other than
                // these three are ignored.
                for (int i = 0; i < holders.size(); i++)
                {
                    FormHtmlBuilder.FormField f = holders.get(i);
                    if ("TEXT1".equals(f.key))
                    {
                        item.text1 = f.value;
                    }
                    if ("TEXT2".equals(f.key))
                    {
                        item.text2 = f.value;
                    }
                    if ("CODE".equals(f.key))
                    {
                        item.code = f.value;
                    }
                }

                // Saved only after all edited fields are copied into the item; the row then shows
                // them (the page calls in on its own thread).
                item.save();
                ((Activity) context).runOnUiThread(() -> notifyDataSetChanged());

                // Nothing is rejected: every submission is saved and reported as valid.
                return true;
            }
        });

        dialog.show();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PrintItemHolder holder, int position)
    {
        DataItem item = items.get(position);

        String index    =  (item.id + "");
        String code     =  item.code;
        // Both texts are joined by a bar, and a null text prints as "null"; for example, "A" and
        // null give "A|null".
        String epc      =  item.text1 + "|" + item.text2;

        holder.indexView.setText(index);
        holder.codeView.setText(code);
        holder.dataView.setText(epc);

        // 选择
        holder.checkIcon.setImageResource(item.checked ? R.mipmap.f_select : R.mipmap.f_noslected);
        // The listener holds the item rather than the position, so the toggle lands on the item
        // this row was bound to.
        holder.checkIcon.setOnClickListener(v -> {
            // 反转
            item.checked = !item.checked;

            // Redraws every row, which refreshes this icon from the new checked value.
            notifyDataSetChanged();

            // 通知更新
            if (handler != null) {
                // MSG_SELECTION_CHANGED tells the owner a check state changed. With a null handler
                // the toggle happens silently.
                handler.sendEmptyMessage(RfidPrint.MSG_SELECTION_CHANGED);
            }
        });

        // Returning false leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener(view -> {
            editItem(item);
            return false;
        });
    }

    @Override
    public PrintItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rfid_dataprint_item, parent, false);
        PrintItemHolder holder = new PrintItemHolder(view);
        return holder;
    }
}
