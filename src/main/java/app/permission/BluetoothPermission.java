/*
 * Requests the Bluetooth permission group. The callback is stored first, then answered at once
 * with onResult(false) if already granted, or later through request code 103.
 */
package app.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import app.util2.PermissionUtils;

public class BluetoothPermission extends PermissionManager {
	public static void request(Activity activity, PermissionCallback callback) {
		bluetoothCallback = callback;
		if (PermissionUtils.hasPermissions(activity, bluetoothPermissions)) {
		    bluetoothCallback.onResult(false);
		} else {
		    ActivityCompat.requestPermissions(activity, bluetoothPermissions, 103);
		}
	}

}
