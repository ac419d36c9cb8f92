/*
 * Converts ModelLabel objects to and from XML through the DOM and a Transformer, and loads labels
 * or preview bitmaps from files chosen by suffix. An .xlsd file is read as lines: the label name,
 * its size as two numbers, the label XML, a Base64 preview image and an optional DataTable XML.
 * ModelLabel.fromXmlStream does the label parsing, while this class opens the files, picks the
 * format and supplies default labels. savePng writes previews into the label path.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class LabelXml {

    /**
     * 利用XML的序列化操作,实现对标签的clone
     */
    public static ModelLabel cloneLabel(ModelLabel lbl) {
        String xmlstr = LabelToXmlString(lbl);
        return loadFromXmlStr(xmlstr);
    }

    /**
     * Writes the label's DOM straight to xmlfile; returns false, with the stack trace printed, if
     * the builder or the transformer fails.
     */
    public static boolean LabelToXmlFile(ModelLabel label, File xmlfile) {
        // 生成xml文件
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            label.toXml(doc);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(xmlfile);
            transformer.transform(source, result);
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same steps as LabelToXmlFile but into memory, returning "" on failure; the string uses the
     * platform default charset.
     */
    public static String LabelToXmlString(ModelLabel label) {
        // 生成xml字符串
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            label.toXml(doc);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(bo);
            transformer.transform(source, result);
            return bo.toString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The placeholder label is passed to fromXmlStream and its result is returned; any exception
     * gives null.
     */
    public static ModelLabel loadFromXmlStr(String s) {
        //先生成label
        ModelLabel label = new ModelLabel("", -1, -1);
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(s.getBytes());
            return label.fromXmlStream(buffer);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a preview by suffix, case-sensitive: .png and .jpg are loaded directly, and .xlsd
     * yields the Base64 image on its fourth line. For .xml it uses a .png beside the file or else
     * renders the label. Any other suffix, or a failure, gives null.
     */
    public static Bitmap loadPngFromPath(String fullpath) {
        if (TextUtils.isEmpty(fullpath)) return null;

        if (fullpath.endsWith(".png") || fullpath.endsWith(".jpg")) {
            return KMBitmap.loadBmpFromFile(fullpath);
        } else if (fullpath.endsWith(".xlsd")) {//分解XML和PNG
            List<String> strings = new ArrayList<>();
            try {
                InputStreamReader files = new InputStreamReader(new FileInputStream(fullpath), "UTF8");
                BufferedReader br = new BufferedReader(files);
                String stemp;
                while ((stemp = br.readLine()) != null) {
                    //结果集
                    strings.add(stemp);
                }
                files.close();

                //读取图片
                if (strings.size() > 3) {
                    // Flag 0 is Base64.DEFAULT; a malformed string throws
                    // IllegalArgumentException, which is caught below.
                    byte[] bMap = Base64.decode(strings.get(3), 0);
                    Bitmap image = BitmapFactory.decodeByteArray(bMap, 0, bMap.length);
                    return image;
                }
            } catch (IOException | IllegalArgumentException a) {
                Clog.v("9001-读取预览图失败:" + a.getMessage());
            }
        } else if (fullpath.endsWith(".xml")) {
            // replace changes every ".xml" in the path, so /labels/a.xml looks for /labels/a.png.
            String pngpath = fullpath.replace(".xml", ".png");
            File pngPathFile = new File(pngpath);
            if (pngPathFile.exists()) {
                return KMBitmap.loadBmpFromFile(pngpath);
            } else {
                //从xml中加载生成图片
                ModelLabel label;
                // Rendering needs the XML to parse; loadFromXml starts from a 100 by 100 label.
                if (null != (label = loadFromXml(null, fullpath))) {
                    return label.createLabelBitmap();
                } else return null;
            }
        }
        return null;
    }

    public static ModelLabel loadLabelFromFile(String fullpath) {
        return loadLabelFromFile(fullpath, null);
    }

    /**
     * Loads a file into the given label, or into a new one when it is null. Only .png, .xlsd and
     * .xml are handled; other suffixes (.jpg included), a missing file or an exception give null.
     */
    public static ModelLabel loadLabelFromFile(String fullpath, ModelLabel label) {

        File pathFile = new File(fullpath);

        if (!pathFile.exists())
            return null;

        try {
            if (fullpath.endsWith(".png")) {
                Bitmap bmp = loadPngFromPath(fullpath);
                if(bmp==null)
                	return null;
                if (label == null)
                    label = new ModelLabel("", bmp.getWidth() / 8, bmp.getHeight() / 8);
                // The image is kept as a Base64 string in backGroundBMP.
                label.backGroundBMP = Base64Utils.bitmapToBase64(bmp, false);
                return label;
            } else if (fullpath.endsWith(".xlsd")) {//分解XML和PNG
                return loadFromXlsd(label, fullpath);
            } else if (fullpath.endsWith(".xml")) {
                return loadFromXml(label, fullpath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static ModelLabel loadFromXlsd(ModelLabel label, String fullpath) {

        try {
            InputStream inputStream = new FileInputStream(fullpath);
            return loadXlsdFromStream(label, inputStream);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static ModelLabel loadXlsdFromStream(ModelLabel label, InputStream inputStream) {

        List<String> strings = new ArrayList<>();
        try {
            InputStreamReader files = new InputStreamReader(inputStream, "UTF8");
            BufferedReader br = new BufferedReader(files);
            String stemp;
            while ((stemp = br.readLine()) != null) {
                //结果集
                strings.add(stemp);
            }
            files.close();
            if (label == null) {
                //获得label名称
                String labelname = strings.get(0);

                //拆分字符串
                String[] mm = strings.get(1).split("[|x]");
                // The size line splits on '|' or a lowercase 'x', so "60x40" gives width 60 and
                // height 40; any further parts are ignored.
                float width = Float.parseFloat(mm[0]);
                float height = Float.parseFloat(mm[1]);

                //创建label
                label = new ModelLabel(labelname, width, height);
            }

            if (strings.size() > 2) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(strings.get(2).getBytes());
                label.fromXmlStream(buffer);
            } else {
                Clog.v("读取XLSD,内容出错:");
            }

            //读取图片
            if (strings.size() > 3) {
                try {
                    byte[] bMap = Base64.decode(strings.get(3), 0);
                    Bitmap image = BitmapFactory.decodeByteArray(bMap, 0, bMap.length);
                } catch (Exception e) {
                    //这里不需要处理图片错误
                    Clog.v("无图片" + e.getMessage());
                }
            }

            //读取数据源
            if (strings.size() > 4) {
                String dat = strings.get(4);
                if (!TextUtils.isEmpty(dat)) {
                    label.datasrc = new DataTable();
                    label.datasrc.fromXml(dat);
                }
            }
        } catch (Exception e) {
            Clog.v("读取XLSD,内容出错:" + e.getMessage());
        }

        return label;
    }

    /**
     * Loads into the given label or a new 100 by 100 one; a missing file shows a toast, and any
     * read or parse error returns null.
     */
    private static ModelLabel loadFromXml(ModelLabel label, String fullpath) {
        //从xml文件中加载Label
        if (label == null)
            label = new ModelLabel("", 100, 100);

        File pathfile = new File(fullpath);
        if (!pathfile.exists()) {
            KMToast.show("读取XML文件错误");
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(pathfile);
            return label.fromXmlStream(fileInputStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves a bitmap as <label path>/<filename>.png, creating the folder and replacing any
     * existing file; the stream is closed even if compress fails, and IO errors are only printed.
     */
    public static void savePng(String filename, Bitmap thumb) {

        try {
            String path=KMConfig.getLabelPath();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            //创建文件
            file = new File(path,  filename + ".png");
            if (file.exists()) {
                file.delete();
            }
            //缩略图
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                thumb.compress(Bitmap.CompressFormat.PNG, 90,
                        fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
