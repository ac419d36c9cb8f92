/*
 * Shows a document from a URL in a WebView inside a rounded dialog placed at the bottom of the
 * screen, closed by its close image. The owning activity is kept so the dialog can size its window
 * from that activity's display when it is created.
 */
package com.brabevia.kmeditor.rfid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

/**
 * 查看说明文档
 */
public class ReadmeDialog extends Dialog {

	String url;
	Activity activity;

	// -----------------------------------------------
	public ReadmeDialog(@NonNull Activity context, String title, String url) {
		super(context, R.style.RoundCornerDialog);
		this.url = url;
		this.activity = context;
	}

	// -----------------------------------------------
	View.OnClickListener closeListener = v -> {
		// Only the close image dismisses the dialog; any other view sharing this listener does
		// nothing.
		if (v.getId() == R.id.img_close) {
			dismiss();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rfid_readme_activity);
		ViewUtil.setOnClickListener(this, R.id.img_close, closeListener);

		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);  // 底部弹出
			// 占据整个宽度、85%高度
			Display display =
					activity.getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			WindowManager.LayoutParams lp = window.getAttributes();
			// The window takes the full display width and 85% of its height, so a 1080 x 2000
			// display gives a 1080 x 1700 window.
			lp.width = (int) (point.x * 1.0);
			lp.height = (int) (point.y * 0.85);
			window.setAttributes(lp);
		}

		// 加载文本
		WebView webview = findViewById(R.id.webview);
		// The caller's URL is loaded as given, after the window has been sized.
		webview.loadUrl(url);
	}
}
