/*
 * Binds BeanModel items into layout_labelitem cells through BaseQuickAdapter. Each cell gets a
 * thumbnail rotated by labelRotation, a numbered caption, the date, a description and a selection
 * overlay. changeMultiSelect only sets a flag that convert reads, so visible cells change only
 * after the adapter is refreshed.
 */
package com.brabevia.kmeditor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;

public class KMLabelItemAdapter extends BaseQuickAdapter<BeanModel, BaseViewHolder> {

    public KMLabelItemAdapter() {
        super(R.layout.layout_labelitem);
    }

    private boolean onMultiSelect = false;

    /**
     * Takes effect on the next convert for each cell; the caller must refresh the adapter to
     * update cells already shown.
     */
    public void changeMultiSelect(boolean f) {
        onMultiSelect = f;
    }

    @Override
    protected void convert(BaseViewHolder helper, final BeanModel item) {
        int position = helper.getAdapterPosition();

        // Items with no modelid return before anything is bound, so a recycled cell keeps what its
        // previous item set.
        if (item.modelid == null)
            return;

        int rotation = item.labelRotation;

        if (item.his) {
            String xpath = item.localPath;
            Bitmap bmp = BitmapFactory.decodeFile(xpath);
            // A rotation of 0 skips KMBitmap.bmpRotate; any other value, such as 90, passes the
            // decoded bitmap through it.
            if (rotation != 0) {
                bmp = KMBitmap.bmpRotate(bmp, rotation);
            }
            helper.setImageBitmap(R.id.iv_gridview, bmp);
        } else {
            String xpath = item.localPath;
            Bitmap bmp = LabelXml.loadPngFromPath(xpath);
            if (rotation != 0) {
                bmp = KMBitmap.bmpRotate(bmp, rotation);
            }
            helper.setImageBitmap(R.id.iv_gridview, bmp);
        }

        // The caption starts with the adapter position, e.g. "3:Name/40x30" for the fourth row.
        helper.setText(R.id.tv_gridview_name, position + ":" + item.labelName
                + "/" + item.labelSize);
        helper.setText(R.id.tv_gridview_direction, item.labelDate);
        String desc = item.labelSize + "/" + item.labelRotation + "/"
                + (TextUtils.isEmpty(item.description) ? "" : "心仪");
        helper.setText(R.id.tv_gridview_size, desc);

        // The cover and tick appear only in multi-select mode; the tick's drawable follows
        // item.selected.
        helper.setVisible(R.id.iv_cover, onMultiSelect);
        helper.setVisible(R.id.iv_selected, onMultiSelect);
        helper.setImageResource(R.id.iv_selected, item.selected ? R.drawable.n_select1 : R.drawable.n_select0);

    }

}
