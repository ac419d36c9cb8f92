/*
 * Shares one pending callback per permission group between the request classes and the activity's
 * permission-result handler. A subclass request method stores its callback and asks the system
 * with a fixed code from 101 to 104. onRequestPermissionsResult later routes the answer by that
 * code to the stored callback, calling onResult(true) on a grant or onDenied otherwise. Storage
 * and Bluetooth grants also broadcast an intent through the launch activity.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import app.util2.PermissionUtils;
import app.util.KMApplication;
import app.util.MessageLog;

import java.util.Arrays;

public class PermissionManager {
	/**
	 * Set by the matching request method and read when the result arrives, so a request must come
	 * first. A second request replaces the earlier callback.
	 */
	static PermissionCallback cameraCallback;
	static PermissionCallback storageCallback;
	static PermissionCallback bluetoothCallback;
	static PermissionCallback phoneCallback;

	protected static final String[] cameraPermissions = new String[]{
			Manifest.permission.CAMERA
	};
	protected static final String[] storagePermissions = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Chosen once when the class loads: from API 31 the Bluetooth scan and connect permissions,
	 * and below it the location permissions.
	 */
	protected static final String[] bluetoothPermissions =
			Build.VERSION.SDK_INT >= 31 ?
			new String[]{
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT
			}:
			new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
			};
	protected static final String[] phonePermissions = new String[]{
			Manifest.permission.READ_PHONE_STATE,
		    Manifest.permission.GET_ACCOUNTS,
		    Manifest.permission.CALL_PHONE,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE,
		    Manifest.permission.READ_EXTERNAL_STORAGE,
		    Manifest.permission.ACCESS_FINE_LOCATION
		};

	public static boolean hasBluetoothPermission(Activity activity) {
		return PermissionUtils.hasPermissions(activity, bluetoothPermissions);
	}

	public static boolean hasCameraPermission(Activity activity) {
		return PermissionUtils.hasPermissions(activity, cameraPermissions);
	}

	public static boolean hasStoragePermission(Activity activity) {
		return PermissionUtils.hasPermissions(activity, storagePermissions);
	}

	public static void onRequestResult(Activity activity, int requestCode, int[] grantResults) {
		onRequestPermissionsResult(activity, requestCode, grantResults);
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
		MessageLog.logPlain("应答权限=" + Arrays.toString(grantResults));
		// Codes not listed fall through and are ignored. The grant branch is taken when
		// PermissionUtils.verifyPermissions accepts grantResults. Passing true to onResult marks
		// an answer from the system dialog, unlike the false sent when the permissions were
		// already held.
		switch (requestCode) {
		case 101: // "101" CAMERA_PERMISSIONS
			if (PermissionUtils.verifyPermissions(grantResults)) {
				cameraCallback.onResult(true);
				return ;
			}
			PermissionUtils.hasPermissions(activity, cameraPermissions);
			cameraCallback.onDenied();
			return ;
		case 102: // "102" STORAGE_PERMISSIONS
			if (PermissionUtils.verifyPermissions(grantResults)) {
				// The broadcast is sent before the callback runs.
				sendStoragePermitBroadcast();
				storageCallback.onResult(true);
				return ;
			}
			PermissionUtils.hasPermissions(activity, cameraPermissions);
			storageCallback.onDenied();
			return ;
		case 103: // "103" BLUETOOTH_PERMISSIONS
			if (PermissionUtils.verifyPermissions(grantResults)) {
				sendBluetoothPermitBroadcast();
				bluetoothCallback.onResult(true);
				return ;
			}
			PermissionUtils.hasPermissions(activity, cameraPermissions);
			bluetoothCallback.onDenied();
			return ;
		case 104: // "104" PHONE_PERMISSIONS
			if (PermissionUtils.verifyPermissions(grantResults)) {
				phoneCallback.onResult(true);
				return ;
			}
			PermissionUtils.hasPermissions(activity, phonePermissions);
			phoneCallback.onDenied();
			return ;
		}
	}

	public static void sendBluetoothPermitBroadcast() {
	    final Intent intent= new Intent();
	    intent.setAction("com.brabevia.kmlib.permitbluetooth");
	    intent.putExtra("obj", "");
	    // Without a launch activity, the broadcast is skipped without any notice.
	    final Activity activity = KMApplication.getLaunchActivity();
	    if (activity != null)
	        activity.sendBroadcast(intent);
	}

	public static void sendStoragePermitBroadcast() {
	    final Intent intent= new Intent();
	    intent.setAction("com.brabevia.kmlib.permitstorage");
	    intent.putExtra("obj", "");
	    final Activity activity = KMApplication.getLaunchActivity();
	    if (activity != null)
	        activity.sendBroadcast(intent);
	}

}
