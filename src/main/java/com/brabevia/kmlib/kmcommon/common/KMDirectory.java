/*
 * Directory helpers built on java.io.File and KMFile: path normalising, existence checks,
 * creation, deletion, filtered cleanup, renaming of .tmp files and recursive moves. safePath gives
 * every directory path a trailing separator, and union and move rely on it to append child names
 * directly. Most failures are logged or swallowed and reported as false, zero or an empty array
 * rather than thrown.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对文件目录的一些操作进行了封装
 */
public abstract class KMDirectory {

    public static final KMLog Log = KMLog.getLog("KMCommon");

    /**
     * 目录尾部保持统一处理,方便路径的组合
     *
     * @param path 目录地址
     * @return 以分隔符结尾的路径，缺少时补上分隔符
     */
    public static String safePath(String path) {
        // Null and empty pass through unchanged, which is why union swaps null for "".
        if (TextUtils.isEmpty(path)) {
            return path;
        }

        // E.g. "/sdcard/a" becomes "/sdcard/a/", and "/sdcard/a/" is kept as is.
        return !path.endsWith(File.separator) ? path + File.separator : path;
    }

    /**
     * 判定目录是否存在
     *
     * @param pathName 目录名
     * @return true 存在 否则 false
     */
    public static boolean exists(String pathName) {
        if (TextUtils.isEmpty(pathName)) {
            return false;
        }
        try {
            return exists(new File(pathName));
        } catch (Exception e) {
            Log.e("KMDirectory.exists(%s) failed for %s", pathName, e.toString());
            return false;
        }

    }

    /**
     * 判定目录是否存在
     *
     * @param file 目录
     * @return true 存在
     */
    public static boolean exists(File file) {
        try {
            // A plain file at the path counts as not existing.
            return file.exists() && file.isDirectory();
        } catch (Exception e) {
            Log.e("KMDirectory.exists(%s) failed for %s", file.getPath(), e.toString());
            return false;
        }
    }

    /**
     * @param path 目录路径
     * @param rest 后续路径
     * @return 以分隔符结尾的组合路径，后续路径开头的分隔符会被去掉
     */
    public static String union(String path, Object... rest) {
        path = safePath(path);
        if (path == null) {
            path = "";
        }
        // Null entries are skipped; e.g. union("/a", "/b", "c") gives "/a/", then "/a/b/", then
        // "/a/b/c/".
        for (Object obj : rest) {
            if (obj != null) {
                String tmp = obj.toString();
                // Only one leading separator is stripped, so "//b" keeps one of its slashes.
                if (tmp.startsWith(File.separator)) {
                    tmp = tmp.substring(File.separator.length());
                }
                tmp = safePath(path + tmp);
                path = tmp;
            }
        }
        return path;
    }

    /**
     * 创建目录
     *
     * @param dest 目录地址
     * @return 创建失败返回 false，否则返回 true，true 也包含目录已经存在的情况
     */
    public static boolean create(String dest) {
        if (TextUtils.isEmpty(dest)) {
            return false;
        }
        try {
            File file = new File(dest);
            // mkdirs also creates missing parents. It returns false when a plain file already sits
            // at the path, because exists reports false for it.
            return !exists(file) ? file.mkdirs() : true;
        } catch (Throwable e) {
            Log.e("KMDirectory.create(%s) failed for %s", dest, e.toString());
            return false;
        }
    }

    /**
     * 删除目录，包含子文件夹
     *
     * @param file 目录地址
     * @return true 删除成功
     */
    public static boolean delete(String file) {
        return delete(file, true);
    }

    /**
     * 删除目录
     *
     * @param file     目录地址
     * @param isRemove true remove file class
     * @return true 删除成功
     */
    public static boolean delete(String file, boolean isRemove) {
        try {
            return KMFile.delete(new File(file), isRemove);
        } catch (Throwable e) {
            Log.e("KMDirectory.delete(%s, %s) failed for %s", file, isRemove, e.toString());
            return false;
        }
    }

