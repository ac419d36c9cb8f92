/*
 * Shows order rows with a state label and, for unpaid orders, a live countdown to a 30-minute
 * payment deadline. getView fills a cached OrderViewHolder from an item map, maps the state code
 * through stateText, and posts a per-row Runnable on the shared Handler. That Runnable reposts
 * itself every second and formats the time left with formatCountdown. Recycling a row cancels its
 * old Runnable first, so two countdowns never write into the same views.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OrderListAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;
	/**
	 * Created with the constructing thread's Looper. The countdown Runnables touch views, so this
	 * must be the UI thread.
	 */
	Handler handler = new Handler();

	public OrderListAdapter(List<Map<String, Object>> items, Context context) {
		this.context = context;
		this.items = items;
	}

	// 返回数据集长度
	public int getCount() {
		return items.size();
	}

	// 返回索引对应的数据项
	public Object getItem(int position) {
		return items.get(position);
	}

	// 返回索引对应的ID
	public long getItemId(int position) {
		return position;
	}

	// 绘制Item
	public View getView(final int position, View convertView, ViewGroup parent) {

		OrderViewHolder vh = null;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.order_list_item, null);
			vh = new OrderViewHolder();
			// 新建模型
			vh.imageView = (ImageView) convertView.findViewById(R.id.iv_show_order_image);
			vh.orderIdView = (TextView) convertView.findViewById(R.id.tv_show_order_orderId);
			vh.stateView = (TextView) convertView.findViewById(R.id.tv_show_order_state);
			vh.moneyView = (TextView) convertView.findViewById(R.id.tv_show_order_money);
			vh.createTimeView = (TextView) convertView.findViewById(R.id.tv_show_order_createTime);
			vh.productNameView = (TextView) convertView.findViewById(R.id.tv_show_order_productName);
			vh.numberView = (TextView) convertView.findViewById(R.id.tv_show_order_number);
			LinearLayout mLinearLayout = (LinearLayout) convertView.findViewById(R.id.ll_gridview_item);
			vh.shoppingTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_show_shopping_time);
			vh.surplusTimeView = (TextView) convertView.findViewById(R.id.tv_show_surplus_time);
			vh.overTimeView = (TextView) convertView.findViewById(R.id.tv_over_time);
			convertView.setTag(vh);

		} else {
			vh = (OrderViewHolder) convertView.getTag();
			// The recycled row may still be counting down for its previous order. Without this
			// removal, that task would keep overwriting the new order's countdown.
			handler.removeCallbacks(vh.countdownTask);
			vh.countdownTask = null;
		}

		vh.imageView.setImageBitmap((Bitmap) items.get(position).get("img"));
		vh.orderIdView.setText(items.get(position).get("orderId").toString());
		vh.stateView.setText(stateText(items.get(position).get("state").toString()));
		// 计算30分钟后应该的时间戳
		final long deadline = (Long) items.get(position).get("milliSecond") + 30 * 60 * 1000;
		// Only state "-1" (awaiting payment) shows the timer area. Every other state hides it.
		if (items.get(position).get("state").toString().equals("-1")) {
			vh.shoppingTimeLayout.setVisibility(View.VISIBLE);
			// With one second or less left, the overdue text is shown straight away and no task is
			// posted.
			if (deadline - System.currentTimeMillis() > 1000) {
				vh.surplusTimeView.setVisibility(View.VISIBLE);
				vh.overTimeView.setVisibility(View.GONE);
				// 开始倒计时
				final OrderViewHolder viewHolder = vh;
				// Each row's countdown is kept in its holder and runs until its deadline or until
				// the row is bound again.
				Runnable countdownTask = new Runnable() {
					@Override
					public void run() {
						long now = System.currentTimeMillis(); // 获取当前时间戳
						viewHolder.surplusTimeView.setText(formatCountdown(deadline - now));
						// The task reposts itself before the check below. That check then removes
						// the just-posted copy once less than a second remains, which ends the
						// loop.
						handler.postDelayed(this, 1000); // 每秒更新一次UI
						if (deadline - now < 1000) {
							handler.removeCallbacks(this);
						}
					}
				};
				viewHolder.countdownTask = countdownTask;
				// The first update runs one second after binding, so until then the label keeps
				// whatever text it had before.
				handler.postDelayed(countdownTask, 1000); // 启动任务
			} else {
				vh.surplusTimeView.setVisibility(View.GONE);
				vh.overTimeView.setVisibility(View.VISIBLE);
			}

		} else {
			vh.shoppingTimeLayout.setVisibility(View.GONE);
		}

		vh.moneyView.setText(items.get(position).get("money").toString());
		vh.createTimeView.setText(items.get(position).get("createTime").toString());
		vh.productNameView.setText(items.get(position).get("name").toString());
		vh.numberView.setText("x" + items.get(position).get("number").toString());

		return convertView;
	}

	/**
	 * Unknown codes are returned unchanged, so any unmapped state shows its raw code.
	 */
	public String stateText(String state) {
		String mState = state;
		// state	string	状态码：-2交易关闭；-1待付款；0待发货；1待收货；2已完成
		if (state.equals("-2")) {
			mState = "交易关闭";
		} else if (state.equals("-1")) {
			mState = "待付款";
		} else if (state.equals("0")) {
			mState = "待发货";
		} else if (state.equals("1")) {
			mState = "待收货";
		} else if (state.equals("2")) {
			mState = "已完成";
		}
		return mState;
	}

	static class OrderViewHolder {

		ImageView imageView;
		TextView orderIdView;
		TextView stateView;
		TextView moneyView;
		TextView createTimeView;
		TextView productNameView;
		TextView numberView;
		TextView surplusTimeView;
		TextView overTimeView;
		LinearLayout shoppingTimeLayout;
		/**
		 * The pending countdown for this row, or null. getView uses it to cancel the task when the
		 * row is reused.
		 */
		Runnable countdownTask;

	}

	/**
	 * 把毫秒转化成 mm:ss 格式，不超过2秒时返回超时提示
	 */
	public static String formatCountdown(long millisecond) {
		String data;

		// At 2000 ms or less, the overdue text is returned instead of a time. So the last two
		// ticks before expiry already show it.
		if (millisecond > 2000) {
			Date date = new Date(millisecond);
			SimpleDateFormat time = new SimpleDateFormat("mm:ss");
			// The duration is formatted as a UTC instant so no zone offset shifts it. For example,
			// 1,234,000 ms gives "20:34". Minutes wrap past 59, but deadlines here are at most 30
			// minutes away.
			time.setTimeZone(TimeZone.getTimeZone("UTC"));
			data = time.format(date);
		} else {
			data = "已超时！！";
		}
		return data;
	}

}
