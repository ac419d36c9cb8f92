/*
 * Holds process-wide settings as mutable static fields and builds every storage path from one root
 * folder. The server address is resolved once through KMConfig.serverUrl when the class loads, and
 * each endpoint string is concatenated from it at that moment. The path getters read rootDir on
 * each call. A root set by setRootDir or initRootDir therefore reaches every later call, while
 * anything built before keeps the default external-storage root. initRootDir sets the root,
 * creates the database and misc folders and clears plain files from temp. The instance only
 * forwards to the application's prefix and suffix helpers.
 */
package com.brabevia.kmeditor;

import android.os.Environment;

import com.brabevia.kmlib.kmapi.KMConfig;

import java.io.File;

import app.util.KMApplication;

/**
 * Settings of the newer code, in static fields like KMConfig: edition flags, the printer monitor,
 * the server addresses (KMConfig.serverUrl points them at another host) and the folders under
 * <external storage>/KMUserApp.
 */
public class AppConfig {
    public static boolean advancedEdition = true;       // 高级版本 (KMConfig.bNEWVERSION)
    public static boolean a4Mode = false;               // KMConfig.bDEBUG
    public static boolean debugMode = false;
    public static boolean extraFlag = false;            // 显示日志
    public static boolean canDragView = false;          // KMConfig.bEditViewMovable
    public static boolean sLevelEnabled = false;        // 设置 "_S_LEVEL"
    public static boolean otherPrintersEnabled = true;
    public static boolean checkVersion = true;
    public static boolean autoUpdate = true;            // 保存打印历史
    public static int printMode = 0;                    // RFID 读写器 (KMConfig.rfidType)
    public static int maxLength = 3000;                 // banner delaytime ,ms
    public static String defaultUserId = "1234567890";  // 一维码缺省内容
    public static String defaultToken = "1234567890";   // 二维码缺省内容

    // 打印机监视 (KMConfig.kmautomonitorPrinter, kmkeepAuto, keepMonitorDelayOnline/Offline)
    public static boolean netCheckEnabled = true;
    public static boolean cacheEnabled = true;
    /**
     * Ten times connectTimeout; both are plain numbers here, and their unit is set by whatever
     * reads them.
     */
    public static long readTimeout = 600000;
    public static long connectTimeout = 60000;

    /**
     * Read once at class load; each URL below copies the value at that moment, so reassigning
     * serverUrl later does not change them.
     */
    public static String serverUrl = KMConfig.serverUrl("http://203.0.113.10:8085");
    public static String fileUrl = serverUrl + "/file";
    public static String fileDownUrl = serverUrl + "/file/down";
    public static String fileUpUrl = serverUrl + "/file/up";
    public static String fileListUrl = serverUrl + "/file/list";
    /**
     * The model endpoints are the same strings as the file endpoints, not separate server paths.
     */
    public static String modelListUrl = fileListUrl;
    public static String modelDownloadUrl = fileDownUrl;
    public static String modelUploadUrl = fileUpUrl;
    public static String favouriteUpUrl = serverUrl + "/favourite/up2";
    public static String favouriteListUrl = serverUrl + "/favourite/list2";
    public static String favouriteDownUrl = serverUrl + "/favourite/down";
    public static String favouriteShareUrl = serverUrl + "/favourite/share";
    public static String favouriteDelUrl = serverUrl + "/favourite/del";
    public static String bannersUrl = serverUrl + "/getBanners";
    public static String chainUploadImgUrl = serverUrl + "/appchain/upImg";

    /**
     * Eager singleton with no fields of its own; it exists so the instance methods below can be
     * called.
     */
    private static final AppConfig instance = new AppConfig();
    // <外部存储>/KMUserApp
    private static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KMUserApp";

    public static AppConfig getInstance() {
        return instance;
    }

    // 应用的本地前缀与服务器后缀 (KMApplication.setPrefix/setSuffix)
    public String withPrefix(String text) {
        // Forwards to the application singleton, which AppKMEditor sets up in onCreate with the
        // misc folder as prefix and the server address as suffix.
        return KMApplication.getInstance().withPrefix(text);
    }

    public String withSuffix(String text) {
        return KMApplication.getInstance().withSuffix(text);
    }

    public static void setRootDir(String storageDir) {
        // Only rebinds the path; nothing is created on disk, and "/KMUserApp" is always appended,
        // e.g. "/sdcard" gives "/sdcard/KMUserApp".
        rootDir = storageDir + "/KMUserApp";
    }

    /**
     * Sets the root and makes its folders; the temp folder is emptied, as KMConfig.setContentPath
     * does.
     */
    public static void initRootDir(String storageDir) {
        // The root must change first because every getter used below reads it.
        setRootDir(storageDir);
        new File(getDatabaseDir()).mkdirs();
        new File(getMiscDir()).mkdirs();
        File temp = new File(getTempDir());
        // listFiles returns null when the folder does not exist yet, e.g. on first run, hence the
        // check.
        File[] files = temp.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files are deleted; subfolders and their contents stay, and a failed
                // delete is ignored.
                if (file.isFile()) file.delete();
            }
        }
        // Created after the clearing so the folder exists even on first run.
        temp.mkdirs();
    }

    public static String getUserAppDir() {
        return rootDir;
    }

    // Ends in "/".
    public static String getRootDir() {
        // getUserAppDir has no trailing slash and this one adds it; every concatenation below
        // relies on that slash.
        return rootDir + "/";
    }

    public static String getDatabaseDir() {
        // No trailing slash, unlike the misc, temp and other folders below.
        return getRootDir() + "database";
    }

    public static String getDatabasePath(String uid, String projectId) {
        // E.g. uid "u1" and projectId "p2" give <root>/appchain/u1/p2.db; the folder is not
        // created here.
        return getAppChainDir(uid) + "/" + projectId + ".db";
    }

    public static String getAppChainDir(String uid) {
        return getRootDir() + "appchain/" + uid;
    }

    public static String getFieldLayout(String dir, String name) {
        // A plain join with "/"; dir is used as given and need not lie under the root.
        return dir + "/" + name;
    }

    // The folders below end in "/".
    public static String getMiscDir() {
        return getRootDir() + "misc/";
    }

    public static String getTempDir() {
        return getRootDir() + "temp/";
    }

    public static String getDownloadDir() {
        return getRootDir() + "download/";
    }

    public static String getSamplesDir() {
        return getRootDir() + "templetes/";
    }

    public static String getSamplesPath() {
        return getSamplesDir();
    }

    public static String getPhotoDir() {
        // Photos share the temp folder, so initRootDir's clearing removes them.
        return getTempDir();
    }

    public static String getPhotoPath() {
        // Fixed name, so each capture overwrites the previous one; getCameraFilePath returns this
        // same path.
        return getTempDir() + "tempphoto.jpg";
    }

    public static String getCameraFilePath() {
        return getPhotoPath();
    }

    public static String getCropFilePath() {
        return getTempDir() + "tempphotocrop.jpg";
    }

    // A new file name in the temp folder, e.g. ".png" gives ".../temp/1700000000000.png".
    public static String getTempPath(String ext) {
        return getTempDir() + System.currentTimeMillis() + ext;
    }

    public static String getExportPath(String ext) {
        // Unlike the temp getters, this creates the export folder on every call.
        File dir = new File(getRootDir() + "export/");
        dir.mkdirs();
        // File.getPath drops the trailing separator, so "/" is added back before the timestamped
        // name.
        return dir.getPath() + "/" + System.currentTimeMillis() + ext;
    }
}
