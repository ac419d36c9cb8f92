/*
 * Wipes app storage to reset the app. It empties the cache, files, external cache and state
 * directories, plus any directories the caller names. It deletes the font, sample and temp
 * folders, and deletes the label and data folders too when justCache is false. Shared prefs are
 * cleared last.
 */
package com.brabevia.kmeditor.app;

import android.content.Context;
import android.os.Environment;

import com.brabevia.kmeditor.AppConfig;

import app.AppPaths;
import app.util.PathUtils;

import java.io.File;

public class CacheCleaner {

	/**
	 * Empties the caches, files dir, each given path, the state dir and prefs, and deletes the
	 * fonts, samples and temp dirs. Label and data dirs go only when justCache is false.
	 */
	public static void clearAppData(Context context, boolean justCache, String... currentLabel) {
		// Passing no extra paths is allowed. The loop below simply does nothing.
		clearCacheDir(context);
		clearExternalCache(context);
		clearFilesDir(context);
		for (String path : currentLabel) {
			deleteFile(path);
		}
		PathUtils.deleteDirectory(AppPaths.getFontDir());
		PathUtils.deleteDirectory(AppConfig.getSamplesPath());
		PathUtils.deleteDirectory(AppConfig.getTempDir());
		if (!justCache) {
			// After these go, SYS_DATA_INITED in prefs is also cleared below, so the next initApp
			// copies the assets again.
			PathUtils.deleteDirectory(AppPaths.getLabelDir(""));
			PathUtils.deleteDirectory(AppPaths.getDataDir(""));
		}
		clearStateFile();
		clearSharedPrefs(context);
	}

	private static void deleteFile(String path) {
		// The path is handed to PathUtils.clearDirectory as a directory, even though this method
		// is called deleteFile.
		PathUtils.clearDirectory(new File(path));
	}

	private static void clearStateFile() {
		String dir = AppConfig.getDatabaseDir();
		PathUtils.clearDirectory(new File(dir));
	}

	private static void clearExternalCache(Context context) {
		String state = Environment.getExternalStorageState();
		//判断是否安装了SD卡，并且可读
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File externalCacheDir = context.getExternalCacheDir();
			PathUtils.clearDirectory(externalCacheDir);
		}
	}

	private static void clearFilesDir(Context context) {
		PathUtils.clearDirectory(context.getFilesDir());
	}

	private static void clearCacheDir(Context context) {
		PathUtils.clearDirectory(context.getCacheDir());
	}

    private static void clearSharedPrefs(Context context) {
        // The prefs directory path is built under getFilesDir, followed by "/data/", the package
        // name and "/shared_prefs".
        String path = context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/shared_prefs";
		PathUtils.clearDirectory(new File(path));
    }

}
