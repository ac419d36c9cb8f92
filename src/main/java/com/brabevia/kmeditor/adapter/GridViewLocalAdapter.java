/*
 * Shows a grid of BeanModel labels, each cell with a thumbnail, name and size, date, a short
 * description, and handlers for tap and long press. The list is kept by reference and read by
 * position on every bind, so changes the caller makes show once the adapter is refreshed. Each
 * item's his flag picks the route. History items decode localPath directly as an image and open
 * the print review screen with labelRotation as "printid". Other items load their bitmap through
 * LabelXml from localPath, stamp the label time in the database and open the editor. A long press
 * on a non-history item hands its modelid to the UpActivityData callback.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.setting.UpActivityData;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;

import java.util.List;

public class GridViewLocalAdapter extends BaseAdapter {

    private Context context;
    private List<BeanModel> list;
    /**
     * Receives long-press requests; getDialog is called with the model id followed by four empty
     * strings.
     */
    private UpActivityData upData;

    public GridViewLocalAdapter(List<BeanModel> list, Context context, UpActivityData upData) {
        super();
        this.context = context;
        this.list = list;
        this.upData = upData;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates gridview_item only when no recycled cell is given and caches its children in a
     * ViewHolder tag. Every call then rebinds the image, both texts and both listeners, so a
     * reused cell never keeps the previous item's data or handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_gridview);
            holder.tv_gridview_name = (TextView) convertView.findViewById(R.id.tv_gridview_name);
            holder.tv_gridview_date = (TextView) convertView.findViewById(R.id.tv_gridview_date);
            holder.tv_gridview_description = (TextView) convertView.findViewById(R.id.tv_gridview_description);
            holder.ll_gridview_item = (LinearLayout) convertView.findViewById(R.id.ll_gridview_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (list.get(position).his) {

            // History items point localPath at an image file. BitmapFactory.decodeFile returns
            // null when decoding fails, and a null bitmap leaves the ImageView empty.
            String xpath = list.get(position).localPath;
            Bitmap labelimg = BitmapFactory.decodeFile(xpath);
            holder.imageView.setImageBitmap(labelimg);

        } else {

            String lid = list.get(position).modelid;
            // For non-history items the same localPath field is handed to
            // LabelXml.loadPngFromPath, which supplies the thumbnail.
            String localxmlPath = list.get(position).localPath;
            Bitmap labelimg = LabelXml.loadPngFromPath(localxmlPath);
            holder.imageView.setImageBitmap(labelimg);
        }

        BeanModel bean = list.get(position);
        holder.tv_gridview_name.setText(bean.labelName + "/" + bean.labelSize);
        holder.tv_gridview_date.setText(bean.labelDate);

        // Joins size and rotation, then appends the fixed marker only when description is
        // non-empty. For example, size "40x30", rotation 90 and an empty description give
        // "40x30/90/".
        String desc = bean.labelSize + "/" + bean.labelRotation + "/"
                + (TextUtils.isEmpty(bean.description) ? "" : "心仪");
        holder.tv_gridview_description.setText(desc);

        // The listener captures bean for this position, so a tap acts on the item bound last, even
        // after the cell is recycled.
        holder.ll_gridview_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.his) {

                    Intent intent = new Intent();
                    intent.putExtra("from", "GridViewLocalAdapter");
                    intent.putExtra("printid", bean.labelRotation);
                    intent.setClass(context, KMEditorPrintReviewActivity.class);
                    context.startActivity(intent);

                } else {

                    String modelid = bean.modelid;
                    // The label's time is written to the database, keyed by modelid, before the
                    // editor is started.
                    KMModelLabelDBHelper.DBUpdateLabelTime(modelid);

                    // The editor gets action "edit", the id as "lid", the name as "lname" and the
                    // file path as "xpath".
                    Intent intent = new Intent();
                    intent.putExtra("from", "GridViewLocalAdapter");
                    intent.putExtra("action", "edit");
                    intent.putExtra("lid", modelid);
                    intent.putExtra("lname", bean.labelName);
                    intent.putExtra("xpath", bean.localPath);
                    intent.setClass(context, LabelEditActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        holder.ll_gridview_item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on a history item does nothing, but still returns true, which
                // consumes the event so no click follows it.
                if (bean.his) {

                } else {
                    String modelid = bean.modelid;
                    upData.getDialog(modelid, "", "", "", "");
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * Holds the views found once per inflated cell, so later binds skip findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView tv_gridview_name;
        TextView tv_gridview_date;
        TextView tv_gridview_description;
        LinearLayout ll_gridview_item;
    }
}
