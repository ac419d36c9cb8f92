/*
 * Static helpers that read files from the Context's assets. They never throw on IOException: each
 * returns a fallback instead, either the caller's default or null. getTextFromFile builds on
 * loadFile, which reads the whole asset into memory.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取assets中的文件：配置(key=value)、文本、图片、字节
 */
public class AssetsReader {

    /**
     * Reads the asset as a Properties file. If the key is missing, the trimmed default is
     * returned. If the asset cannot be opened or read, the default is returned as given.
     */
    public static String getConfig(Context ctx, String fileName, String key, String def) {
        try (InputStream in = ctx.getAssets().open(fileName)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key, def).trim();
        } catch (IOException e) {
            return def;
        }
    }

    public static String getTextFromFile(Context ctx, String fileName, String encoding, String def) {
        byte[] bytes = loadFile(ctx, fileName);
        if (bytes == null) return def;
        // An unknown encoding name throws UnsupportedEncodingException, a subclass of IOException,
        // so it also falls back to def.
        try {
            return new String(bytes, encoding);
        } catch (IOException e) {
            return def;
        }
    }

    /**
     * Returns null if the asset cannot be opened. BitmapFactory also returns null when the bytes
     * are not a decodable image.
     */
    public static Bitmap loadBitmap(Context ctx, String fileName) {
        try (InputStream in = ctx.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadFile(Context ctx, String fileName) {
        try (InputStream in = ctx.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 4 KB chunks until read stops returning data. A 10,000-byte
            // asset takes three reads: 4096, 4096 and 1808 bytes.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
