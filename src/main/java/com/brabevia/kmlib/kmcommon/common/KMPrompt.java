/*
 * Builds and shows an info dialog, cancelable by back press, that tells the user some items are
 * not filled in completely and asks whether to continue.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class KMPrompt {
	public void show(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("温馨提示");
		String strMsg = "您还有项目没有填写完整，确定要继续吗";
		builder.setMessage(strMsg);
		builder.setCancelable(true);
		// Both listeners do nothing, so either button only closes the dialog, which AlertDialog
		// does itself after a button click.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
