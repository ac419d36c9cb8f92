/*
 * Same editable field list as DialogEditField, with a title view the caller can fill in. onCreate
 * builds a DialogEditRecordAdapter over the given fields, finds the title view, sizes the window
 * and wires the Cancel and Confirm buttons. Confirm passes the adapter's values to the callback,
 * and both buttons then close the dialog. Because textTitle is only looked up in onCreate,
 * setTitle has an effect only after the dialog has been created.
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
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;

class DialogEditRecord extends Dialog implements View.OnClickListener {
	private TextView textTitle;
	public static interface OnCallback {
		public void onConfirm(List<String> data);
	}

	private Context context;

	private List<DialogEditRecordAdapter.BeanField> m_fields;

	private DialogEditRecordAdapter adapter;

	private OnCallback monCallback;

	public DialogEditRecord(Context context, List<DialogEditRecordAdapter.BeanField> fields, OnCallback callback) {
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
		adapter = new DialogEditRecordAdapter(context);
		adapter.setData(m_fields);
		lv.setAdapter(adapter);

		textTitle = findViewById(R.id.textTitle);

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
			// A 720x1280 display gives a window 576 wide and 768 high. The division happens after
			// the multiplication, so no fraction is lost early.
			lp.width = p.x * 4 / 5;
			lp.height = p.y * 3 / 5;
			getWindow().setAttributes(lp);
		}
		//设置点击对话框外部时不关闭
		setCanceledOnTouchOutside(false);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);

	}
	/**
	 * A String argument selects this overload rather than Dialog's own setTitle. It writes into
	 * the layout's title view, and calls made before onCreate find textTitle null and are dropped.
	 */
	public void setTitle(String title){
		if(textTitle!=null)
			textTitle.setText(title);
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The values are collected before cancel(), while the adapter still holds any edits made
		// in the list.
		if (id == R.id.btnConfirm) {
			if (monCallback != null) {
				List<String> data = adapter.getData();
				monCallback.onConfirm(data);
			}
		}
		cancel();
	}
}
