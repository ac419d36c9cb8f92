/*
 * Packs a label into one string: its XML file's text, a newline, then its PNG image encoded as
 * Base64. Both files share a base path built from the label folder and the label name. A missing
 * XML file yields an empty string.
 */
package com.brabevia.kmeditor.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Xlsd
{
    //将XML打包为XLSD文件
    public static String XMLtoXLSD(String labelName) {


        String fileName = KMConfig.getLabelPath() + labelName;
        // 读取 xml文件
        File xmlFile = new File(fileName + ".xml");
        if (!xmlFile.exists()) {
            return "";
        }

        // 获取xml数据
        StringBuilder xlsd = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
            String line = null;
            // readLine strips line terminators, so the XML lines are joined with no separators
            // between them.
            while ((line = reader.readLine()) != null) {
                xlsd.append(line);
            }
            reader.close();
        } catch (Exception e) {
            // A read error is printed, and whatever text was read so far is still packed.
            e.printStackTrace();
        }

        xlsd.append("\n");

        String strBase64 = Base64Utils.bitmapToBase64(BitmapFactory.decodeFile(fileName + ".png"), Bitmap.CompressFormat.PNG);
        xlsd.append(strBase64);

        return xlsd.toString();
    }
}
