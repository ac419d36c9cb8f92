/*
 * Stores the callback, then reports onResult(false) if the camera permission is already held;
 * otherwise it asks the system with request code 101.
 */
package app.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import app.util2.PermissionUtils;

public class CameraPermission extends PermissionManager {
	public static void request(Activity activity, PermissionCallback callback) {
		cameraCallback = callback;
		if (PermissionUtils.hasPermissions(activity, cameraPermissions)) {
			cameraCallback.onResult(false);
		} else {
			ActivityCompat.requestPermissions(activity, cameraPermissions, 101);
		}
	}
}
