/*
 * View holder for one list row. It caches the index text, the data text and the check image of the
 * item layout, so binding does not have to look them up again.
 */
package com.brabevia.hunan;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

class HunanModelDataHolder extends RecyclerView.ViewHolder {

    final TextView mIdView;
    final TextView mData;
    final ImageView mCheck;

    public HunanModelDataHolder(View view) {
        super(view);
        mIdView = view.findViewById(R.id.tv_index);
        mData = view.findViewById(R.id.tv_data);
        mCheck = view.findViewById(R.id.iv_check);
    }
}
