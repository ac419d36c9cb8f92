/*
 * Wraps a named SharedPreferences file around KMini, adding typed getters and chainable put
 * methods. getInstance shares one helper for the app-label file, and the constructor opens any
 * other name. Chaining put*2 calls stages several values for a single commit.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brabevia.kmlib.kmcommon.common.KMini;

/**
 * KMini under the newer names. The put*2 methods only stage changes in the shared editor (written
 * by commit); putString, putBoolean and putLong write at once.
 */
public class PrefsHelper extends KMini {
    /**
     * Built on the first getInstance call and reused afterwards, so it keeps the app label that
     * was read at that moment.
     */
    private static PrefsHelper instance = null;
    private final SharedPreferences prefs;

    // 缺省存储文件以应用名称命名
    public static PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper(KMApplication.getAppLabel());
        }
        return instance;
    }

    public PrefsHelper(String fileName) {
        super(fileName);
        // Requires KMApplication.getApplication to be non-null; otherwise this line throws
        // NullPointerException.
        prefs = KMApplication.getApplication().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getBool(key, defValue);
    }

    public byte getByte(String key, byte defValue) {
        // Bytes are stored as ints and narrowed on read, so a stored 300 comes back as 44;
        // defValue is widened to int first.
        return (byte) getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public PrefsHelper putString2(String key, String value) {
        putStr(key, value);
        return this;
    }

    public PrefsHelper putInt2(String key, int value) {
        putInt(key, value);
        return this;
    }

    public PrefsHelper putBoolean2(String key, boolean value) {
        putBool(key, value);
        return this;
    }

    public PrefsHelper putFloat2(String key, float value) {
        putFloat(key, value);
        return this;
    }

    public PrefsHelper putLong2(String key, long value) {
        enteredit().putLong(key, value);
        return this;
    }

    public PrefsHelper putByte(String key, byte value) {
        // Stored as an int, so getByte reads the same value back; for example, -1 stays -1.
        putInt(key, value);
        return this;
    }

    public void putString(String key, String value) {
        putString2(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        putBoolean2(key, value).commit();
    }

    public void putLong(String key, long value) {
        putLong2(key, value).commit();
    }
}
