/*
 * Picks a detector by platform level and attaches the listener before returning it.
 */
package com.brabevia.kmeditor.touch.gestures;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

	public static GestureDetector create(Context context, OnGestureListener listener) {
		GestureDetector gestureDetector;
		final int sdkVersion = Build.VERSION.SDK_INT;
		// Below API 5 the single-pointer base class is used; API 5 to 7 gets
		// MultiPointerGestureDetector; API 8 and later get FroyoGestureDetector.
		if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
			gestureDetector = new BaseGestureDetector(context);
		} else if (sdkVersion < Build.VERSION_CODES.FROYO) {
			gestureDetector = new MultiPointerGestureDetector(context);
		} else {
			gestureDetector = new FroyoGestureDetector(context);
		}
		gestureDetector.setListener(listener);
		return gestureDetector;
	}

}
