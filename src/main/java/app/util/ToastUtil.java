/*
 * Static aliases for KMToast's show overloads, taking text or a string resource id, with or
 * without a duration.
 */
package app.util;

import com.brabevia.kmlib.kmcommon.common.KMToast;

// KMToast 的另一名称
public class ToastUtil extends KMToast {

	public static void showText(CharSequence cs) {
		show(cs);
	}

	public static void showTextDuration(CharSequence cs, int duration) {
		show(cs, duration);
	}

	public static void showResource(int iResID) {
		show(iResID);
	}

	/**
	 * Duplicate of showResource; both forward to show(int).
	 */
	public static void showRes(int iResID) {
		show(iResID);
	}

	public static void showResourceDuration(int iResID, int duration) {
		show(iResID, duration);
	}
}
