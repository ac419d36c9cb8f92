package com.brabevia.kmeditor.data;

import com.brabevia.kmeditor.R;

import e.b.a.c.a.a;
import e.b.a.c.a.b;
import lib.printer.sdk.data.PrinterItem;

public class PrinterListAdapter extends a<PrinterItem, b>{
    public PrinterListAdapter(){
        super(R.layout.listitem_printer);
    }
    @Override
    protected void E(b helper, PrinterItem item) {
        // Rows whose item has no name are left unbound and keep whatever the recycled view showed.
        if(item.name == null) return;
        helper.Q(R.id.iv_icon, item.icon);
        com.brabevia.kmeditor.R(R.id.tv_name, item.name);
        com.brabevia.kmeditor.R(R.id.tv_address, item.address);
    }
}
