/*
 * Computes a file's MD5 digest by streaming it in 1024-byte chunks and returns the hex string from
 * StringUtils.bytesToHex.
 */
package app.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5计算
 */
@SuppressLint("DefaultLocale")
public abstract class Md5Utils {
    static {
        // 注册本类使用的Logger
        Logger.getLogger("KMCommon");
    }

    /**
     * 计算指定文件的MD5,不是普通文件或读取失败时返回null
     */
    public static String md5(File file) {
        // Directories and missing paths return null before any stream opens. A read or digest
        // failure is logged with the file name and also returns null.
        if (!file.isFile()) return null;
        MessageDigest digest;
        byte buffer[] = new byte[1024];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            MessageLog.logPlain("计算MD5:" + file.getName());
            return null;
        }
        return StringUtils.bytesToHex(digest.digest());
    }
}
