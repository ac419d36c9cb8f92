/*
 * Keeps the previously connected readers in one preference string, one line per reader with
 * address and name separated by a tab. load parses the string back into pairs, and save rewrites
 * the whole string. appendToFile is a separate helper that writes text to a file.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import app.util.Logger;
import app.util.PrefsHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Readers connected before, most recent first, as {address, name} pairs kept in the preferences.
 */
public class DeviceHistory {
    private static final String KEY = "RFID_DEVICE_HISTORY";

    public static List<String[]> load() {
        List<String[]> list = new ArrayList<>();
        for (String line : PrefsHelper.getInstance().getString(KEY, "").split("\n")) {
            // Lines without a tab are skipped, including the single empty line produced by an
            // unset value, so nothing saved gives an empty list. The limit of 2 keeps any further
            // tabs inside the name.
            if (line.contains("\t")) list.add(line.split("\t", 2));
        }
        return list;
    }

    public static void save(List<String[]> list) {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : list) {
            // Each pair needs at least two entries. A tab or newline inside a value would split
            // differently when the string is loaded.
            sb.append(pair[0]).append('\t').append(pair[1]).append('\n');
        }
        PrefsHelper.getInstance().putString(KEY, sb.toString());
    }

    public static void appendToFile(String path, String text, boolean append) {
        File file = new File(path);
        // Missing parent directories are created first. When append is false, the file is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Logger.logPlain("写文件失败:" + e.getMessage());
        }
    }
}
