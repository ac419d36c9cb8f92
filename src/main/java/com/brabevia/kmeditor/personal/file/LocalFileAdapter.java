/*
 * Shows label models in a grid. The adapter copies the given models into its own list, reuses each
 * inflated row through a ViewHolder tag, and fills the row with the model's thumbnail, name, size,
 * local and cloud times and a status taken from its flag. Tapping a thumbnail opens the edit
 * screen unless selectMode is on, and a long press shows the model's info. Tapping the check icon
 * toggles that model's selected field, redraws the grid and sends message 3001 to the handler.
 * setModels replaces the contents in place.
 */
package com.brabevia.kmeditor.personal.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalFileAdapter extends BaseAdapter {

    /**
     * Public and set by the owner; while true, thumbnail taps do nothing and only the check icon
     * reacts.
     */
    public boolean selectMode = false;
    private Context context;
    private List<BeanModel> models;
    private Handler handler;

    public LocalFileAdapter(Context context, List<BeanModel> models, Handler handler) {
        this.context = context;
        // Works on a copy, so later changes to the caller's list are not shown until setModels is
        // called.
        this.models = new ArrayList<>();
        this.models.addAll(models);
        this.handler = handler;
    }

    private void openEditor(BeanModel m){
        Intent it = new Intent();
        // The model's create date in the database is updated before the edit screen starts, using
        // the model id.
        ModelDatabase.updateCreateDate(m.getModelId());
        it.putExtra("from", "file");
        it.putExtra("action", "edit");
        it.putExtra("lid", m.getModelId());
        // The label name goes through StringUtils.truncate with 3 before it is passed; the id and
        // file path are passed unchanged.
        it.putExtra("lname", StringUtils.truncate(m.getLabelName(), 3));
        it.putExtra("xpath", m.getFilePath());
        it.setClass(context, LabelEditActivity.class);
        context.startActivity(it);
    }

    public void setModels(List<BeanModel> newmodels) {
        // The adapter's own list is cleared and refilled rather than replaced, and
        // notifyDataSetChanged then makes the grid rebind every visible row.
        this.models.clear();
        this.models.addAll(newmodels);
        notifyDataSetChanged();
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
        // The id is just the position, so it does not stay with a model when setModels reorders
        // the list.
        return position;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_local_item, null);
            holder = new ViewHolder();

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.sizeText = (TextView) convertView.findViewById(R.id.tv_size);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_local);
            // a4Mode is read only when a row is first inflated, so a recycled row keeps the
            // visibility it got then.
            if (AppConfig.a4Mode) {
                holder.layout.setVisibility(View.VISIBLE);
            } else {
                holder.layout.setVisibility(View.GONE);
            }
            TextView idText = (TextView) convertView.findViewById(R.id.tv_id);

            holder.localTimeText = (TextView) convertView.findViewById(R.id.tv_localtime);
            holder.cloudTimeText = (TextView) convertView.findViewById(R.id.tv_cloudtime);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);            // 本地文件列表

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listeners below capture this model and are set again on every bind, so a recycled
        // row always acts on the model now shown in it.
        BeanModel od = models.get(position);

        holder.thumbnail.setImageBitmap(od.getLabelimg());
        holder.nameText.setText(od.getLabelName());
        holder.sizeText.setText(od.getLabelsize());

        holder.thumbnail.setOnClickListener(v -> {
            if(!selectMode) {
                openEditor(od);
            }
        });

        holder.thumbnail.setOnLongClickListener(v -> {
            ModelInfoHelper.showModelInfo(od);
            return true;
        });

        // The icon is drawn from od.selected on every bind, which is why the click below only
        // flips the field and calls notifyDataSetChanged.
        holder.checkIcon.setImageResource(od.selected ? R.drawable.n_select_on : R.drawable.n_select_off);
        holder.checkIcon.setOnClickListener(v -> {
            od.selected = !od.selected;
            notifyDataSetChanged();
            if (handler != null) {
                // Handler may be null, in which case the toggle is only shown and never reported.
                handler.sendEmptyMessage(3001);
            }
        });

        holder.localTimeText.setText(od.getFileTime());
        holder.cloudTimeText.setText(od.getCloudTime());

        int state = od.getFlag();
        // The status icon is hidden on every bind, so only statusText shows the state; the images
        // set below stay unseen.
        holder.statusIcon.setVisibility(View.GONE);
        // Flags 0 to 5 set text and icon, all in the same colour; for example, flag 3 shows "云端更新"
        // and flag 5 clears the text. Any other flag leaves whatever text the recycled row last
        // had.
        switch (state) {
            case 0: // 只在本地
                holder.statusIcon.setImageResource(R.drawable.n_loveblack);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("只在本地");
                break;
            case 1: // 本地更新
                holder.statusIcon.setImageResource(R.drawable.n_lovenormal);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("本地更新");
                break;
            case 2: // 只在云端
                holder.statusIcon.setImageResource(R.drawable.n_lovered);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("只在云端");
                break;
            case 3: // 云端更新
                holder.statusIcon.setImageResource(R.drawable.n_lovered);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("云端更新");
                break;
            case 4: // 云端已删
                holder.statusIcon.setImageResource(R.drawable.n_lovered);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("云端已删");
                break;
            case 5:
                holder.statusIcon.setImageResource(R.drawable.n_lovered);
                holder.statusText.setTextColor(Color.parseColor("#FD751F"));
                holder.statusText.setText("");
                break;
        }
        return convertView;
    }

    /**
     * Caches the child views found once per inflated row, so rebinding skips findViewById.
     */
    public static class ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        ImageView checkIcon;
        LinearLayout layout;

        // 以下是本地文件列表
        TextView localTimeText;

        TextView cloudTimeText;
        TextView statusText;
        ImageView statusIcon;
    }
}
