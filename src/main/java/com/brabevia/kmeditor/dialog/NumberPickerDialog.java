/*
 * Dialog that picks a two-digit number on two cyclic wheels, one for tens and one for ones. The
 * constructor splits the starting value into digits. onCreate builds both wheels from 0 to 9 at
 * those digits and keeps tens and ones in step with every wheel change. The confirm button joins
 * the digits back into one number for the listener. show places the window at the bottom centre,
 * three quarters of the screen wide and a quarter of it high.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.wheelview.NumericWheelAdapter;
import com.brabevia.kmlib.kmwidget.wheelview.OnWheelChangedListener;
import com.brabevia.kmlib.kmwidget.wheelview.WheelView;

import app.screen.ScreenUtil;

/**
 * 滚轮数字选择对话框
 *
 */

public class NumberPickerDialog extends Dialog
{


	/**
	 * 响应点击回调
	 */
	public interface NumberConfirmListener
	{
		void onNumberConfirmed(int value);
	}

    private NumberConfirmListener confirmListener;

	private int value;
	private int tens, ones;

	public NumberPickerDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public NumberPickerDialog(Context context, String title, int value)
	{
		this(context, R.style.RoundCornerDialog);
		this.value = value;
		// Integer division and remainder split the start value, so 47 gives tens 4 and ones 7.
		tens = value / 10;
		ones = value % 10;
	}




	public NumberPickerDialog setConfirmListener(NumberConfirmListener l)
	{
		this.confirmListener = l;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_bywheel);

		Window w = getWindow();
		if (w == null)
			return;

         // Both buttons share clickListener, which tells them apart by view id.
         ViewUtil.setOnClickListener(this,R.id.tv_cancel,clickListener);
         ViewUtil.setOnClickListener(this,R.id.tv_confirm,clickListener);

		tensWheel = (WheelView) findViewById(R.id.wv_10);
		tensWheel.setAdapter(new NumericWheelAdapter(0, 9));
		tensWheel.setCyclic(true);
		tensWheel.setCurrentItem(tens);

		onesWheel = (WheelView) findViewById(R.id.wv_1);
		onesWheel.setAdapter(new NumericWheelAdapter(0, 9));
		onesWheel.setCyclic(true);
		onesWheel.setCurrentItem(ones);

		OnWheelChangedListener tensListener = new OnWheelChangedListener()
		{

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// The adapter starts at 0, so the wheel index is already the digit.
				tens = newValue + 0;
			}
		};
		OnWheelChangedListener onesListener = new OnWheelChangedListener()
		{

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				ones = newValue + 0;

			}
		};
		tensWheel.addChangedListener(tensListener);
		onesWheel.addChangedListener(onesListener);
		tensWheel.textSize = 60;
		onesWheel.textSize = 60;
	}



	@Override
	public void show()
	{
		super.show();
		// 设置窗口大小及透明度
		Window window = this.getWindow();
		if (window != null)
		{
			WindowManager.LayoutParams lp = window.getAttributes();
			// On a 1080 by 1920 screen this gives an 810 by 480 window, and alpha 0.89 makes it
			// slightly see-through.
			lp.width = ScreenUtil.screenWidth * 3 / 4;
			lp.height = ScreenUtil.screenHeight / 4;
			lp.alpha = 0.89f;
			window.setAttributes(lp);
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		setCanceledOnTouchOutside(true);
	}



	WheelView tensWheel;
	WheelView onesWheel;

    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener()
	{

		@Override
		public void onClick(android.view.View v)
		{
			switch (v.getId())
			{
			case R.id.tv_cancel:
			{
				// Cancel only breaks out of the switch, so it reaches dismiss without calling the
				// listener.
				break;
			}
			case R.id.tv_confirm:
			{
				if (confirmListener != null)
				{
					// The digits are rejoined here, so tens 4 and ones 7 deliver 47.
					confirmListener.onNumberConfirmed(tens * 10 + ones);
				}
				break;
			}

			default:
				// Any other id returns before dismiss, so the dialog stays open.
				return;
			}
			dismiss();
		}

	};



}
