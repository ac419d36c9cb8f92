/*
 * Shows a list of BeanModel entries as grid cells, each with an image, name, size, price and a
 * purchase badge, and wires up each cell's taps. getView reuses a cached view holder, fills it
 * from the model at the position, and installs listeners that capture that model. Tapping a cell
 * opens a details screen or a shopping screen, depending on the model's mark. Tapping the badge
 * flips the model's purchased count between 0 and 1 and reports the change to the supplied
 * Handler. The mode passed to the constructor decides whether the extra action buttons are shown.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.shopping.CommodityShoppingActivity;
import com.brabevia.kmlib.kmwidget.ImageNumView;

import app.util.StringUtils;

import java.util.List;

public class CloudModelAdapter extends BaseAdapter {

	/**
	 * The list is held by reference, so the caller's changes show after notifyDataSetChanged; the
	 * badge toggle also writes purchased back into these models.
	 */
	private List<BeanModel> models;
	private Context context;
	/**
	 * Only the value 9 changes behaviour here: it makes the four action buttons visible.
	 */
	private int mode;

	public CloudModelAdapter(List<BeanModel> list, Context context, int mode, Handler handler) {
		this.context = context;
		this.models = list;
		this.mode = mode;
		this.handler = handler;
	}

	/**
	 * May be null; the badge toggle then updates the model and the badge without sending any
	 * message.
	 */
	private Handler handler;

	public int getCount() {
		return models.size();
	}

	public Object getItem(int arg0) {
		return models.get(arg0);
	}

	public long getItemId(int arg0) {
		// The position itself is the row id, so ids change when entries are inserted or removed.
		return arg0;
	}

	@SuppressLint("InflateParams")
	public View getView(int i, View mView, ViewGroup arg2) {
		CloudModelViewHolder cloudModelViewHolder;
		if (mView == null) { // 提升ListView运行效率
			mView = LayoutInflater.from(context).inflate(R.layout.gridview_cloud_item, null);
			cloudModelViewHolder = new CloudModelViewHolder();

			cloudModelViewHolder.itemLayout = (LinearLayout) mView.findViewById(R.id.ll_gridview_item);
			cloudModelViewHolder.image = (ImageView) mView.findViewById(R.id.iv_img);
			cloudModelViewHolder.nameText = (TextView) mView.findViewById(R.id.tv_name);
			cloudModelViewHolder.sizeText = (TextView) mView.findViewById(R.id.tv_size);
			cloudModelViewHolder.moneyText = (TextView) mView.findViewById(R.id.tv_money);
			cloudModelViewHolder.busView = (ImageNumView) mView.findViewById(R.id.iv_bus);

			cloudModelViewHolder.detailButton = (ImageView) mView.findViewById(R.id.iv_detail);
			cloudModelViewHolder.removeButton = (ImageView) mView.findViewById(R.id.iv_remove);
			cloudModelViewHolder.moveButton = (ImageView) mView.findViewById(R.id.iv_move);
			cloudModelViewHolder.copyButton = (ImageView) mView.findViewById(R.id.iv_copy);

			// The holder is kept as the view's tag, so a recycled view skips the findViewById
			// lookups in the else branch.
			mView.setTag(cloudModelViewHolder);
		} else {
			cloudModelViewHolder = (CloudModelViewHolder) mView.getTag();
		}

		BeanModel model = models.get(i);
		// A bitmap already held by the model takes priority over the URL. Clearing Glide first
		// stops an earlier load on a recycled view from overwriting this bitmap when it finishes.
		if(model.getLabelimg()!= null){
			Glide.with(context).clear(cloudModelViewHolder.image);
			cloudModelViewHolder.image.setImageBitmap(model.getLabelimg());
		}else{
			// DiskCacheStrategy.RESOURCE keeps the decoded image on disk, so rebinding a cell does
			// not fetch the URL again.
			RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			Glide.with(context).load(model.getLabelimgUrl()).apply(options).into(cloudModelViewHolder.image);
		}

		cloudModelViewHolder.busView.setImageResource(R.drawable.n_mall);

		cloudModelViewHolder.busView.setNum(model.getPurchased());
		cloudModelViewHolder.nameText.setText(StringUtils.truncate(model.getLabelName(), 4));
		cloudModelViewHolder.sizeText.setText(model.getLabelsize());
		cloudModelViewHolder.moneyText.setText(model.getPrice());
		if (mode == 9) {
			cloudModelViewHolder.detailButton.setVisibility(View.VISIBLE);
			cloudModelViewHolder.copyButton.setVisibility(View.VISIBLE);
			cloudModelViewHolder.removeButton.setVisibility(View.VISIBLE);
			cloudModelViewHolder.moveButton.setVisibility(View.VISIBLE);
		}

		// Listeners are replaced on every bind, so a recycled view acts on the model of its
		// current position. Mark "1" opens details with id and zone, mark "2" opens shopping, and
		// any other mark does nothing.
		cloudModelViewHolder.itemLayout.setOnClickListener(v -> {
            Intent intent;
            if (model.getMark().equals("1")) {
                intent = new Intent(context, KMModelDetailsShowActivity.class);
                intent.putExtra("id", model.getModelId());
                intent.putExtra("zone", model.getZone());
            } else if (model.getMark().equals("2")) {
                // PaperOrPrinters is "0" only when labelsize is exactly "0"; a size such as
                // "50x30" sends "1".
                if (model.getLabelsize().equals("0")) {
                    intent = new Intent(context, CommodityShoppingActivity.class);
                    intent.putExtra("id", model.getModelId());
                    intent.putExtra("PaperOrPrinters", "0");
                } else {
                    intent = new Intent(context, CommodityShoppingActivity.class);
                    intent.putExtra("id", model.getModelId());
                    intent.putExtra("PaperOrPrinters", "1");
                }

            } else {
                return;
            }
            context.startActivity(intent);
        });

		// Always opens the details screen, whatever the model's mark.
		cloudModelViewHolder.detailButton.setOnClickListener(view -> {
            Intent intent;
            intent = new Intent(context, KMModelDetailsShowActivity.class);
            intent.putExtra("zone", model.getZone());
            intent.putExtra("id", model.getModelId());
            context.startActivity(intent);
        });

		cloudModelViewHolder.moveButton.setOnClickListener(view -> {
            // The cast requires that the adapter was built with an Activity as its context.
            ModelTypeRenameDialog.showRenameDialog((Activity) context, model.getModelId());
        });

		cloudModelViewHolder.busView.setOnClickListener(v -> {
            Message message;
            // Any positive count becomes 0 and sends what 12; zero or less becomes 1 and sends
            // what 11. Both messages carry the model id as obj. Example: purchased 3 becomes 0 and
            // sends message 12.
            if (model.getPurchased() > 0) {
                model.setPurchased(0);
                if (handler != null) {
                    message = new Message();
                    message.what = 12;
                    message.obj =  model.getModelId();
                    handler.sendMessage(message);
                }
            } else {
                model.setPurchased(1);
                if (handler != null) {
                    message = new Message();
                    message.what = 11;
                    message.obj =  model.getModelId();
                    handler.sendMessage(message);
                }
            }
            ((ImageNumView)v).setNum(model.getPurchased());
        });
		
		return mView;
	}

	/**
	 * Caches the child views of one inflated cell. removeButton and copyButton are only ever made
	 * visible through mode.
	 */
	static class CloudModelViewHolder {
		LinearLayout itemLayout;
		ImageView image;
		TextView nameText;
		TextView sizeText;
		TextView moneyText;
		ImageNumView busView;
		ImageView detailButton;
		ImageView removeButton;
		ImageView moveButton;
		ImageView copyButton;
	}
}
