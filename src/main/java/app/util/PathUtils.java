/*
 * Small file-system helpers for clearing, creating and deleting directories, checking that a path
 * is an existing directory, and appending a separator. Failures become return values.
 * createDirectory, deleteDirectory and isDirectory log what they catch through the shared log
 * field.
 */
package app.util;

import android.text.TextUtils;

import java.io.File;

/**
 * 和路径/目录相关的操作
 */
public abstract class PathUtils {
    public static final Logger log = Logger.getLogger("KMCommon");

    /**
     * 清空指定的目录
     *
     * @param directory 文件夹
     * @return 删除成功的文件数量
     */
    public static int clearDirectory(File directory) {
        int d = 0; // 删除成功的文件数量
        if (null == directory) return d;
        // Only direct entries are deleted, and File.delete fails on a subdirectory that still has
        // contents, so such entries are logged and not counted. The summary line is logged even
        // when the directory does not exist.
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (File file : files) {
                    if (file.delete()) {
                        d++;
                    } else {
                        MessageLog.logPlain("无法删除文件" + file.toString());
                    }
                }
            }
        }
        MessageLog.logPlain("清空目录：" + directory.getPath() + ":" + d);
        return d;
    }

    /**
     * 增加路径后面的分割符号
     */
    public static String withTrailingSeparator(String dir) {
        // Null and empty input are returned unchanged, and a path already ending in the separator
        // gets no second one.
        if (TextUtils.isEmpty(dir)) return dir;
        if (!dir.endsWith(File.separator)) dir += File.separator;
        return dir;
    }


    /**
     * 创建目录
     *
     * @param path 创建的完整路径
     * @return {@code true}创建成功或已存在, {@code false}创建失败
     */
    public static boolean createDirectory(String path) {
        if (TextUtils.isEmpty(path)) return false;
        try {
            File f = new File(path);
            // mkdirs also creates missing parents. An existing directory counts as success without
            // calling it.
            if (!isDirectory(f) && !f.mkdirs()) return false;
            return true;
        } catch (Throwable t) {
            log.errorFormatted("KMDirectory.create(%s) failed for %s", path, t.getMessage());
        }
        return false;
    }

    /**
     * 删除指定路径的目录
     *
     * @param path      待删除的文件路径
     * @param recursive 是否递归删除
     * @return {@code true}删除成功, {@code false}删除失败
     */
    public static boolean deleteDirectory(String path, boolean recursive) {
        try {
            // Any throwable from the tree delete is logged with the path and flag and reported as
            // false.
            return FileUtils2.deleteFileTree(new File(path), recursive);
        } catch (Throwable t) {
            log.errorFormatted("KMDirectory.delete(%s, %s) failed for %s", path, recursive, t.toString());
        }
        return false;
    }

    /**
     * 删除指定路径的目录
     *
     * @param path 待删除的文件路径
     * @return {@code true}删除成功, {@code false}删除失败
     **/
    public static boolean deleteDirectory(String path) {
        return deleteDirectory(path, true);
    }


    /**
     * 检测指定的文件是否是一个有效的目录
     */
    public static boolean isDirectory(File file) {
        try {
            return file.exists() && file.isDirectory();
        } catch (Exception e) {
            log.errorFormatted("KMDirectory.exists(%s) failed for %s", file.getPath(), e.getMessage());
        }
        return false;
    }
}
