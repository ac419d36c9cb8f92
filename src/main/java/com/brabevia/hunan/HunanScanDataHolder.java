/*
 * Caches the index, EPC, data text and status icon views of one hunan_scan_item row, looked up
 * once when the holder is made so that binding only sets values.
 */
package com.brabevia.hunan;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

class HunanScanDataHolder extends RecyclerView.ViewHolder {
	final TextView mIdView;
	final ImageView mStatus;
	final TextView mEpc;
	final TextView mData;
	
	
	public HunanScanDataHolder(View itemView) {
		super(itemView);
		mIdView = (TextView) itemView.findViewById(R.id.tv_index);
		mEpc = (TextView) itemView.findViewById(R.id.tv_epc);
		mData = (TextView) itemView.findViewById(R.id.tv_data);

		mStatus = (ImageView) itemView.findViewById(R.id.iv_status);
	}	
	
}
