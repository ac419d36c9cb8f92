/*
 * Runs app startup: it sets storage roots from external storage, opens the model database, then
 * checks whether the installed version is newer than the stored one. A newer version clears the
 * SYS_DATA_INITED flag, which makes initApp copy the font, data and label assets again and rebuild
 * the common label index. The flag is set back only when every copy and the rebuild succeed, so a
 * failed run is retried on the next start. Finally it sets up the image loader and starts
 * SyncService.
 */
package com.brabevia.kmeditor.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmeditor.personal.file.KMLocalFileActivity;
import com.brabevia.kmeditor.report.SyncService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.util.AssetUtils;
import app.util.Logger;
import app.util.PrefsHelper;
import app.AppPaths;

public class AppInitializer {

    /**
     * Returns true only when the installed versionCode is greater than the stored one. On a first
     * install the stored code defaults to 0, so any positive code counts as an update.
     */
    public static boolean checkVersionUpdate(Activity context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packInfo == null) {
                return false;
            }
            String versionName = packInfo.versionName; //版本名
            long versionCode = packInfo.versionCode; //版本号
            String oldVersionName = PrefsHelper.getInstance().getString("APPVERSIONNAME", "");
            long oldVersionCode = PrefsHelper.getInstance().getLong("APPVERSIONCODE", 0L);

            if (versionCode > oldVersionCode) {
                // This logs the previously stored version name, which is empty on a first install.
                Logger.logPlain("版本更新：" + oldVersionName);
                PrefsHelper prefs = PrefsHelper.getInstance();
                // Clearing this flag makes the next asset check in initApp copy everything again.
                prefs.putBoolean2("SYS_DATA_INITED", false);
                prefs.putLong2("APPVERSIONCODE", versionCode);
                prefs.putString2("APPVERSIONNAME", versionName);
                prefs.commit();
				return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		return false;
    }

    public static void initApp(Activity context) {
        Logger.logPlain("设置存取环境");
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        KMConfig.setContentPath(Environment.getExternalStorageDirectory().getAbsolutePath());

        ModelDatabase.init(context);
        // This must run before the flag is read below, so that an update in this same launch
        // triggers the copy.
        checkVersionUpdate(context);
        if (!PrefsHelper.getInstance().getBoolean("SYS_DATA_INITED", false)) {
            Logger.logPlain("复制ASSET字库与数据");
            boolean inited = true;
            // Each copy is called before being combined with the running result, so all three
            // copies run even after one of them fails.
            inited = AssetUtils.copyAssets(context, "font", AppPaths.getFontDir(), true) && inited;
            inited = AssetUtils.copyAssets(context, "data", AppPaths.getDataDir(""), true) && inited;
            inited = AssetUtils.copyAssets(context, "label", AppPaths.getLabelDir(""), true) && inited;
            Logger.logPlain("装入公共目录的标签");
            // The index rebuild runs only if all three copies succeeded, because && stops early.
            inited = inited && KMLocalFileActivity.rebuildCommonIndex();

            if (inited) {
                PrefsHelper prefs = PrefsHelper.getInstance();
                prefs.putBoolean2("SYS_DATA_INITED", true);
                prefs.commit();
            }
        }
        // The image loader gets the library's default configuration and is set up on every start.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        SyncService.startService();
    }
}
