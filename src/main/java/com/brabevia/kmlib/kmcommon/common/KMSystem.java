/*
 * Reports the running device's Android API level from Build.VERSION.SDK_INT.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Build;

public class KMSystem {

	/**
	 * 获取操作系统编号。
	 */
	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}
}
