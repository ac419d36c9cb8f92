/*
 * Lists BeanModel records with their id, name, size, rotation and path, a thumbnail and a share
 * toggle. Data arrives through setData, which replaces the list and refreshes the view; until then
 * the count is zero. Each row's ViewHolder remembers the bean it last bound. When the share icon
 * is tapped, the holder flips that bean's deleted field between 0 and 1, so the toggle state lives
 * in the caller's list objects rather than in the views.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.io.File;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private List<BeanModel> mData;
    private Context mContext;

    public HistoryAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list by reference; passing null makes getCount return zero.
     */
    public void setData(List<BeanModel> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a ViewHolder from the inflated view once and reuses it through the tag. setData
     * rebinds every field and the bean on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_labellist, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setData(mData.get(position));
        return convertView;
    }

    /**
     * The holder is also the share icon's click listener, so a tap reads the current mbean rather
     * than one fixed at creation.
     */
    private class ViewHolder implements View.OnClickListener {
        BeanModel mbean;
        TextView labelName, labelSize, labelRate, labelPath, modelID;

        ImageView icon;// 标签缩略图
        ImageView shareIcon;

        ViewHolder(View view) {
            labelName = (TextView) view.findViewById(R.id.textView1);
            labelSize = (TextView) view.findViewById(R.id.TextView02);
            labelRate = (TextView) view.findViewById(R.id.TextView01);
            labelPath = (TextView) view.findViewById(R.id.textView2);
            modelID = (TextView) view.findViewById(R.id.textView3);

            icon = (ImageView) view.findViewById(R.id.imageView2);
            shareIcon = (ImageView) view.findViewById(R.id.imageView1);
        }

        public void setData(BeanModel bean) {
            // This must be replaced on every bind, because onClick flips whichever bean is stored
            // here.
            mbean = bean;

            modelID.setText(bean.modelid);
            labelName.setText(bean.labelName);
            labelSize.setText(bean.labelSize);
            // labelRotation is an int, so it is turned into text first; an int passed to setText
            // would be read as a string resource id.
            labelRate.setText(String.valueOf(bean.labelRotation));
            labelPath.setText(bean.localPath);

            // The share icon follows bean.deleted on every bind, and only the value 1 shows
            // yellow.
            shareIcon.setImageResource(bean.deleted == 1 ? R.drawable.share_yellow : R.drawable.share_gray);

            // The thumbnail path is the label path + modelid + ".png". If that file is missing,
            // the icon shows the layout's placeholder.
            String imgPath = KMConfig.getLabelPath() + bean.modelid + ".png";
            if (new File(imgPath).exists()) {
                Bitmap headImage = BitmapFactory.decodeFile(imgPath);
                icon.setImageBitmap(headImage);
            } else {
                icon.setImageResource(R.drawable.p6_placeholder);
            }

            // Registers the same holder object again on each bind, so the icon always has exactly
            // this listener.
            shareIcon.setOnClickListener(this);
        }

        /**
         * Flips mbean.deleted between 0 and 1 and shows the icon for the new value, keeping the
         * icon and the bean in step.
         */
        @Override
        public void onClick(View v) {
            int cur = mbean.deleted == 0 ? 1 : 0;
            shareIcon.setImageResource(cur == 1 ? R.drawable.share_yellow : R.drawable.share_gray);
            mbean.deleted = cur;
        }

    }

}
