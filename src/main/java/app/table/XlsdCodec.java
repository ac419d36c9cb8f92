/*
 * Reads and writes labels in three on-disk forms: a bare XML document produced by Label.writeXml,
 * a preview image, and the line-based .xlsd format. An .xlsd file holds, one per line, the name,
 * the size, the label XML, a Base64 preview and optional table XML. Saving goes through
 * saveElement, which picks the form by an int type. Loading goes through loadFile, which picks it
 * by file suffix and hands .xlsd streams to parseXlsd. toXmlString and fromXmlString serialize
 * through an in-memory DOM, and copyLabel chains them to clone a label. Failures are logged or
 * swallowed and come back as null, false or an empty string rather than as exceptions.
 */
package app.table;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import app.AppPaths;
import app.element.Label;
import app.permission.PermissionManager;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.KMApplication;
import app.util.Logger;
import app.util.ToastUtil;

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

public class XlsdCodec
{
    /**
     * Builds an empty DOM, lets the label fill it, then serializes it straight to the file with a
     * default Transformer. Returns true only after the transform completes, and false on
     * parser-configuration or transform errors.
     */
    public static boolean saveXmlFile(Label label, File file)
    {
        boolean saved = false;
        Document doc;
        try
        {
            DocumentBuilderFactory dbfactory
                    = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();

            doc = docBuilder.newDocument();

            label.writeXml(doc);


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            StreamResult result = new StreamResult(file);
            transformer.transform(source, result);
            saved = true;

        }
        catch (ParserConfigurationException | TransformerException pce)
        {
            pce.printStackTrace();
        }
        return saved;
    }


    public static String toXmlString(Label tbl)
    {
        Document doc;
        // Stays empty when building or transforming the DOM fails, so callers receive "" instead
        // of null.
        String ret = "";
        try
        {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();

            doc = docBuilder.newDocument();


            tbl.writeXml(doc);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(outputStream);

            transformer.transform(source, result);
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            ret = outputStream.toString();
        }
        catch (ParserConfigurationException | TransformerException pce)
        {
            pce.printStackTrace();
        }

        return ret;
    }

    public static Label fromXmlString(String xmlStr)
    {
        Label lbl = null;
        try
        {
            // A throwaway label that only serves as the receiver for parseFromStream; the parsed
            // result, not this object, is returned.
            Label tempLabel= new Label("", -1, -1);
            // getBytes uses the platform default charset; any exception, including one from a null
            // xmlStr, leaves lbl null.
            lbl = tempLabel.parseFromStream(new ByteArrayInputStream(xmlStr.getBytes()));
        }
        catch (Exception ignored)
        {
        }
        return lbl;
    }

    /**
     * @param label 要复制的标签
     * @return 复制结果
     */
    public static Label copyLabel(Label label)
    {
        // Deep copy by a round trip through XML. If serialization fails, the empty string is
        // parsed, and any parse failure makes the copy null.
        String xmlStr = toXmlString(label);
        return fromXmlString(xmlStr);
    }




    /**
     * Returns null only when the file cannot be opened; otherwise parseXlsd decides the result.
     */
    private static Label loadXlsdFile(Label lbl, String path)
    {
        try
        {
            return parseXlsd(lbl, new FileInputStream(path));
        }
        catch (FileNotFoundException e)
        {
            Logger.logPlain("LOAD XLSD="+e.getMessage());
        }
        return null;
    }

    private static Label loadXmlFile(Label lbl, String path)
    {
        // A 100 by 100 label acts as the parse receiver when the caller supplies none.
        if (lbl==null){
            lbl = new Label("",100,100);
        }

        File fe = new File(path);
        if (!fe.exists())
        {
            ToastUtil.showText("读取XML文件错误");
            return null;
        }
        // try-with-resources closes the stream on every path; any parse error is swallowed and the
        // method returns null.
        try (InputStream is = new FileInputStream(fe))
        {
            Label tempLabel= lbl.parseFromStream(is);

            return tempLabel;
        }
        catch (Exception ignored)
        {

        }
        return null;
    }

    public static Label loadFile(String path)
    {
        return loadFile(path, null);
    }

    /**
     * @param path 文件路径
     * @return 装入结果
     */
    public static Label loadFile(String path, Label label)
    {
        // Validates the path, then dispatches on suffix: .png becomes a label background, .xlsd
        // goes to parseXlsd and .xml to loadXmlFile. Any other suffix, an empty path or a missing
        // file gives null.
        Logger.logPlain("装入标签[" + path + "]");
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        if (!new File(path).exists())
        {
            Logger.logPlain("文件为空:" + path);
            return null;
        }
        try
        {
            // The suffix checks are case-sensitive, so "A.PNG" matches none of the branches and
            // falls through to null.
            if (path.endsWith(".png"))
            {
                Bitmap bmp = loadPreviewBitmap(path);
                if (bmp == null)
                {
                    return null;
                }
                else
                {
                    Label result;
                    if (label != null)
                    {
                        result = label;
                    }
                    else
                    {
                        // A new label's size is the pixel size divided by 8, e.g. a 400 x 240
                        // bitmap gives a 50 x 30 label. A supplied label keeps its own size and
                        // only gains the background.
                        result = new Label("", bmp.getWidth() / 8f, bmp.getHeight() / 8f);
                    }
                    result.backgroundBitmap = bmp;
                    return result;
                }
            }
            if (path.endsWith(".xlsd"))
            {
                return loadXlsdFile(label, path);
            }
            if (path.endsWith((".xml")))
            {
                return loadXmlFile(label, path);
            }

        }
        catch (Exception e)
        {

            // Exceptions from any branch end here and the method returns null.
            Logger.logError("解析JSON" + e.getMessage());
        }
        return null;
    }

