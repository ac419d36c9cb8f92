package com.brabevia.kmlib.kmcommon.common;

import java.io.File;

import app.util.Md5Utils;

/**
 * The kmlib name of app.util.Md5Utils.
 */
public abstract class KMMD5 extends Md5Utils {

    public static String getFileMD5(File file) {
        return md5(file);
    }
}
