/*
 * Adapts a list of ModelFileInfo to rows showing a thumbnail, name, size, local and cloud times, a
 * selection image and a sync status. getView inflates a row only when no recycled view is given
 * and caches its child views in a ViewHolder stored as the view's tag. It rebinds those views on
 * every call. Tapping the selection image flips the item's selected field and redraws through
 * notifyDataSetChanged, so selection lives in the data items, not in the views.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.util.List;

public class ListView_data_Adapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference; after items are added or removed, notifyDataSetChanged must be called for
     * the count and rows to match.
     */
    private List<ModelFileInfo> list;

    public ListView_data_Adapter(Context context, List<ModelFileInfo> list) {
        super();
        this.context = context;
        this.list = list;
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
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_local_item, null);

            holder.imageLabel = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.textFileName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.textSize = (TextView) convertView.findViewById(R.id.tv_size);
            holder.imageSelect = (ImageView) convertView.findViewById(R.id.iv_check);

            holder.ll_isLocal = (LinearLayout) convertView.findViewById(R.id.ll_local);
            // Visibility is set only when a row is first inflated, so recycled rows keep the
            // setting they got at that time.
            if (KMConfig.bDEBUG) {
                holder.ll_isLocal.setVisibility(View.VISIBLE);
            } else {
                holder.ll_isLocal.setVisibility(View.GONE);
            }
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);

            holder.tvlocalTime = (TextView) convertView.findViewById(R.id.tv_localtime);
            holder.tvcloudTime = (TextView) convertView.findViewById(R.id.tv_cloudtime);
            holder.imagestatus = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.textStatus = (TextView) convertView.findViewById(R.id.tv_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ModelFileInfo lblFile = list.get(position);
        holder.imageLabel.setImageBitmap(lblFile.getLabelimg());
        holder.textFileName.setText(lblFile.getLabelName());
        holder.textSize.setText(lblFile.getLabelsize());

        holder.imageSelect.setImageResource(lblFile.selected ? R.drawable.n_select1 : R.drawable.n_select0);
        // A new listener is set on each bind so it captures the item now at this position; a
        // listener kept from before would toggle the item the recycled view showed earlier.
        holder.imageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lblFile.selected = !lblFile.selected;
                // Redraws the visible rows so the selection image reflects the new selected value.
                notifyDataSetChanged();
            }
        });

        holder.tvlocalTime.setText(lblFile.getFileTime());
        holder.tvcloudTime.setText(lblFile.getCloudTime());

        // Flags 0, 1, 2, 3 and 5 each set an icon and a label. Any other value sets nothing, so a
        // recycled row keeps the status of the item it last showed. Flags 1, 3 and 5 share one
        // icon and differ only in text.
        int flag = lblFile.getFlag();
        switch (flag) {
            case 0:
                holder.imagestatus.setImageResource(R.drawable.n_loveblack);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("只在本地");
                break;
            case 1:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("只在云端");
                break;
            case 2:
                holder.imagestatus.setImageResource(R.drawable.n_lovenormal);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("本地更新");
                break;
            case 3:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("云端更新");
                break;
            case 5:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("已同步");
                break;
        }
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding skips repeated findViewById
     * calls.
     */
    public class ViewHolder {
        ImageView imageLabel;
        TextView textFileName;
        TextView textSize;
        ImageView imageSelect;
        TextView tv_id;
        LinearLayout ll_isLocal;
        TextView tvlocalTime;
        TextView tvcloudTime;
        ImageView imagestatus;
        TextView textStatus;
    }
}