    public static Bitmap loadPreviewBitmap(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        // Image files (.png, .jpg or AppPaths.IMAGE_EXT) are decoded directly at the end. Only
        // .xlsd and .xml get special handling, and any other suffix returns null.
        if (!path.endsWith(".png") && !path.endsWith(".jpg") && !path.endsWith(AppPaths.IMAGE_EXT))
        {
            if (path.endsWith(".xlsd"))
            {
                String temp;
                ArrayList<String> list = new ArrayList<>();
                InputStreamReader inputreader;
                try
                {
                    // The whole file is read just to reach the fourth line, which holds the Base64
                    // preview written by saveElement.
                    inputreader = new InputStreamReader(new FileInputStream(path), "UTF8");
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    while ((temp = buffreader.readLine()) != null)
                    {
                        list.add(temp);
                    }
                    inputreader.close();

                    // 第四行为Base64编码的预览图
                    if (list.size() > 3)
                    {
                        // Malformed Base64 throws IllegalArgumentException, which is caught below
                        // and logged; decodeByteArray returns null for bytes it cannot decode as
                        // an image.
                        byte[] data = Base64.decode(list.get(3), Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (IOException | IllegalArgumentException e)
                {
                    Logger.logPlain("9001-读取预览图失败:" + e.getMessage());
                }
            }
            else if (path.endsWith(".xml"))
            {
                // String.replace swaps every ".xml" in the path; for "/l/a.xml" the sibling
                // checked is "/l/a.png".
                String namepng = path.replace(".xml", ".png");
                if (new File(namepng).exists())
                {
                    return BitmapUtils.decodeFile(namepng);
                }

                // Without a sibling image, the preview is rendered from the parsed label, and a
                // parse failure gives null.
                Label lbl = loadXmlFile(null, path);
                if (lbl != null)
                {
                    return lbl.renderPreview();
                }
            }

            return null;
        }
        return BitmapUtils.decodeFile(path);
    }

    /**
     * 读取可编辑标签文件，
     *
     * @param lbl    如果lbl不为空,则把数据读入到lbl,否则按文件头生成一个新的标签;
     * @param stream 数据流
     * @return 标签
     */
    public static Label parseXlsd(Label lbl, InputStream stream)
    {
        // Each part must sit on its own line: index 0 is the name, 1 the size, 2 the label XML, 3
        // the preview and 4 the table XML. The whole stream is buffered into the list before any
        // part is read.
        String temp;
        ArrayList<String> list = new ArrayList<>();
        InputStreamReader inputreader;
        try
        {
            inputreader = new InputStreamReader(stream, "UTF8");
            BufferedReader buffreader = new BufferedReader(inputreader);
            while ((temp = buffreader.readLine()) != null)
            {
                list.add(temp);
            }
            // Closing the reader also closes the caller's stream.
            inputreader.close();
            String name ;
            float width;
            float height;
            // When a label is supplied, the name and size lines are ignored entirely.
            if (lbl==null){
                 name = list.get(0);
                // 第二行为宽高,格式为 宽|高 或 宽x高
                String hw = list.get(1);
                // The regex splits on '|' or 'x', so "60|40" and "60x40" both give width 60.0 and
                // height 40.0. A header with too few lines or parts throws, and with lbl still
                // null the method returns null.
                String[] sizeParts = hw.split("[|x]");
                 width = Float.parseFloat(sizeParts[0]);
                 height = Float.parseFloat(sizeParts[1]);

                lbl = new Label(name, width, height);


            }


            if (list.size() > 2)
            {
                // The returned label is discarded here, so only what parseFromStream writes into
                // lbl itself is kept.
                lbl.parseFromStream(new ByteArrayInputStream(list.get(2).getBytes()));
            }
            else
            {
                Logger.logPlain("读取XLSD,内容出错:" );
            }

            if (list.size() > 3)
            {
                try
                {
                    // The preview is decoded only so a missing or unreadable image can be logged;
                    // a failure here never stops the load.
                    byte[] data = Base64.decode(list.get(3), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bmp == null)
                    {
                        Logger.logPlain("无图片");
                    }
                }
                catch (Exception e)
                {
                    Logger.logPlain("无图片"+e.getMessage());
                }
            }

            if (list.size() > 4)
            {
                String xmlText = list.get(4);
                if (!TextUtils.isEmpty(xmlText))
                {
                    DataTable  data = new DataTable();
                    // fileStore is assigned before parseXml runs, so a parse failure still leaves
                    // the table attached to the label.
                    lbl.fileStore = data;
                    data.parseXml((xmlText));
                }
            }


        }
        catch (Exception ex)
        {
            // An error after the label exists returns it partly loaded rather than null.
            Logger.logPlain("读取XLSD,内容出错:" + ex.getMessage());
        }
        return lbl;
    }




    /**
     * 标签保存
     *
     * @param dirPath 指定保存目录
     * @param name    要保存的文件名
     * @return 保存文件的path，无权限或出错时返回null
     */
    public static String saveElement(Label label, String dirPath, String name, int type)
    {
        // Permission is checked first, so without storage access nothing is created and null is
        // returned.
        if (!PermissionManager.hasStoragePermission(KMApplication.getCurrentActivity()))
        {
            return null;
        }
        File dir = new File(dirPath);
        File imgfile;
        if (dir.exists() || dir.mkdirs())
        {
            name = FileUtils2.getBaseName(name);

            // The paths are built by plain concatenation, so dirPath must already end with a
            // separator, e.g. "/sdcard/labels/" and "tag" give "/sdcard/labels/tag.xlsd".
            String pathalw/*Xlsd文件*/ = dirPath + name + ".xlsd";
            String pathallabc/*XML文件*/ = dirPath + name + ".xml";
            String pathalpng/*图片文件*/ = dirPath + name + AppPaths.IMAGE_EXT;
            if (type == 1)
            {
                Logger.logPlain("保存" + "到 " + pathalpng);
                Bitmap bitmap;
                bitmap = label.renderPreview();
                imgfile = new File(pathalpng);
                // An existing image is removed first. If that deletion fails, the write still goes
                // ahead and FileOutputStream truncates the file.
                if (imgfile.exists())
                {
                    if (!imgfile.delete())
                    {
                        Logger.logPlain("原文件无法删除");
                    }
                }
                try (FileOutputStream out = new FileOutputStream(imgfile))
                {
                    // PNG is lossless, so the quality argument 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    return pathalpng;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            else if (type == 2)
            {
                Logger.logPlain("保存" + "到 " + pathallabc);
                File contentfile = new File(pathallabc);
                // The file is created before saveXmlFile runs. A false result from createNewFile
                // is only logged, while an IOException aborts with null.
                if (!contentfile.exists())
                {
                    try
                    {
                        if (!contentfile.createNewFile())
                            Logger.logPlain("无法创建！");
                    }
                    catch (IOException e)
                    {
                        Logger.logPlain(e.getMessage());
                        return null;
                    }
                }
                // Null is returned when saving the XML failed.
                if (!saveXmlFile(label, contentfile))
                {
                    Logger.logPlain("无法保存！");
                    return null;
                }
                return pathallabc;
            }
            else
            {
                Logger.logPlain("保存" + "到 " + pathalw);
                try
                {
                    String xmlStr = toXmlString(label);
                    Bitmap bitmap;
                    bitmap = label.renderPreview();
                    StringBuilder sb = new StringBuilder();
                    if (label.name == null)
                    {
                        // The default is written into the caller's label so the first line never
                        // reads "null".
                        label.name = "TEST";
                    }

                    // Writes the line layout parseXlsd expects. The sizes are cast to int, so a
                    // width of 50.7 is stored as 50. The table XML, when present, is appended last
                    // with no trailing newline.
                    sb
                            .append(label.name).append("\n")
                            .append((int) label.width).append("|").append((int) label.height).append("\n")
                            .append(xmlStr).append("\n")
                            .append(BitmapUtils.toBase64(bitmap, false)).append("\n");

                    if (label.fileStore!=null)
                    {
                        sb.append(label.fileStore.toXml());
                    }

                    String content = sb.toString();
                    File contentfile = new File(pathalw);
                    FileWriter fwriter = null;
                    try
                    {
                        // This second check only logs; the write is still attempted without
                        // permission.
                        if (!PermissionManager.hasStoragePermission(KMApplication.getCurrentActivity()))
                        {
                            Logger.logPlain("无存储权限！");
                        }
                        if (!contentfile.exists() && !contentfile.createNewFile())
                        {
                            Logger.logPlain("文件无法创建");
                        }
                        fwriter = new FileWriter(contentfile);
                        fwriter.append(content);
                        fwriter.flush();
                        // The finally block still runs before this value is returned, flushing and
                        // closing the writer.
                        return pathalw;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            if (fwriter != null)
                            {
                                fwriter.flush();
                                fwriter.close();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Reached only after a caught write error, so null is returned.
                    return null;
                }
                catch (Exception e)
                {
                    return null;
                }
            }
        }
        else
        {
            Logger.logPlain("路径未创建成功");
            return null;
        }
    }


    /**
     * @param type 1,保存为图片文件,2,保存.xml文件,其他值保存.xlsd文件
     */
    public static String saveElementToDir(Label label, String dirname, String fname, int type)
    {
        String s = dirname;
        // saveElement appends the file name directly to the resolved directory path.
        String dir = AppPaths.resolveDir(s);
        return saveElement(label, dir, fname, type);
    }







}
