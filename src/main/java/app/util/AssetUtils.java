/*
 * Pulls bundled content out of the Android AssetManager: copying an asset file or directory tree
 * onto the file system, listing the names in one asset directory that match a wildcard, and
 * loading a text asset as one string. The methods share nothing except the logger. Failures come
 * back as false, null or partial text instead of exceptions.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 资产文件工具<br/>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class AssetUtils {
    /** 本应用程序相关的记录器 */
    public static final Logger logger = Logger.getLogger("KMCommon");

    /**
     * 复制assets目录下内置文件到指定路径，如果覆盖标志为true，就无条件覆盖相同文件，否则相同文件不给予覆盖<br/>
     */
    public static boolean copyAssets(Context context, String source, String target, boolean overwrite) {
        try {
            // A non-empty listing marks source as a directory to mirror recursively; a null or
            // empty listing sends it down the single-file branch.
            String[] fileNames = context.getAssets().list(source);
            if (fileNames != null && fileNames.length > 0) {
                File file = new File(target);
                boolean success = true;
                if (!file.exists()) {
                    success = file.mkdirs();
                }
                if (!success) {
                    return false;
                }
                for (String fileName : fileNames) {
                    // The first failing child stops the copy and returns false, and files already
                    // copied stay in place.
                    if (!copyAssets(context, source + "/" + fileName, target + "/" + fileName, overwrite)) {
                        return false;
                    }
                }
            }
            else {
                File outFile = new File(target);

                // With overwrite false, an existing target counts as success and is left as is,
                // even if it is outdated.
                if (outFile.exists() && !overwrite) {
                    return true;
                }

                try (InputStream is = context.getAssets().open(source);
                     FileOutputStream fos = new FileOutputStream(outFile)) {

                    byte[] buf = new byte[1024];
                    int byteCount;
                    // Only byteCount bytes are written, so the final short read adds no stale data
                    // from the buffer.
                    while ((byteCount = is.read(buf)) != -1) {
                        fos.write(buf, 0, byteCount);
                    }
                    fos.flush();
                }
            }
            return true;

        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and becomes false.
            MessageLog.logPlain("拷贝内置文件报错" + e.getMessage());
            return false;
        }
    }

    /**
     * 列出指定资产目录中与文件名通配符匹配的文件。<br/>
     */
    public static ArrayList<String> listAssetFiles(String assetName) {
        Context context = KMApplication.getAppContext();
        if (context == null) {
            return null;
        }

        // A null argument means the asset root, and an empty file part becomes '*', so every entry
        // in that directory matches.
        if (assetName == null) {
            assetName = "";
        }
        String targetDir = FileUtils2.getParentPath(assetName);
        String fileName = FileUtils2.getFileName(assetName);
        if(TextUtils.isEmpty(fileName)){
            fileName = "*";
        }
        Pattern pattern = FileUtils2.globToPattern(fileName);
        try {
            ArrayList<String> result = new ArrayList<>();
            String[] list = context.getAssets().list(targetDir);
            if(list != null && list.length >0){
                for(String name : list){
                    if(pattern.matcher(name).matches()){
                        // Entries are targetDir followed directly by the name, with no separator
                        // inserted here.
                        result.add(targetDir + name);
                    }
                }
            }
            return result;
        } catch (Throwable ex) {
            logger.infoFormatted("KMAssets.getFiles(%s) failed for %s", assetName, ex.toString());
            return null;
        }
    }

    /**
     * 读取位于assets目录下纯文本文件的内容
     *
     * @param context   上下文
     * @param assetName assets资产文件名称，本文件应位于assets目录下
     * @return 资产文件中的文本文字内容
     */
    public static String readAssetText(Context context, String assetName) {
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            try (BufferedReader bfReader = new BufferedReader(new InputStreamReader(am.open(assetName)))) {
                String line;
                while ((line = bfReader.readLine()) != null) {
                    // readLine drops line endings and none is put back, so an asset holding "a\nb"
                    // yields "ab".
                    builder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException the text read so far is returned, which is empty if the open itself
        // failed.
        return builder.toString();
    }
}
