/*
 * Requests the phone permission group with code 104 after logging each permission in it that is
 * not yet granted; if all are held, the stored callback gets onResult(false) at once.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util2.PermissionUtils;
import app.util.MessageLog;

public class PhonePermission extends PermissionManager {

	public static void request(Activity activity, PermissionCallback callback) {
		phoneCallback = callback;
		for(final String s : phonePermissions) {
			if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED)
				MessageLog.logPlain("PERMISSION " + s + "!!!");
		}
		if (PermissionUtils.hasPermissions(activity, phonePermissions)) {
			phoneCallback.onResult(false);
		} else {
			ActivityCompat.requestPermissions(activity, phonePermissions, 104);
		}
	}
}
