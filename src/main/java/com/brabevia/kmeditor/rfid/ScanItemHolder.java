/*
 * Caches the row views for DataScanAdapter's rfid_datascan_item layout, which must provide
 * tv_index, tv_epc, tv_data, iv_status and iv_light, because the adapter uses each of them.
 */
package com.brabevia.kmeditor.rfid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

class ScanItemHolder extends RecyclerView.ViewHolder {
    final TextView indexView;
    final TextView epcView;
    final TextView dataView;
    final ImageView statusIcon;
    final ImageView lightIcon;

    public ScanItemHolder(View view) {
        super(view);

        indexView = view.findViewById(R.id.tv_index);
        epcView = (TextView) view.findViewById(R.id.tv_epc);
        dataView = (TextView) view.findViewById(R.id.tv_data);
        statusIcon = (ImageView) view.findViewById(R.id.iv_status);
        lightIcon = (ImageView) view.findViewById(R.id.iv_light);
    }
}
