/*
 * Lists ModelFileInfo templates with a thumbnail, name, size, local and cloud times, a selection
 * tick and a sync status. Tapping the thumbnail stamps the label time in the database and opens
 * LabelEdit2Activity for that file. Tapping the tick flips the item's selected field, redraws the
 * list and posts KMConfig.MSG_SELECTCHANGE to the handler given at construction, so the owner can
 * react. Selection state lives in the shared ModelFileInfo objects. The status area maps each
 * item's flag to an icon and a label.
 */
package com.brabevia.kmeditor.adapter;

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

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.ui.LabelEdit2Activity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.util.List;

public class ListView_LocalFile_Adapter extends BaseAdapter {

    private Context m_context;
    private List<ModelFileInfo> m_list;
    private boolean weatherMove;

    // 用于通知选择项变化
    private Handler m_handler;

    public ListView_LocalFile_Adapter(Context context, List<ModelFileInfo> list, Handler handler) {
        super();
        this.m_context = context;
        this.m_list = list;
        this.m_handler = handler;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cells are inflated from gridview_local_item when none is recycled, and their views are
     * cached in the tag. Every call rebinds the image, texts, listeners and status.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.gridview_local_item, null);
            holder = new ViewHolder();
            holder.imageLabel = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.imageSelect = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.ll_isLocal = (LinearLayout) convertView.findViewById(R.id.ll_local);
            // The debug row's visibility is set only at inflation, so a change to KMConfig.bDEBUG
            // affects newly inflated rows alone.
            if (KMConfig.bDEBUG) {
                holder.ll_isLocal.setVisibility(View.VISIBLE);
            } else {
                holder.ll_isLocal.setVisibility(View.GONE);
            }
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);

            holder.tvlocalTime = (TextView) convertView.findViewById(R.id.tv_localtime);
            holder.tvcloudTime = (TextView) convertView.findViewById(R.id.tv_cloudtime);
            holder.textStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.imagestatus = (ImageView) convertView.findViewById(R.id.iv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Held final so both listeners act on this item object rather than looking it up by
        // position later.
        final ModelFileInfo lblFile = m_list.get(position);
        // 设置缩略图
        holder.imageLabel.setImageBitmap(lblFile.getLabelimg());

        // 设置模板名称
        holder.tv_name.setText(lblFile.getLabelName());
        holder.tv_size.setText(lblFile.getLabelsize());

        holder.imageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEdit(lblFile);
            }
        });

        holder.imageSelect.setImageResource(lblFile.selected ? R.drawable.n_select1 : R.drawable.n_select0);
        holder.imageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the field and then refreshing redraws the tick from the new value. The
                // handler message goes out only after the adapter has been notified.
                lblFile.selected = !lblFile.selected;
                notifyDataSetChanged();
                // 通知主线程更新
                if (m_handler != null) {
                    m_handler.sendEmptyMessage(KMConfig.MSG_SELECTCHANGE);
                }
            }
        });

        holder.tvlocalTime.setText(lblFile.getFileTime());
        holder.tvcloudTime.setText(lblFile.getCloudTime());

        // Six ModelFileInfo constants are handled, all with the same text colour, and FILE_SYNCED
        // shows empty text. For example, FILE_LOCAL_NEWER shows n_lovenormal while every other
        // handled flag shows n_lovered or n_loveblack. Any other flag leaves the icon and text as
        // the recycled row last had them.
        int status = lblFile.getFlag();
        switch (status) {
            case ModelFileInfo.FILE_LOCAL_ONLY:
                // 本地
                holder.imagestatus.setImageResource(R.drawable.n_loveblack);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("只在本地");
                break;
            case ModelFileInfo.FILE_CLOUD_ONLY:
                // 只在云
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("只在云端");
                break;
            case ModelFileInfo.FILE_LOCAL_NEWER:
                holder.imagestatus.setImageResource(R.drawable.n_lovenormal);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("本地更新");
                break;
            case ModelFileInfo.FILE_CLOUD_NEWER:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("云端更新");
                break;
            case ModelFileInfo.FILE_CLOUD_DELETED:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("云端已删");
                break;
            case ModelFileInfo.FILE_SYNCED:
                holder.imagestatus.setImageResource(R.drawable.n_lovered);
                holder.textStatus.setTextColor(Color.parseColor("#FD751F"));
                holder.textStatus.setText("");
                break;
        }

        return convertView;
    }

    /**
     * Stamps the label time for the model id before starting the editor. The name is passed
     * through KMString.getDisplayStr with 3, and the file path is passed as "xpath".
     */
    private void doEdit(ModelFileInfo lblFile) {
        Intent intent = new Intent();

        String modelid = lblFile.getModelId();
        KMModelLabelDBHelper.DBUpdateLabelTime(modelid);

        intent.putExtra("from", "LocalFile");
        intent.putExtra("action", "edit");
        intent.putExtra("lid", modelid);
        intent.putExtra("lname", KMString.getDisplayStr(lblFile.getLabelName(), 3));
        intent.putExtra("xpath", lblFile.getFilePath());
        intent.setClass(m_context, LabelEdit2Activity.class);
        m_context.startActivity(intent);
    }

    /**
     * Caches the row's views; tv_id is looked up but never bound in getView.
     */
    public class ViewHolder {
        ImageView imageLabel;
        TextView tv_name;
        TextView tv_size;
        ImageView imageSelect;
        LinearLayout ll_isLocal;
        TextView tv_id;

        ImageView imagestatus;
        TextView textStatus;
        TextView tvlocalTime;
        TextView tvcloudTime;
    }
}
