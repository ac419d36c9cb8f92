/*
 * Serves a growing list of printer name strings to a wheel view by index. Entries are added
 * through addItem, and the reported maximum length is a fixed 10.
 */
package com.brabevia.kmlib.dialog;

import com.brabevia.kmlib.kmwidget.wheelview.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class DialogPrinterAdapter implements WheelAdapter {
    List<String> printerList;
    public DialogPrinterAdapter(){
        printerList = new ArrayList<String>();
    }


    @Override
    public int getItemsCount() {
        return printerList.size();
    }

    @Override
    public String getItem(int index) {
        // An index at or past the end yields a placeholder built from the index instead of an
        // exception; for example, index 3 on a two-item list gives XXXX3.
        if (printerList == null || index >= printerList.size()){
            return "XXXX" + index;
        }
        return printerList.get(index);
    }

    @Override
    public int getMaximumLength() {
        return 10;
    }
    public void addItem(String item){
        printerList.add(item);
    }

}