    /**
     * 删除目录下的文件，不包含子文件夹
     *
     * @param dir        目录
     * @param regRule    正则表达式
     * @param checkWhole true 删除文件名匹配 regRule 的，false 删除不匹配的
     * @return 删除文件的个数
     */
    public static int deleteFiles(String dir, String regRule, boolean checkWhole) {
        int ret = 0;
        // Entries come unsorted and only from dir itself; a missing dir yields an empty array and
        // 0.
        File[] files = listFiles(dir, false);
        if (files != null && files.length > 0) {
            Pattern p = KMFile.getPattern(regRule);
            int count = files.length;

            for (int i = 0; i < count; ++i) {
                File file = files[i];
                Matcher m = p.matcher(file.getName());
                // An entry is deleted when whether its whole name matches the pattern equals
                // checkWhole; only successful deletes are counted.
                if (m.matches() == checkWhole && KMFile.delete(file)) {
                    ++ret;
                }
            }

            return ret;
        } else {
            return 0;
        }
    }

    /**
     * 将目录下所有文件移除一下.tmp的文件扩展名
     *
     * @param dir 目录
     * @return 移除的文件个数
     */
    public static int removeTmpExtNames(String dir) {
        int ret = 0;
        File[] files = listFiles(dir, false);
        if (files != null && files.length > 0) {
            int count = files.length;

            for (int i = 0; i < count; ++i) {
                File f = files[i];
                String fpath = f.getAbsolutePath();
                String ext = KMFile.getExtName(fpath);
                // Compared case-insensitively, so a.TMP also counts.
                if (ext.equalsIgnoreCase(".tmp")) {
                    // The target path comes from KMFile.compFileName with an empty extension
                    // argument; only successful moves are counted.
                    String dest = KMFile.compFileName(fpath, null, "");
                    if (KMFile.move(fpath, dest)) {
                        ++ret;
                    }
                }
            }

            return ret;
        } else {
            return 0;
        }
    }

    /**
     * 移动目录
     *
     * @param src  源目录
     * @param dest 目标目录
     * @return true 移动成功 转移目标存在不在移动的
     */
    public static boolean move(String src, String dest) {
        if (TextUtils.isEmpty(src)) {
            return false;
        } else if (TextUtils.isEmpty(dest)) {
            return false;
        } else if (!exists(src)) {
            return false;
        } else {
            src = safePath(src);
            dest = safePath(dest);
            // The paths are compared case-insensitively after normalising, and equal paths count
            // as a successful move without touching anything.
            if (src.equalsIgnoreCase(dest)) {
                return true;
            } else {
                // dest is created first. Files are then moved with KMFile.move and subdirectories
                // by recursion into dest plus the child's name.
                if (create(dest)) {
                    File[] children = (new File(src)).listFiles();
                    int count = children.length;
                    boolean ok = true;

                    for (int i = 0; i < count; ++i) {
                        File file = children[i];
                        if (file.isFile()) {
                            ok &= KMFile.move(file.getAbsolutePath(), dest + file.getName());
                        } else if (file.isDirectory()) {
                            ok &= move(file.getAbsolutePath(), dest + file.getName());
                        }
                    }

                    // The source is deleted only if every child moved; otherwise whatever moved
                    // stays at dest and false is returned.
                    if (ok) {
                        delete(src);
                    }
                    return ok;
                }

                return false;
            }
        }
    }

    /**
     * 列出目录下所有文件
     *
     * @param src 源目录
     * @return 文件集合 如果错误返回 Empty 数组
     */
    public static File[] listFiles(String src) {
        return listFiles(src, true);
    }

    /**
     * 列出目录下所有文件
     *
     * @param src    源目录
     * @param doSort 是否排序
     * @return 文件集合 如果错误返回 Empty 数组
     */
    public static File[] listFiles(String src, boolean doSort) {
        try {
            File[] ret = (new File(src)).listFiles();
            if (doSort) {
                ret = KMFile.dosort(ret);
            }

            // File.listFiles gives null for a missing or non-directory path, so callers get an
            // empty array instead and never null.
            if (ret != null) {
                return ret;
            }
        } catch (Throwable e) {
        }

        return new File[0];
    }
}
