/*
 * Caches the row views shared by DataPrintAdapter and DataQueryAdapter. Both layouts need
 * tv_index, tv_code, tv_data and iv_check, since both adapters use those views, and the query
 * layout also needs iv_light.
 */
package com.brabevia.kmeditor.rfid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

class PrintItemHolder extends RecyclerView.ViewHolder {
    final TextView indexView;
    final TextView codeView;
    final TextView dataView;
    final ImageView checkIcon;
    final ImageView lightIcon;

    public PrintItemHolder(View view) {
        super(view);

        indexView = (TextView) view.findViewById(R.id.tv_index);
        codeView = (TextView) view.findViewById(R.id.tv_code);
        dataView = (TextView) view.findViewById(R.id.tv_data);
        checkIcon = (ImageView) view.findViewById(R.id.iv_check);
        lightIcon = (ImageView) view.findViewById(R.id.iv_light);
    }
}
