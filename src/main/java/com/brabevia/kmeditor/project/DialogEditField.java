/*
 * Shows a list of editable fields in a dialog and passes the edited values back when Confirm is
 * pressed. The constructor only stores the context, the field list and the callback. onCreate
 * builds a DialogEditFieldAdapter over the fields, sizes the window to the display and wires both
 * buttons. onClick reads the values from that adapter, so it depends on onCreate having run. The
 * context must be an Activity because onCreate casts it to reach the window manager.
 */
package com.brabevia.kmeditor.project;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.brabevia.kmeditor.R;

import java.util.List;

class DialogEditField extends Dialog implements View.OnClickListener {
	/**
	 * Gets one value string per field, in row order, and is called only when Confirm is pressed.
	 */
	public static interface OnCallback {
		public void onConfirm(List<String> data);
	}

	private Context context;

	private List<DialogEditFieldAdapter.BeanField> m_fields;

	private DialogEditFieldAdapter adapter;




	private OnCallback monCallback;

	public DialogEditField(Context context, List<DialogEditFieldAdapter.BeanField> fields, OnCallback callback) {
		super(context);

		this.context = context;
		m_fields = fields;
		monCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_editlist);
		ListView lv = findViewById(R.id.listvw);
		adapter = new DialogEditFieldAdapter(context);
		adapter.setData(m_fields);
		lv.setAdapter(adapter);

		//设置对话框的位置
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		//设置对话框的宽为屏幕宽的4/5，高为屏幕高的3/5
		Window window = getWindow();
		if (window != null) {

			window.setGravity(Gravity.CENTER);


			WindowManager.LayoutParams lp = window.getAttributes();
			Point screenSize = new Point();
			display.getSize(screenSize);
			Point p = new Point();
			display.getSize(p);
			// Integer arithmetic truncates: a 1080x1920 display gives a window 864 wide and 1152
			// high.
			lp.width = p.x * 4 / 5;
			lp.height = p.y * 3 / 5;
			getWindow().setAttributes(lp);
		}
		//设置点击对话框外部时不关闭
		setCanceledOnTouchOutside(false);

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Cancel, and Confirm with a null callback, close the dialog without reporting anything.
		if (id == R.id.btnConfirm) {
			if (monCallback != null) {
				List<String> data = adapter.getData();
				monCallback.onConfirm(data);
			}
		}
		cancel();
	}
}
