/*
 * Lists models with thumbnail and name for a selection dialog, working on its own copy of the
 * given list and reusing each inflated row through a ViewHolder tag. Tapping a row's go icon
 * toggles that model's selected field and redraws the list. If a handler was given, it also sends
 * a message with what 0 and the model id as obj. The contents are fixed once the adapter is
 * constructed.
 */
package com.brabevia.kmeditor.personal.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;

import java.util.ArrayList;
import java.util.List;

public class SelectModelAdapter extends BaseAdapter {

    private Context context;
    private List<BeanModel> models;
    private Handler handler;

    public SelectModelAdapter(Context context, List<BeanModel> models, Handler handler) {
        this.context = context;
        // Copied, so changes to the caller's list do not reach this adapter.
        this.models = new ArrayList<>();
        this.models.addAll(models);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the model id.
        return position;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_select_model_item, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.goIcon = (ImageView) convertView.findViewById(R.id.iv_go);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BeanModel od = models.get(position);

        holder.thumbnail.setImageBitmap(od.getLabelimg());
        holder.nameText.setText(od.getLabelName());

        // Set again on every bind so a recycled row reports the model it now shows.
        holder.goIcon.setOnClickListener(v -> {
            od.selected = !od.selected;
            notifyDataSetChanged();
            if (handler != null) {
                // The receiver gets what 0 and reads the model id from obj; the selected flag
                // itself is not sent.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = od.getModelId();
                handler.sendMessage(msg);
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        ImageView goIcon;
    }
}
