/*
 * Shows a confirm dialog with a title, optional OK and Cancel buttons and a share-type text field,
 * and blocks the calling thread until the user answers. showConfirm runs a nested Looper loop. The
 * click listeners and the cancel listener store the answer in a static field and throw
 * DialogExitException to leave that loop. Afterwards the dialog is dismissed and the typed share
 * type is copied into the static shareType for the caller to read. The static current field tracks
 * one dialog at a time.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;
import app.print.progress.DialogExitException;

public class ConfirmDialog extends Dialog {
	
	/**
	 * Written by showConfirm after each run with the share-type field's text; callers read it
	 * after a -1 result.
	 */
	public static String shareType;
	TextView okView;
	TextView cancelView;

	public ConfirmDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * The dialog now showing; each new showConfirm dismisses any previous one before creating its
	 * own.
	 */
	private static ConfirmDialog current;
	
	static private void dismissCurrent() {
		if (current != null) {
			current.dismiss();
			current = null;
		}
	}
	
	/**
	 * -1 for OK, -2 for Cancel or a back-key cancel, and 0 when no dialog could be shown.
	 */
	private static int result;
	
	/**
	 * The throw unwinds out of Looper.loop to the catch in showConfirm, which is how a click ends
	 * the wait.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
	        switch(v.getId()) { 
	        case R.id.tv_ok:
				result = -1;
				throw new DialogExitException();
	        case R.id.tv_cancel: 
	        	result = -2;
				throw new DialogExitException();
			default:
				break;
	        } 
	    } 
	}; 

	@SuppressLint("ClickableViewAccessibility")
	View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 鼠标按下时改变背景颜色
                    Context context = v.getContext();
                    int theme = R.color.colorHeader;
                    if (v.getId() == R.id.tv_ok) {
                        okView.setBackgroundResource(R.drawable.roundrect_leftbottom_fill_colorheader);
                        okView.setTextColor(Color.WHITE);
                    } else
                        if (v.getId() == R.id.tv_cancel) {
                            cancelView.setBackgroundResource(R.drawable.roundrect_rightbottom_fill_colorheader);
                            cancelView.setTextColor(Color.WHITE);
                        }
                        break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // 鼠标抬起时恢复原背景颜色
					context = v.getContext();
                    theme = R.color.colorHeader;
                    if (v.getId() == R.id.tv_ok) {
                        okView.setBackgroundResource(R.drawable.roundrect_leftbottom_frame_colorheader);
                        okView.setTextColor(context.getResources().getColor(theme, null));
                    } else
                        if (v.getId() == R.id.tv_cancel) {
                            cancelView.setBackgroundResource(R.drawable.roundrect_rightbottom_frame_colorheader);
                            cancelView.setTextColor(context.getResources().getColor(theme, null));
                        }
                    break;
            }
            return false;
        }
    };

	@SuppressLint("ClickableViewAccessibility")
	public static int showConfirm(Context context, String title, String ok, String cancel) {
		// Reset first, so a null context returns 0 rather than a leftover answer.
		result = 0;
		dismissCurrent();
		if (context == null) {
			Logger.logPlain("获取ActiviteActivity为空");
			return result;
		}
		/* 装载 自定义对话框布局文件 */
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_share_file, null);
		current = new ConfirmDialog(context, R.style.RoundCornerDialog);
		current.setContentView(dialogView);
		current.setupButtons(dialogView, title, ok, cancel);
		// Prepares a looper if the calling thread has none, so the nested loop can run there.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		// the nested loop runs until a button throws DialogExitException
		try {
			current.show();
			Looper.loop();
		} catch(DialogExitException ignored) {
		}
		// The exception leaves the dialog on screen, so it is dismissed explicitly here.
		dismissCurrent();
		// Read after dismissal through dialogView, which still holds the edited text.
		EditText edit_txt =(EditText) dialogView.findViewById(R.id.edShareType);
		shareType = ViewUtil.getTextString(edit_txt);
		return result;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupButtons(View dialogView, String title, String ok, String cancel) {
		TextView titleView = (TextView) dialogView.findViewById(R.id.dlg_textMsg);
		titleView.setText(title);
		okView = (TextView) dialogView.findViewById(R.id.tv_ok);
		cancelView = (TextView) dialogView.findViewById(R.id.tv_cancel);

		// An empty or null label hides that button, so one-button dialogs are possible. With both
		// hidden, only a back-key cancel ends the loop.
		if (!TextUtils.isEmpty(ok)) {
			okView.setText(ok);
			okView.setOnClickListener(clickListener);
			okView.setOnTouchListener(touchListener);
		} else {
			okView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(cancel)) {
			cancelView.setText(cancel);
			cancelView.setOnClickListener(clickListener);
			cancelView.setOnTouchListener(touchListener);
		} else {
			cancelView.setVisibility(View.GONE);
		}
		// The back key cancels and is reported as -2 through the listener below; touches outside
		// the dialog are ignored.
		super.setCancelable(true);
		super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result = -2;
				throw new DialogExitException();
			}
		});
		super.setCanceledOnTouchOutside(false);
	}

}
