/*
 * Requests storage access in two stages on API 30 and above: first all-files access through the
 * system settings screen, then the runtime read and write permissions with code 102. Below API 30
 * only the second stage runs.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.util2.PermissionUtils;
import app.util.MessageLog;

import com.brabevia.kmlib.kmcommon.view.BaseActivity;

public class StoragePermission extends PermissionManager {
	
	public static void request(Activity activity, PermissionCallback callback) {
		storageCallback = callback;
		// Environment.isExternalStorageManager exists only from API 30, so this version check must
		// come before it.
		if (Build.VERSION.SDK_INT < 30) {
			requestStoragePermission(activity, callback);
			return ;
		}
		if(Environment.isExternalStorageManager()) {
			// 有了全部存储权限, 再申请储存权限
			requestStoragePermission(activity, callback);
			return ;
		}
		MessageLog.logPlain("需要使用公共区权限，现申请");
		// Only BaseActivity has a launcher that reports back; another activity just opens the
		// settings screen, and the user asks again after granting.
		final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		if (!(activity instanceof BaseActivity)) {
			activity.startActivity(intent);
			return;
		}
		((BaseActivity)activity).permissionLauncher.launch(intent);
	}

	public static void requestStoragePermission(Activity activity, PermissionCallback callback) {
		storageCallback = callback;
		if (PermissionUtils.hasPermissions(activity, storagePermissions)) {
			storageCallback.onResult(false);
		} else {
			ActivityCompat.requestPermissions(activity, storagePermissions, 102);
		}
	}

	/**
	 * Repeats the runtime stage with the callback stored by the last request, without checking
	 * all-files access again.
	 */
	public static void retryStoragePermission(Activity activity) {
		requestStoragePermission(activity, storageCallback);
	}
}
