package app;

import com.brabevia.kmeditor.AppConfig;

import java.io.File;

/**
 * The folders of the label files under AppConfig's root. Each user has a folder named by uid; an
 * empty uid names the common folder ("common"). Every folder returned ends in "/".
 */
public class AppPaths {
    public static final String IMAGE_EXT = ".png";
    public static final String defaultExt = ".xlsd";

    private static String uid = "";

    private static String folder(String uid) {
        return AppConfig.getRootDir() + (uid == null || uid.isEmpty() ? "common" : uid) + "/";
    }

    public static void setUid(String uid) {
        AppPaths.uid = uid;
    }

    public static void initUserDir(String uid) {
        setUid(uid);
        new File(getUserPath(uid)).mkdirs();
        new File(getDataDir(uid)).mkdirs();
    }

    public static String getRootDir() {
        return AppConfig.getRootDir();
    }

    public static String getFontDir() {
        return AppConfig.getRootDir() + "fonts/";
    }

    public static String getUserDir(String uid) {
        return folder(uid);
    }

    public static String getUserRootDir(String uid) {
        return folder(uid);
    }

    public static String getModelDir(String uid) {
        return folder(uid);
    }

    public static String getDocDir(String uid) {
        return folder(uid);
    }

    // 标签文件
    public static String getUserPath(String uid) {
        return folder(uid) + "labels/";
    }

    public static String getLabelDir(String uid) {
        return getUserPath(uid);
    }

    // 数据文件
    public static String getDataDir(String uid) {
        return folder(uid) + "data/";
    }

    public static String getDataPath(String uid) {
        return getDataDir(uid);
    }

    public static String getDatasourceDir(String uid) {
        return getDataDir(uid);
    }

    public static String getHistoryDir(String uid) {
        return folder(uid) + "his/";
    }

    public static String getProjectFolder(String uid) {
        return folder(uid) + "project/";
    }

    // An absolute path stays, another name is a folder under the root.
    public static String resolveDir(String dir) {
        String path = dir.startsWith("/") ? dir : AppConfig.getRootDir() + dir;
        return path.endsWith("/") ? path : path + "/";
    }

    // A full URL passes through; an action is joined to the server address.
    public static String buildUrl(String action) {
        if (action.startsWith("http://") || action.startsWith("https://")) {
            return action;
        }
        return AppConfig.serverUrl + (action.startsWith("/") ? "" : "/") + action;
    }
}
