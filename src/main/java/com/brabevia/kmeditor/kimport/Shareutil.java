/*
 * Reports whether an app with the given package name is installed by asking the PackageManager for
 * its info; null or empty names give false.
 */
package com.brabevia.kmeditor.kimport;

import android.content.Context;
import android.content.pm.PackageManager;

public class Shareutil
{
	public static boolean checkApkExist(Context ctx, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			ctx.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
