/*
 * Binds order maps to rows of an order list, showing image, id, state text, money, creation time,
 * product name and quantity. Rows in the unpaid state "-1" also get a live countdown to a deadline
 * 1,800,000 ms (30 minutes) after the row's "milliSecond" value. A Runnable posted on the
 * adapter's single Handler drives that countdown. Each row's ViewHolder owns its current
 * countdown, so a rebind, a detach or a reattach can cancel or restart it, and getView clears the
 * old one before binding new data. The countdown text comes from timeParse.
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

public class MallListAdapter extends BaseAdapter {
	/**
	 * Bound to the looper of the thread that builds the adapter. Every countdown tick runs there
	 * and updates TextViews, so that thread is expected to be the UI thread.
	 */
	Handler handler = new Handler();
	private Context context;// 运行上下文
	private List<Map<String, Object>> list; // 信息集合
	// 构造器
	public MallListAdapter(List<Map<String, Object>> list, Context context) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final ViewHolder finalHolder;
		ViewHolder holder;
		// A new row gets its holder and a one-time attach listener. A recycled row reuses both
		// through the tag.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.order_list_item,
					null);
			holder = new ViewHolder();
			holder.iv_show_order_image = (ImageView) view.findViewById(R.id.iv_show_order_image);
			holder.tv_show_order_orderId = (TextView) view.findViewById(R.id.tv_show_order_orderId);
			holder.tv_show_order_state = (TextView) view.findViewById(R.id.tv_show_order_state);
			holder.tv_show_order_money = (TextView) view.findViewById(R.id.tv_show_order_money);
			holder.tv_show_order_createTime = (TextView) view.findViewById(R.id.tv_show_order_createTime);
			holder.tv_show_order_productName = (TextView) view.findViewById(R.id.tv_show_order_productName);
			holder.tv_show_order_number = (TextView) view.findViewById(R.id.tv_show_order_number);
			holder.ll_gridview_item = (LinearLayout) view.findViewById(R.id.ll_gridview_item);
			holder.ll_show_shopping_time = (LinearLayout) view.findViewById(R.id.ll_show_shopping_time);
			holder.tv_show_surplus_time = (TextView) view.findViewById(R.id.tv_show_surplus_time);
			holder.tv_over_time = (TextView) view.findViewById(R.id.tv_over_time);
			final ViewHolder tagHolder = holder;
			// The listener closes over this holder, not over a position, so it acts on whatever
			// countdown the latest bind stored.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v) {
					// A row shown again resumes the countdown that its detach stopped.
					if (tagHolder.countdown != null) {
						handler.removeCallbacks(tagHolder.countdown);
						handler.postDelayed(tagHolder.countdown, 1000);
					}
				}
				public void onViewDetachedFromWindow(View v) {
					if (tagHolder.countdown != null) {
						handler.removeCallbacks(tagHolder.countdown);
					}
				}
			});
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A recycled row may still carry the previous item's countdown. Without removing it, two
		// chains of ticks would write to the same TextView.
		if (holder.countdown != null) {
			handler.removeCallbacks(holder.countdown);
			holder.countdown = null;
		}
		holder.iv_show_order_image.setImageBitmap((Bitmap)list.get(position).get("img"));
		holder.tv_show_order_orderId.setText(list.get(position).get("orderId").toString());

		holder.tv_show_order_state.setText(getStateMean(list.get(position).get("state").toString()));
		// The map value must be a boxed Long, or the cast throws. Example: milliSecond 1,000,000
		// gives endTime 2,800,000.
		final long endTime = ((long)list.get(position).get("milliSecond"))+1800000;
		if (list.get(position).get("state").toString().equals("-1")) {
			holder.ll_show_shopping_time.setVisibility(View.VISIBLE);
			// With one second or less remaining, the row shows the over-time label at once and no
			// countdown is posted.
			if ((endTime - System.currentTimeMillis()) > 1000) {
				holder.tv_show_surplus_time.setVisibility(View.VISIBLE);
				holder.tv_over_time.setVisibility(View.GONE);

                finalHolder = holder;

                // 在要使用runnable的地方调用
                Runnable runnable = new Runnable() {
                    public void run() {
                        long nowTime = System.currentTimeMillis();
                        // Example: 125,000 ms left shows "02:05". Once 2,000 ms or less is left,
                        // timeParse returns the timed-out text instead.
                        finalHolder.tv_show_surplus_time.setText(timeParse(endTime - nowTime));
                        handler.postDelayed(this, 1000);//每隔1秒执行一次runnable.
                        // 判断终点时间是否已到达，如果到达，将自己从Handler中删除。
                        if ((endTime - nowTime) < 1000) {
                            handler.removeCallbacks(this);
                        }
                    }
				};
                // Each bind of an unpaid row starts its own chain of ticks, kept in the holder so a
                // rebind cancels it. The first tick comes one second after binding.
                handler.postDelayed(runnable, 1000);
                holder.countdown = runnable;

			} else {
				holder.tv_show_surplus_time.setVisibility(View.GONE);
				holder.tv_over_time.setVisibility(View.VISIBLE);
			}
		} else {
			holder.ll_show_shopping_time.setVisibility(View.GONE);
		}
		holder.tv_show_order_money.setText(list.get(position).get("money").toString());
		holder.tv_show_order_createTime.setText(list.get(position).get("createTime").toString());
		holder.tv_show_order_productName.setText(list.get(position).get("name").toString());
		holder.tv_show_order_number.setText("x"+list.get(position).get("number").toString());
		return view;
	}

	static class ViewHolder {
		ImageView iv_show_order_image;//产品图片
		LinearLayout ll_gridview_item;
		TextView tv_show_order_orderId, tv_show_order_state, tv_show_order_money, tv_show_order_createTime, tv_show_order_productName,
				tv_show_order_number, tv_show_surplus_time, tv_over_time;
		LinearLayout ll_show_shopping_time;
		/**
		 * The tick Runnable now running for this row, or null when the row has no countdown.
		 */
		Runnable countdown;
	}

    /**
     * 根据订单状态码 获取状态描述
     * @param state 状态码
     * @return state 描述
     */
	public String getStateMean(String state){
		// Maps "-2" to closed, "-1" to pending payment, "0" to awaiting shipment, "1" to awaiting
		// receipt and "2" to completed. Any other code falls through and is returned unchanged as
		// the display text.
		if (state.equals("-2")) {
			state = "交易关闭";
		} else if (state.equals("-1")) {
			state = "待付款";
		} else if (state.equals("0")) {
			state = "待发货";
		} else if (state.equals("1")) {
			state = "待收货";
		} else if (state.equals("2")) {
			state = "已完成";
		}
		return state;
	}

    /**
     * A duration over 2000 ms is formatted as the minutes and seconds of a Date at that epoch
     * offset. The UTC zone keeps the local offset from shifting the minutes. Only mm:ss is
     * printed, so 3,725,000 ms shows "02:05" and the hour is dropped. Any value of 2000 or less,
     * negatives included, gives the timed-out text.
     */
    public static String timeParse(long duration) {
        String time = "";
        if (duration > 2000 ) {
            Date date=new Date(duration);
			SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			time = formatter.format(date);
		} else {
			time = "已超时！！";
		}
		return time;
	}
}
