package com.brabevia.kmeditor.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityObserver {
	/**
	 * The context argument is not used.
	 */
	public KeyboardVisibilityObserver(Context context) {
	}

	/**
	 * Watches layouts of the first child of the activity content view. The listener runs on each
	 * open or closed change, not on every layout.
	 */
	public void observe(KeyboardStateListener listener, Activity activity) {
	  // Top of the rootView viewgroup
	  View mainView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

	  mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		// Threshold in dp is 148 on Lollipop and later, 100 before. At density 2.0, 148 dp becomes
		// 296 px.
		private final int threshold = 100 + (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ? 48:0);
		private final Rect visibleFrame = new Rect();

		private boolean keyboardOpen;

		@Override
		public void onGlobalLayout() {
		  int thresholdPixels =
				  (int) TypedValue.applyDimension(
						  TypedValue.COMPLEX_UNIT_DIP,
						  threshold,
						  mainView.getResources().getDisplayMetrics());

		  // gets remaining visible height of the rootview
		  mainView.getWindowVisibleDisplayFrame(visibleFrame);

		  // rootView.getRootView().getHeight  for full height of the device screen
		  // visibleFrame.bottom - visibleFrame.top for remaining height of the rootview, which take off the bottom system UI and the part may covered by keyboard
		  boolean isOpen =
				  mainView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= thresholdPixels;

		  // keyboardOpen starts false, so the first callback comes only once the keyboard is
		  // detected open.
		  if (isOpen == keyboardOpen) {
			Log.e("Keyboard state", "Ignoring global layout change...");
			return;
		  }
		  keyboardOpen = isOpen;

		  listener.onKeyboardStateChanged(keyboardOpen);
		}
	  });
	}

	public interface KeyboardStateListener {
	  void onKeyboardStateChanged(boolean state);
	}
  }
