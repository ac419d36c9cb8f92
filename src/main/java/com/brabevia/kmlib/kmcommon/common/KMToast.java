/*
 * Shows toasts from any thread and tracks the current one, with an optional owner, in static
 * fields guarded by the class lock. The text and resource overloads end in show(Context,
 * CharSequence, int, Object), which builds a toast and hands it to show(Toast, Object). That
 * method cancels the previous toast, centers the text, shows the new one and starts
 * CheckHideRunnable, which clears the tracking once the toast is gone. hide cancels the tracked
 * toast on the main thread, optionally only for a matching owner.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMContext;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class KMToast {

	public final static KMLog Log = KMLog.getLog("KMCommon");

	public static Toast show(Toast toastView) {
		return show(toastView, null);
	}

	public static Toast show(int iResID) {
		return show(KMContext.getApplicationContext(), iResID);
	}

	public static Toast show(int iResID, int duration) {
		return show(KMContext.getApplicationContext(), iResID, duration);
	}

	public static Toast show(CharSequence cs) {
		return show(KMContext.getApplicationContext(), cs);
	}

	public static Toast show(CharSequence cs, int duration) {
		return show(KMContext.getApplicationContext(), cs, duration);
	}

	public static Toast show(Context context, int iResID) {
		return show(context, iResID, Toast.LENGTH_SHORT, null);
	}

	public static Toast show(Context context, int iResID, int duration) {
		return show(context, iResID, duration, null);
	}

	public static Toast show(Context context, int iResID, int duration,
			Object owner) {
		try {
			// A missing resource id is logged and gives null.
			return show(context, context.getResources().getString(iResID),
					duration, owner);
		} catch (Resources.NotFoundException e) {
			Log.e("KMToast.show(.., %d) failed for %s", iResID, e.toString());
			return null;
		}
	}

	public static Toast show(Context context, CharSequence cs) {
		return show(context, cs, Toast.LENGTH_SHORT);
	}

	public static Toast show(Context context, CharSequence cs, int duration) {
		return show(context, cs, duration, null);
	}

	private static Toast sToast = null;
	private static Object sOwner = null;

	public static Toast show(Toast toastView, Object owner) {
		if (toastView == null)
			return null;

		synchronized (KMToast.class) {
			// Cancels the earlier toast whatever its owner, so at most one toast is tracked.
			hide(null);

			sToast = toastView;
			sOwner = owner;

			// Center alignment
			TextView tv = KMView.findChildOrMe(toastView.getView(),
					TextView.class);
			if (tv != null) {
				tv.setGravity(Gravity.CENTER);
			}

			toastView.show();

			KMHandler.getMainHandler().postDelayed(new CheckHideRunnable(
					toastView), 1000);

			return toastView;
		}
	}

	public static Toast show(Context context, CharSequence cs, int duration,
			Object owner) {
		Clog.v("KMToast:" + cs.toString());
		// Null is returned here; the toast appears later, when the main thread runs the reposted
		// call.
		if (Looper.myLooper() == null) {
			// Toast有用到HandleMessage，必须在有Looper运行的线程中使用，
			// 此处转到主线程显示。
			KMHandler.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					show(context, cs, duration, owner);
				}
			});
			return null;
		}
		Toast toast = null;
		toast = Toast.makeText(context, cs, duration);
		try {
			// Places the toast a quarter of mScreenHeight below the top, e.g. 480 when
			// mScreenHeight is 1920.
			toast.setGravity(Gravity.TOP, 0, UnitConvert.mScreenHeight / 4);
			show(toast, owner);
		} catch (Exception e) {
			Clog.v(cs.toString() + e.getMessage());
		}

		return toast;
	}

	public static boolean hide() {
		return hide(null);
	}

	public static boolean hide(Object owner) {
		final Toast toast;
		synchronized (KMToast.class) {
			if (sToast == null)
				return false;

			// A null owner hides any toast; a different non-null owner leaves it up.
			if (owner != null && owner != sOwner)
				return false;

			toast = sToast;
			sToast = null;
			sOwner = null;
		}

		// The cancel runs outside the lock and is posted to the main thread when called from
		// another thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.cancel();
		} else {
			KMHandler.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			});
		}

		return true;
	}

	public static void cancel() {
		hide();
	}

	static class CheckHideRunnable implements Runnable {
		final Toast mToast;

		private CheckHideRunnable(Toast mToast) {
			this.mToast = mToast;
			reachShown = false;
			checkCounter = 0;
		}

		@Override
		public void run() {
			synchronized (KMToast.class) {
				// A newer toast has replaced this one, so cancel this toast but leave the shared
				// fields alone.
				if (mToast != sToast || mToast.getView() == null) {
					mToast.cancel();
					return;
				}

				boolean isShown = mToast.getView().isShown();

				// Gives up after 50 checks, about ten seconds after the first, then cancels and
				// clears the tracking.
				if (++checkCounter > 50) {
					mToast.cancel();
					sToast = null;
					sOwner = null;
					return;
				}

				// A toast that was seen shown and is now hidden has ended by itself, so the
				// tracking is cleared.
				if (reachShown && !isShown) {
					sToast = null;
					sOwner = null;
					return;
				}

				reachShown = isShown;
				KMHandler.getMainHandler().postDelayed(CheckHideRunnable.this,
						200);
			}
		}

		boolean reachShown;
		int checkCounter;
	}
}
