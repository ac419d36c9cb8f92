/*
 * Binds each PrinterItem into a listitem_printer row with icon, name and address.
 */
package com.brabevia.kmeditor.data;

import com.brabevia.kmeditor.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import app.print.progress.PrinterItem;

public class PrinterListAdapter extends BaseQuickAdapter<PrinterItem, BaseViewHolder>{
    public PrinterListAdapter(){
        super(R.layout.listitem_printer);
    }
    @Override
    protected void convert(BaseViewHolder helper, PrinterItem item) {
        // Rows whose item has no name are shown blank.
        if(item.name == null) {
            // Resource id 0 clears any image left from a reused row.
            helper.setImageResource(R.id.iv_icon, 0);
            helper.setText(R.id.tv_name, "");
            helper.setText(R.id.tv_address, "");
            return;
        }
        // item.icon is a drawable resource id.
        helper.setImageResource(R.id.iv_icon, item.icon);
        helper.setText(R.id.tv_name, item.name);
        helper.setText(R.id.tv_address, item.address);
    }
}
