/*
 * Converts between s objects, XML text and label files on disk, and saves them back.
 * LabelToXmlFile and LabelToXmlString both build an empty DOM document, hand it to Y on the s
 * instance and serialize the result with a default Transformer; XmlStrToLabel and loadFromXml feed
 * an XML stream to M on a seed s instance. loadLabelFromFile picks a loader from the extension
 * (.png, .xlsd, .xml), and saveModelToFile mirrors it with save type 1, 2 or anything else. XLSD
 * is line-based UTF-8 text: name, width|height, XML, a Base64 preview and optional DataTable XML,
 * read back by position in loadXlsdFromStream.
 */
package com.brabevia.kmlib.kmprintsdk.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import d.g.b.a;
import d.g.b.e.a.f0;
import d.g.b.e.a.j_2;
import d.g.b.e.a.n_2;
import d.g.b.e.a.q;
import d.g.b.e.a.w;
import d.g.b.n.d.s;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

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
     * Writes the XML into xmlFile and returns true; a parser or transformer failure prints the
     * stack trace and returns false, while other exceptions thrown by Y propagate.
     */
    public static boolean LabelToXmlFile(s labelVo, File xmlFile) {
        boolean result = false;
        try {
            Document document = null;
            DocumentBuilder builder = null;
            DocumentBuilderFactory dbFactory=DocumentBuilderFactory.newInstance();
            builder=dbFactory.newDocumentBuilder();
            document=builder.newDocument();

            // Y receives the empty document, and whatever it appends is what gets serialized, so
            // it must run before transform.
            labelVo.Y(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer tsc = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult streamResult = new StreamResult(xmlFile);
            tsc.transform(source, streamResult);
            return true;
        }  catch (ParserConfigurationException e) {
            e.printStackTrace();
        }  catch (TransformerException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 将文档转换成xml字符串:由布局及内容复原为XML
    public static String LabelToXmlString(s labelVo) {
        // Stays "" when building or transforming fails, so callers get an empty string rather than
        // null.
        String result = "";
        try {
            Document document = null;
            DocumentBuilder builder = null;
            DocumentBuilderFactory dbFactory=DocumentBuilderFactory.newInstance();
            builder=dbFactory.newDocumentBuilder();
            document=builder.newDocument();

            labelVo.Y(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer tsc = transformerFactory.newTransformer();
            // 用来存储转换后XML
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // 输入
            DOMSource source = new DOMSource(document);
            // 输出
            StreamResult streamResult = new StreamResult(out);

            // 开始转换文件
            tsc.transform(source, streamResult);
            // ByteArrayOutputStream.toString decodes with the platform default charset, the same
            // one getBytes() uses in XmlStrToLabel.
            result = out.toString();
        }  catch (ParserConfigurationException e) {
            e.printStackTrace();
        }  catch (TransformerException e) {
            e.printStackTrace();
        }
        return result;
    }

    // dom xml字符串转成Label布局: 由XML生成布局
    public static s XmlStrToLabel(String xmlStr) {
        // Any exception, including a NullPointerException from a null xmlStr, yields null.
        try {
            // The seed is built with an empty name and -1 for both sizes; the object returned by
            // M, not this seed, is the result.
            s label = new s("", -1f, -1f);
            s mode = label.M(new ByteArrayInputStream(xmlStr.getBytes()));
            return mode;
        } catch (Exception ex) {
            return null;
        }
    }

    //////////////////////////////////////////////////////
    //克隆标签,深拷贝
    public static s cloneLabel(s label) {
        // Deep copy by a round trip through XML text, so only what Y writes and M reads survives;
        // a failed serialization passes "" on to XmlStrToLabel.
        String str = LabelXml.LabelToXmlString(label);
        s label001 = LabelXml.XmlStrToLabel(str);
        return label001;
    }

    /**
     * 加载XLSD文件
     */
    private static s loadFromXlsd(s tpl, String filePath)
    {
        try
        {
            // Only a missing file is caught here, logged and turned into null; the stream reader
            // handles everything else.
            return loadXlsdFromStream(tpl, new FileInputStream(filePath));
        }
        catch (FileNotFoundException e)
        {
            j_2.t("LOAD XLSD=" + e.getMessage());
        }
        return null;
    }

    /**
     * 载入XML文件，如果tpl为null，使用100x100的默认尺寸
     */
    private static s loadFromXml(s tpl, String filePath) {
        // Without a seed the instance starts at 100 by 100 before M runs on the file contents.
        if (tpl == null)
            tpl = new s("", 100f, 100f);
        File xmlFile = new File(filePath);
        if (!xmlFile.exists()) {
            f0.o("读取XML文件错误");
            return null;
        }
        try {
            // Exceptions from opening the stream or from M return null.
            return tpl.M(new FileInputStream(xmlFile));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读入标签文件，只支持PNG,XLSD,XML三种
     * @return: 为null,文件不存在，或读取失败
     */
    public static s loadLabelFromFile(String filePath)
    {
        return loadLabelFromFile(filePath, null);
    }

    /**
     * 读入标签文件，只支持PNG,XLSD,XML三种
     */
    public static s loadLabelFromFile(final String filePath, s tpl)
    {
        j_2.t("装入标签[" + filePath + "]");
        // Null or empty paths, and paths that do not exist, return null before any parsing.
        if (TextUtils.isEmpty(filePath)) { return null; }

        File xlsdFile = new File(filePath);
        if (!xlsdFile.exists())
        {
            j_2.t("文件为空:" + filePath);
            return null;
        }

        try
        {
            // Extension matching is case-sensitive, so ".PNG" or any other suffix falls through to
            // the final null.
            if (filePath.endsWith(".png"))
            {
                Bitmap bmpPreView = loadPngFromPath(filePath);
                if (bmpPreView == null) { return null; }

                if (tpl == null)
                {
                    // 使用1mm=8px显示
                    tpl = new s("", bmpPreView.getWidth() / 8f, bmpPreView.getHeight() / 8f);
                }
                // With a caller-supplied tpl the bitmap is attached to it and its size is left
                // unchanged.
                tpl.t = bmpPreView;
                return tpl;
            }
            else if (filePath.endsWith(".xlsd"))
            {
                return loadFromXlsd(tpl, filePath);
            }
            else if (filePath.endsWith(".xml"))
            {
                return loadFromXml(tpl, filePath);
            }
        }
        catch (Exception ex)
        {
            // An exception from any branch is logged and turns into null.
            j_2.k("解析JSON" + ex.getMessage());
            return null;
        }
        return null;
    }

    /**
     * 从图片文件中载入预览图
     */

    public static Bitmap loadPngFromPath(final String filePath)
    {
        if (TextUtils.isEmpty(filePath)) { return null; }
        // For XLSD the preview is the fourth line (index 3), decoded from Base64; a file with
        // fewer lines or a read failure falls through and, since no later suffix test matches
        // .xlsd, returns null.
        if (filePath.endsWith(".xlsd"))
        {
            ArrayList<String> txts = new ArrayList<String>();
            try
            {
                InputStreamReader inputReader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = "";
                while ((line = bufReader.readLine()) != null)
                    txts.add(line);
                inputReader.close();
                if (txts.size() > 3)
                {
                    byte[] decode = Base64.decode(txts.get(3), Base64.DEFAULT);
                    // BitmapFactory returns null when the bytes are not a decodable image, and
                    // that null is returned as is.
                    Bitmap imgPreview = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    return imgPreview;
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                j_2.t("9001-读取预览图失败:" + e.getMessage());
            }
        }

        if (filePath.endsWith(".xml"))
        {
            // A sibling PNG with the same base name is preferred over rebuilding the preview from
            // the XML.
            String pngFile = filePath.replace(".xml", ".png");
            if (new File(pngFile).exists())
                return q.m(pngFile);

            // Otherwise the XML is loaded with the default 100 by 100 seed and s() on it supplies
            // the bitmap.
            s tpl = loadFromXml(null, filePath);
            if (tpl != null)
                return tpl.s();

            return null;
        }

        // Files ending in .png, .jpg or the suffix held in a.a go straight to q.m.
        if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(a.a))
            return q.m(filePath);

        return null;
    }

    /**
     * Reads the whole stream as UTF-8 lines, then uses them by position: index 0 name, 1 size, 2
     * XML passed to M, 3 preview, 4 DataTable XML. The reader is closed after reading, and any
     * exception returns null.
     */
    public static s loadXlsdFromStream(s tpl, InputStream input)
    {
        ArrayList<String> txts = new ArrayList<String>();
        try
        {
            String name = "";
            InputStreamReader inputReader = new InputStreamReader(input, StandardCharsets.UTF_8);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                txts.add(line);
            inputReader.close();

            // Name and size come from the file only when no tpl is supplied; with a tpl both lines
            // are skipped.
            if (tpl == null)
            {
                name = txts.get(0);
                // Splits on either '|' or 'x', so "40|30" and "40x30" both yield 40 and 30; a
                // non-numeric value throws and the method returns null.
                String[] dims = txts.get(1).split("[|x]");
                float Width = Float.parseFloat(dims[0]);
                float Height = Float.parseFloat(dims[1]);
                tpl = new s(name, Width, Height);
            }

            // The return value of M is discarded here, so tpl itself is what this method returns.
            if (txts.size() > 2)
                tpl.M(new ByteArrayInputStream(txts.get(2).getBytes()));
            else
                j_2.t("读取XLSD,内容出错:");

            if (txts.size() > 3)
            {
                try
                {
                    // The preview is decoded only to check it; a null bitmap is logged and nothing
                    // is stored on tpl.
                    byte[] decode = Base64.decode(txts.get(3), Base64.DEFAULT);
                    Bitmap imgPreview = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    if (imgPreview == null)
                    {
                        j_2.t("无图片");
                    }
                }
                catch (Exception ex)
                {
                    j_2.t("无图片" + ex.getMessage());
                }
            }

            if (txts.size() > 4)
            {
                String tableXML = txts.get(4);
                // An empty fifth line leaves tpl.x untouched.
                if (!TextUtils.isEmpty(tableXML))
                {
                    tpl.x = new DataTable();
                    tpl.x.fromXml(tableXML);
                }
            }
            return tpl;
        }
        catch (Exception e)
        {
            j_2.t("读取XLSD,内容出错:" + e.getMessage());
        }
        // Returns null when the content could not be read.
        return null;
    }

    /**
     * 保存标签文件
     *
     * @param tpl：         标签数据
     * @param dirPath:      保存的路径（文件夹）
     * @param filename：    保存的文件名,不需要扩展名
     * @param saveFileType: 1,保存为图片，2，保存为XML，其他保存为XLSD，
     * @return 保存文件路径；失败返回null
     */
    public static String saveModelToFile(s tpl, String dirPath, String filename, int saveFileType)
    {
        // Nothing is created or written when this check is false.
        boolean readable = d.g.b.i.a.c(n_2.r());
        if (!readable) return null;

        File dir = new File(dirPath);
        if (!dir.exists())
        {
			//建立文件夹
            boolean res = dir.mkdirs();
            if (!res)
            {
                j_2.t("路径未创建成功");
                return null;
            }
        }

        filename = w.v(filename);
        // dirPath and filename are joined without a separator, so dirPath needs a trailing one for
        // the files to land inside it; filename is first passed through w.v.
        String xlsdFile = dirPath + filename + ".xlsd";
        String xmlFile = dirPath + filename + ".xml";
        String pngFile = dirPath + filename + a.a;
        if (saveFileType == 1)
        {
            j_2.t("保存到 " + pngFile);

            //保存为图片
            Bitmap expBmp = tpl.s();
            File imgFile = new File(pngFile);
            // A file that cannot be deleted is only logged; FileOutputStream then truncates it
            // anyway.
            if (imgFile.exists() && !imgFile.delete())
            {
                j_2.t("原文件无法删除");
            }

            try
            {
                FileOutputStream out = new FileOutputStream(imgFile);//创建文件输出流
                try
                {
                    // Quality 90 has no effect for the lossless PNG format.
                    expBmp.compress(Bitmap.CompressFormat.PNG, 90, out);//存入文件中
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            return pngFile;
        }
        else if (saveFileType == 2)
        {
            //保存为XML
            j_2.t("保存到 " + xmlFile);
            File xmlf = new File(xmlFile);

            if (!xmlf.exists())
            {
                //创建xml文件
                try
                {
                    boolean result = xmlf.createNewFile();
                    // A failed createNewFile is only logged; the write below still decides the
                    // result.
                    if (!result) { j_2.t("无法创建！"); }
                }
                catch (IOException e)
                {
                    j_2.t(e.getMessage());
                    return null;
                }
            }

            boolean result = LabelXml.LabelToXmlFile(tpl, xmlf);
            if (!result) { j_2.t("无法保存！"); return null; }
            // The path is returned only when the write succeeded.
            return xmlFile;
        }

        //保存为XLSD
        j_2.t("保存到 " + xlsdFile);
        try
        {
            //tpl label转换成xml String并存储好，下次可以读取出来直接重新打开

            String xmlStr = LabelXml.LabelToXmlString(tpl);
            Bitmap prevBmp = tpl.s();
            StringBuilder xml = new StringBuilder();
            // A null d_4 is replaced with "TEST" on the passed object itself, so the caller's
            // instance is changed.
            if (tpl.d_4 == null) { tpl.d_4 = "TEST"; }
            // Sizes are truncated to int, so 40.7 by 30 becomes "40|30"; this line order is the
            // one loadXlsdFromStream reads by index.
            xml.append(tpl.d_4).append("\n").append((int) tpl.j).append("|").append((int) tpl.k).append("\n").append(xmlStr).append("\n")
                    .append(q.e(prevBmp, false)).append("\n");
            if (tpl.x != null)
                xml.append(tpl.x.toXml());
            File filen = new File(xlsdFile);

            FileWriter writer = null;
            try
            {
                readable = d.g.b.i.a.c(n_2.r());
                // Unlike the check at the top, a false result here is only logged and the write is
                // still attempted.
                if (!readable) { j_2.t("无存储权限！"); }

                if ((!filen.exists()) && (!filen.createNewFile())) { j_2.t("文件无法创建"); }

                //利用FileWriter类向文件写入内容
                writer = new FileWriter(filen);
                // A new FileWriter replaces any previous content of the file.
                writer.append(xml.toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        // Flush and close failures also return null, since buffered text may not
                        // have reached the file.
                        writer.flush();
                        writer.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
                }
            }
            // Write errors above return null, so the path is returned only for a complete file.
            return xlsdFile;

        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 保存标签文件
     *
     * @param tpl：         标签数据
     * @param uid:          保存的路径
     * @param filename：    保存的文件名,不需要扩展名
     * @param saveFileType: 1,保存为图片，2，保存为XML，其他保存为XLSD，
     * @return 保存文件路径；失败返回null
     */
    public static String saveModelToUid(s tpl,String uid, String filename, int saveFileType)
    {
        // Resolves the directory from uid through a.d and leaves all saving rules to
        // saveModelToFile.
        String dir=a.d(uid);
        return saveModelToFile(tpl,dir,filename,saveFileType);
    }
}
