/*
 * Shows print records as grid rows with a preview, print time, position, spec, device and content,
 * plus a check mark for selection. A tap on the preview opens the print review screen for that
 * record, but a drag across it does not. The moved flag, shared by every row, tells a tap from a
 * drag. Tapping the check mark flips the record's selection, redraws the list and notifies the
 * Handler with MSG_SELECTCHANGE.
 */
package com.brabevia.kmeditor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanPrintRecord;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;
import com.brabevia.kmlib.kmapi.KMConfig;

import app.util.Logger;
import app.util.StringUtils;

import java.util.List;

public class PrintHistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Records are changed in place: the check mark listener flips their selected flag.
	 */
	private List<BeanPrintRecord> items;
	private Handler handler;
	public PrintHistoryAdapter(Context context, List<BeanPrintRecord> items, Handler _handler) {
		this.context = context;
		this.items = items;
		this.handler = _handler;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PrintHistoryViewHolder holder;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_history_item, null);

			holder = new PrintHistoryViewHolder();
			holder.imageView = convertView.findViewById(R.id.iv_img);
			holder.deviceText = convertView.findViewById(R.id.tv_device);
			holder.specText = convertView.findViewById(R.id.tv_spec);
			holder.keyIdText = convertView.findViewById(R.id.tv_keyid);
			holder.checkImage = convertView.findViewById(R.id.iv_check);
			LinearLayout localLayout = convertView.findViewById(R.id.ll_local);
			TextView idText = convertView.findViewById(R.id.tv_id);

			holder.printTimeText = convertView.findViewById(R.id.tv_printtime);
			holder.printPosText = convertView.findViewById(R.id.tv_printpos);
			holder.printDevText = convertView.findViewById(R.id.tv_printdev);
			holder.contentText = convertView.findViewById(R.id.tv_content);

			convertView.setTag(holder);
		}else{
			holder = (PrintHistoryViewHolder) convertView.getTag();
		}

		BeanPrintRecord record = items.get(position);

		holder.imageView.setImageBitmap(record.getimg());
		// printtime is a string of epoch milliseconds. A non-numeric value makes Long.parseLong
		// throw NumberFormatException.
		holder.printTimeText.setText(StringUtils.formatDateTimeMillis(Long.parseLong(record.printtime)));

		// printpos must be non-null. A position containing "0000" clears the text view
		// rather than showing it.
		if (!record.printpos.contains("0000"))
			holder.printPosText.setText(record.printpos);
		else
			holder.printPosText.setText("");
		holder.specText.setText(record.labelspec);

		holder.printDevText.setText(record.devname);
		holder.keyIdText.setText(record.keyid);
		holder.deviceText.setText(record.imsi);
		holder.contentText.setText(record.content);

		holder.imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// DOWN only logs. It does not reset moved, which is cleared on UP.
					case MotionEvent.ACTION_DOWN:   // 手指压下屏幕
						Logger.logPlain("SS=DOWN");
						break;

					case MotionEvent.ACTION_MOVE:   // 手指在屏幕上移动
						moved = true;
						Logger.logPlain("SS=MOVE");
						break;

					case MotionEvent.ACTION_UP:     // 手指离开屏幕
						Logger.logPlain("SS=UP");
						// An UP with no MOVE since the last UP counts as a tap. The flag is reset
						// afterwards for the next gesture.
						if(!moved) {
							openPrintReview(record);
						}
						moved = false;
						break;
				}
				// Returning false leaves the event unconsumed, so the view and its parents still
				// receive the touch.
				return false;
			}
		});

		holder.checkImage.setImageResource(record.selected?R.drawable.n_select_on : R.drawable.n_select_off);
		holder.checkImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				record.selected = !record.selected;
				// The redraw updates the check image, which is set from selected on each bind.
				notifyDataSetChanged();

				if (handler != null)
					handler.sendEmptyMessage(KMConfig.MSG_SELECTCHANGE);
			}
		});

		return convertView;
	}

	/**
	 * One flag for the whole adapter, written by every row's touch listener. It holds state
	 * between the events of a single gesture.
	 */
	private boolean moved; 	// 防长按误动作

	private void openPrintReview(BeanPrintRecord record) {
		Intent intent = new Intent();
		// Passes a fixed from tag and the record's printid as extras.
		intent.putExtra("from", "GridViewLocalAdapter");
		intent.putExtra("printid", record.printid);
		intent.setClass(context, KMEditorPrintReviewActivity.class);
		context.startActivity(intent);
	}

	public class PrintHistoryViewHolder{
		ImageView imageView;
		TextView deviceText;
		TextView specText;
		TextView keyIdText;
		ImageView checkImage;

		TextView printTimeText;
		TextView printPosText;
		TextView printDevText;
		TextView contentText;
	}
}
