/*
 * Holds one label template: its size and outline style, print settings, saved parameter sets for
 * each printer model, and two element lists, Elements and ElementsB. Loading goes through
 * fromXmlStream, then fromXml, which hands the header to fromXmlHead and each element list to
 * loadElements, and then selects a printer entry. Saving goes through toXml and labelToXlsd.
 * Rendering starts with buildBkg, which builds curbkg from the outline bitmap and an optional
 * background image; the preview and label bitmaps draw elements over curbkg, while the print
 * bitmap draws them over white and buildBitmapFromLabel rotates and pads it for the chosen
 * printer. The shared dirty flag tells renderers when to rebuild curbkg, and eval_preview or
 * eval_print must fill element data from a DataRow before rendering or building CPCL commands.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.cpcl.PrtPage;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.DataTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelLabel implements Serializable {
    private static final long serialVersionUID = 1538244019260047733L;

    /**
     * Non-positive w or h keeps the field defaults, so ModelLabel("x", 0, 40) gives an 80 x 40 mm
     * label. Width and Height start equal to TWidth and THeight, the standard style. PrintinfoList
     * starts empty, so the first changePrinter call adds an entry.
     */
    public ModelLabel(String name, float w, float h) {
        this.LabelName = name;
        if (w > 0) this.TWidth = w;
        if (h > 0) this.THeight = h;

        Style_2 = 0;
        Width = TWidth;
        Height = THeight;
        tailLength = 0f;
        datafieldName = new ArrayList<>();

        try {
            // If the PrinterInfo constructor throws, printerInfo stays null; changePrinter copes
            // with that when it copies PrintDirect.
            printerInfo = new PrinterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrintinfoList = new HashMap<String, PrinterInfo>();
    }
    //变量部分
    //1.厂商信息
    @LabelAnnotation(name = "LabelAuthor",name2="Aithor")
    public String LabelAuthor;
    @LabelAnnotation(name = "LabelName",name2="Name")
    public String LabelName;
    @LabelAnnotation(name = "Description")
    public String Description;
    @LabelAnnotation(name = "CreateTime")
    public String CreateTime;
    @LabelAnnotation(name = "UpdateTime")
    public String UpdateTime;
    @LabelAnnotation(name = "UpdatePos")
    public String UpdatePos;
    @LabelAnnotation(name = "ModelId",name2="LabelId")
    public String ModelId;
    public String path;
    @LabelAnnotation(def = "80.0", name = "TWidth", type = "Float")
    public float TWidth = 80f;
    @LabelAnnotation(def = "30.0", name = "THeight", type = "Float")
    public float THeight = 30f;
    @LabelAnnotation(def = "false", name = "AutoHeight", type = "Boolean")
    public boolean AutoHeight=false;//是否自动排列元素高度
    /**
     * Width and Height set the print bitmap size and the outline bitmap size. TWidth and THeight
     * set the preview canvas and curbkg size.
     */
    @LabelAnnotation(def = "-1", name = "Width", type = "Float")
    public float Width = -1f;//不是原始值，根据Style可变
    @LabelAnnotation(def = "-1", name = "Height", type = "Float")
    public float Height = -1f;
    @LabelAnnotation(def = "0", name = "Style", type = "Integer")
    public int Style_2;  //0标准标贴 1尾巴标贴 2环形标贴
    @LabelAnnotation(def = "0.0", name = "tailLength", type = "Float")
    public float tailLength;  //尾巴长度
    /**
     * Only 1 moves the tail near the bottom; any other value puts it near the top.
     */
    @LabelAnnotation(def = "0", name = "tailPos", type = "Integer")
    public int tailPos;//0尾巴在顶部 1尾巴在底部
    /**
     * Millimetres. drawRing converts this to print pixels and clamps it.
     */
    @LabelAnnotation(def = "10.0", name = "ringHeight", type = "Float")
    public float ringHeight=10;//环形的宽度，当style为2时有效
    /**
     * Applied only by doCreatePrintBitmap, through KMBitmap.toMirror, after all elements are
     * drawn.
     */
    @LabelAnnotation(def = "0", name = "mirrorMode", type = "Integer")
    public int mirrorMode=0;  //整张图形的镜像  0不镜像 1X轴镜像 2Y轴镜像 3XY镜像
    @LabelAnnotation(name = "backGroundBMP")
    public String backGroundBMP;//底图
    @LabelAnnotation(name = "dataUrl")
    public String dataUrl = "";//数据
    public DataTable datasrc = new DataTable();
    @LabelAnnotation(name = "backGroundBMPFile")
    public String backGroundBMPFile = "";//底图文件
    @LabelAnnotation(def = "false", name = "isOriginBMP", type = "Boolean")
    public boolean isOriginBMP;//是否显示原始图片
    @LabelAnnotation(def = "2", name = "PrintQuality", type = "Integer")
    public int PrintQuality = 2;//打印质量
    @LabelAnnotation(def = "6", name = "PrintDensity", type = "Integer")
    public int PrintDensity = 6;//打印密度
    /**
     * getParamBundle sends this value minus one, so the default 3 goes out as 2.
     */
    @LabelAnnotation(def = "3", name = "PrintSpeed", type = "Integer")
    public int PrintSpeed = 3;//打印速度
    /**
     * Sent as GAP_TYPE in getParamBundle.
     */
    @LabelAnnotation(def = "1", name = "PaperType", type = "Integer")
    public int PaperType = 1;//标签类型 0=连续标签，1=定位或黑标标签，2=穿孔连续标签
    @LabelAnnotation(def = "3", name = "PageGap", type = "Float")
    public float PageGap = 3;//定位标签或连续标签的 1.标签高度 2.间距
    /**
     * buildBkg uses this dpi to size the stretched background image.
     */
    @LabelAnnotation(def = "203", name = "PageDpi", type = "Integer")
    public int PageDpi = 203;// 203dpi
    @LabelAnnotation(def = "", name = "datafieldName", type = "ListString")
    public List<String> datafieldName;
    public boolean needSave = false;// 是否需要保存
    public PrinterInfo printerInfo; // 当前打印机参数
    public Map<String, PrinterInfo> PrintinfoList; // 打印机参数列表
    public int printCopies = 1;// 打印份数
    public int Index = 0;//索引
    public PaperInfo paperInfo = new PaperInfo();
    public List<ElementBase> Elements = new ArrayList<ElementBase>();//要素列表
    public List<ElementBase> ElementsB = new ArrayList<ElementBase>();//后置要素列表
    /**
     * Set by changeScale and setBkgImage and cleared at the start of buildBkg. It makes the
     * preview and label renderers rebuild curbkg.
     */
    public boolean dirty;//true需要重新制作背景
    public float scale = 1.0f;//缩放，默认是1倍
    public Bitmap bkgBmp;
    public Bitmap curbkg;
    public int curTextIdx;//当前文本元素索引
    /**
     * Taken by AddElement and createLabelBitmap around their use of Elements.
     */
    Lock lock = new ReentrantLock();
    /**
     * The element that reArrangeElements last moved to the top; a repeat call for the same element
     * returns at once.
     */
    private ElementBase lastTopEle = null;
    /**
     * Set only by changeScale, so it reads 0 until the first scale change.
     */
    private float onemmpx; //1mm占多少像素
    // 要素部分

    //默认发布布局单元
    public void AddElement(ElementBase ele) {
        // Only the append is locked. The handler notification below runs outside the lock.
        lock.lock();
        Elements.add(ele);
        lock.unlock();
        if (this.ElementHandler == null) {
            return;
        }
        // dispatchMessage calls the handler synchronously on the caller's thread with an empty
        // Message whose what is 0.
        this.ElementHandler.dispatchMessage(new Message());

    }

    public List<ElementBase> getElements() {
        return Elements;
    }

    /**
     * Clears only Elements; ElementsB and the element handler are not touched.
     */
    public void RemoveAll() {
        Elements.clear();
    }

    public Handler ElementHandler;

    public float getOneMMPx() {
        return onemmpx;
    }

    /**
     * Linear search that returns the first element whose id equals the argument, or null when none
     * does; a null argument matches nothing.
     */
    public ElementBase findElement(String id) {
        for (int i = 0; i < Elements.size(); i++) {
            ElementBase el = Elements.get(i);
            if (el.id.equals(id)) {
                return el;
            }
        }
        return null;
    }

    //默认发布布局单元 结束=======================

    // 把标签名、尺寸、xml内容和预览图合成一个xlsd文件
    public File labelToXlsd() {
        StringBuffer sb = new StringBuffer();
        if (LabelName == null) {
            // Writes the fallback name back into the field, not only into the output.
            LabelName = "TEST";
        }
        sb.append(LabelName + "\n");
        sb.append(String.format("%d|%d\n", (int) TWidth, (int) THeight));
        try {
            String xmlName = KMConfig.getLabelPath() + ModelId;
            File xmlFile = new File(xmlName + ".xml");
            BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so the whole XML lands on one line and the
                // one-part-per-line layout holds.
                sb.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append("\n");
        String pngName = KMConfig.getLabelPath() + ModelId + ".png";
        if (new File(pngName).exists()) {
            sb.append(Base64Utils.bitmapToBase64(BitmapFactory.decodeFile(pngName), false));
            sb.append("\n");
        }
        File dir = new File(KMConfig.getLabelPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File xlsdFile = new File(dir, ModelId + ".xlsd");
        FileWriter writer = null;
        try {
            writer = new FileWriter(xlsdFile);
            writer.append(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the FileWriter could not be opened, writer is null and the exception raised
                // here is caught and printed. The File is returned either way, so callers cannot
                // tell from the result whether the write succeeded.
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return xlsdFile;
    }

    /**
     * Writes <label><header>fields, each PrinterInfo and
     * PaperInfo</header><elementsB/><elements/></label> into doc. doc must be empty, because root
     * is appended directly and a DOM document allows only one root element. Each element's Index
     * is renumbered to its list position, and Index is set to the element count, so three elements
     * get 0, 1 and 2, and Index becomes 3.
     */
    public void toXml(Document doc) {
        Element root = doc.createElement("label");
        doc.appendChild(root);
        Element header = doc.createElement("header");
        root.appendChild(header);
        FieldValue.saveFields(doc, header, this);
        // PrintinfoList is a HashMap, so the order of the PrinterInfo nodes is not fixed.
        for (Map.Entry<String, PrinterInfo> entry : PrintinfoList.entrySet()) {
            entry.getValue().toXml(doc, header);
        }
        paperInfo.toXml(doc, header);
        Element elesB = doc.createElement("elementsB");
        root.appendChild(elesB);
        for (int i = 0; i < ElementsB.size(); i++) {
            ElementBase el = ElementsB.get(i);
            el.Index = i;
            el.toXml(doc, elesB);
        }
        Element eles = doc.createElement("elements");
        root.appendChild(eles);
        for (int i = 0; i < Elements.size(); i++) {
            ElementBase el = Elements.get(i);
            el.Index = i;
            el.toXml(doc, eles);
        }
        Index = Elements.size();
    }

    /**
     * Fills this instance and returns it; null is returned only when no DocumentBuilder can be
     * made. Any parse or load exception is swallowed, leaving a partly filled label and skipping
     * the printer selection. When the root is not <label>, the first nested <label> is used; if
     * there is none, item(0) gives null and the resulting exception is swallowed too.
     */
    public ModelLabel fromXmlStream(InputStream is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE，防止外部实体注入
        try {
            // If the parser does not support rejecting DOCTYPE declarations, it falls back to not
            // expanding entity references.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }
        try {
            Element root = builder.parse(is).getDocumentElement();
            if (root.getNodeName().equals("label")) {
                fromXml(root);
            } else {
                NodeList labels = root.getElementsByTagName("label");
                if (labels != null) {
                    fromXml(labels.item(0));
                }
            }
            // Selects the entry keyed by the empty string. An entry read from the header with an
            // empty PrinterType is reused; otherwise a new one is created that copies the current
            // PrintDirect.
            changePrinter("");
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * Whitespace text nodes are skipped and unknown child names are ignored. Each element list is
     * replaced by a freshly built list rather than merged.
     */
    public void fromXml(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            switch (child.getNodeName()) {
                case "header":
                    fromXmlHead(child);
                    break;
                case "elements":
                    Elements = loadElements(child);
                    break;
                case "elementsB":
                    ElementsB = loadElements(child);
                    break;
            }
        }
    }

    private List<ElementBase> loadElements(Node node) {
        List<ElementBase> list = new ArrayList<ElementBase>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            // The type attribute is an ordinal into ELEMENTTYPE.values(), so "0" picks the first
            // constant. A missing attribute, a non-numeric value or an out-of-range index throws
            // here, outside the per-element catch, and ends the whole load in fromXmlStream.
            int type = Integer.parseInt(child.getAttributes().getNamedItem("type").getNodeValue());
            ElementBase.ELEMENTTYPE etype = ElementBase.ELEMENTTYPE.values()[type];
            ElementBase el;
            switch (etype) {
                case BARCODE1D:
                    el = new ElementBarcode1d(this);
                    break;
                case BARCODE2D:
                    el = new ElementBarcode2d(this);
                    break;
                case IMAGE:
                    el = new ElementImage(this);
                    break;
                case LINE:
                    el = new ElementLine(this);
                    break;
                case SHAPE:
                    el = new ElementShape(this);
                    break;
                case LOGO:
                    el = new ElementLogo(this);
                    break;
                case FREEDRAW:
                    el = new ElementFreeDraw(this);
                    break;
                case OBJECT:
                    el = new ElementObject(this);
                    break;
                case TEXT:
                    el = new ElementText(this);
                    break;
                case TABLE:
                    el = new ElementTable(this);
                    break;
                case RING:
                    el = new ElementRing(this);
                    break;
                case RFID:
                    el = new ElementRfid(this);
                    break;
                case PARAMETER:
                    el = new ElementParam(this);
                    break;
                default:
                    el = null;
                    break;
            }
            if (el != null) {
                try {
                    // Each element is built with this label as its owner. If its own parsing
                    // fails, the failure is logged and only that element is dropped.
                    el.fromXml(child);
                    list.add(el);
                } catch (Exception e) {
                    Clog.v("解析：" + el.type.toString() + ":" + e.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Each header child becomes a PrinterInfo keyed by its PrinterType, where a later duplicate
     * type overwrites an earlier one, or it replaces paperInfo, or it is set as a field by tag
     * name. Exceptions are ignored per child, so one bad value does not stop the rest. The
     * background image is decoded afterwards, once both background fields are known.
     */
    private void fromXmlHead(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            try {
                String name = child.getNodeName();
                if (name.equals("PrinterInfo")) {
                    PrinterInfo pinfo = new PrinterInfo();
                    pinfo.fromXml(child);
                    PrintinfoList.put(pinfo.PrinterType, pinfo);
                } else if (name.equals("PaperInfo")) {
                    PaperInfo pinfo = new PaperInfo();
                    pinfo.fromXml(child);
                    paperInfo = pinfo;
                } else {
                    FieldValue.setValue(this, name, child.getTextContent());
                }
            } catch (Exception e) {
            }
        }
        if (!TextUtils.isEmpty(backGroundBMP)) {
            // 去掉 data:image/...;base64, 前缀
            int pos = backGroundBMP.indexOf(',');
            // For "data:image/png;base64,AAAA" the text after the first comma is kept. A comma at
            // position 0 is not stripped.
            if (pos > 0) {
                backGroundBMP = backGroundBMP.substring(pos + 1);
            }
            // Base64 errors throw here, outside the per-child catch. Undecodable image bytes make
            // decodeByteArray return null, leaving bkgBmp null.
            byte[] bytes = Base64.decode(backGroundBMP, Base64.DEFAULT);
            bkgBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (!TextUtils.isEmpty(backGroundBMPFile) && new File(backGroundBMPFile).exists()) {
            bkgBmp = BitmapFactory.decodeFile(backGroundBMPFile);
        }
    }

    //打印相关

    //控制放大缩小
    public void changeScaleby(float ZoomControl) {
        float newscale = scale * (1.0f + ZoomControl);
        if (newscale < scale)//缩小
        {
            if (this.PXwidth() <= UnitConvert.mScreenWidth / 2) {
                return;  //最小不能小于宽度的一半
            }
        } else {  //放大
            if (newscale > 2) {//最大不能超过2倍
                return;
            }
        }
        changeScale(newscale);
    }

    /**
     * Rescales only the elements in Elements. onemmpx follows the new scale: if MM2Px(1) were 8, a
     * scale of 1.5 would give 12.
     */
    public void changeScale(float value) {
        this.scale = value;
        this.dirty = true;
        Clog.v("ChangeSCALE=" + this.scale);
        for (int i = 0; i < Elements.size(); i++) {
            ElementBase ele = Elements.get(i);
            ele.changeScale(this.scale);
        }
        this.onemmpx = MM2ViewPX(1);
    }

    public void changePrinterName(String name) {
        // An unrecognised name maps to "", which selects the empty-key entry.
        changePrinter(getPrinterType(name));
    }

    /**
     * 切换打印参数
     *
     * @param ptype 打印机类型
     */
    public void changePrinter(String ptype) {

        PrinterInfo pPrinterInfo = null;
        if (PrintinfoList.containsKey(ptype) == false) {
            pPrinterInfo = new PrinterInfo();
            pPrinterInfo.PrintDirect = printerInfo == null ? 0 : printerInfo.PrintDirect;
            pPrinterInfo.PrinterType = ptype;
            pPrinterInfo.PrinterName = ptype;
            switch (ptype) {
                case "D20":
                case "T10":
                case "D30":
                    pPrinterInfo.PrinterFix = 1;
                    break;
                case "T20":
                    pPrinterInfo.PrinterFix = 0x802;
                    break;
                case "600C":
                    pPrinterInfo.PrinterFix = 2;
                    break;
                case "800C":
                    pPrinterInfo.PrinterFix = 0x801;
                    break;
                case "C168":
                case "Seaory":
                    pPrinterInfo.PrinterFix = 3;
                    break;
            }
            PrintinfoList.put(ptype, pPrinterInfo);
        } else {
            pPrinterInfo = PrintinfoList.get(ptype);
        }
        printerInfo = pPrinterInfo;
    }

    /**
     * The checks run in a fixed order and the first substring match wins, so "KM-D30-01" gives
     * "D30", and a name containing both T10 and D20 gives "T10". Null or unmatched names give "".
     */
    private String getPrinterType(String _pt) {
        if (_pt == null)
            return "";

        if (_pt.contains("T10"))
            return "T10";
        if (_pt.contains("D20"))
            return "D20";
        if (_pt.contains("D30"))
            return "D30";
        if (_pt.contains("T20"))
            return "T20";
        if (_pt.contains("600C"))
            return "600C";
        if (_pt.contains("800C"))
            return "800C";
        if (_pt.contains("C168"))
            return "C168";
        if (_pt.contains("Seaory"))
            return "Seaory";

        return "";
    }

    public PrinterInfo getPrinterInfo(String pt) {
        // An empty name or the not-selected placeholder keeps the current printerInfo without
        // switching.
        if (!TextUtils.isEmpty(pt) && !pt.equals("未选择打印机")) {
            changePrinter(getPrinterType(pt));
        }
        return printerInfo;
    }

    /**
     * A name that points to a missing file leaves the previous bkgBmp in place. An empty name
     * clears both the bitmap and the Base64 data. Setting a file does not clear backGroundBMP,
     * which fromXmlHead prefers on the next load.
     */
    public void setBkgImage(String filename) {
        backGroundBMPFile = filename;
        if (!TextUtils.isEmpty(backGroundBMPFile)) {
            File resultFile = new File(backGroundBMPFile);
            if (resultFile.exists()) {
                bkgBmp = BitmapFactory.decodeFile(backGroundBMPFile);
            }
        } else {
            bkgBmp = null;
            backGroundBMP = "";
        }
        dirty = true;  //重画背景
    }

    public Bundle getParamBundle() {
        Bundle param = new Bundle();

        int angle;

        // printerInfo must be non-null here. PrintDirect is a code, and rotation2angle turns it
        // into the angle that is sent.
        int pdir = this.printerInfo.PrintDirect;  //0=0度  1-270度  2-180 3-90
        angle = UnitConvert.rotation2angle(pdir);
        param.putInt("PRINT_QUALITY", this.PrintQuality); //int
        param.putInt("PRINT_DENSITY", kmhelperGlobal.getInstance().getDensity()); //int
        param.putInt("GAP_TYPE", this.PaperType); //int
        param.putInt("PRINT_SPEED", this.PrintSpeed - 1); //int	0-5
        param.putInt("PRINT_DIRECTION", angle); //int
        param.putInt("PRINT_COPIES", this.printCopies); //int
        return param;
    }

    /**
     * 找到位置
     * x y pdt (mm)
     */
    public PointF findAvailablePlace(float w, float h, int pdt) {
        float x = 0, y = 0;
        float maxWidth = this.Width - w;
        float maxHeight = this.Height - h;//标签可用宽度和高度
        if (pdt == 0) {
            x = maxWidth / 2;
        } else {
            x = maxWidth / 10;
        }

        y = maxHeight / 2;
        float rs = 5;//x y  先加rs

        while (y <= maxHeight) {
            RectF rect = new RectF(x, y, x + w, y + h);
            boolean hasIntersect = false;
            for (ElementBase ele : Elements) {
                //看新位置是不是与之前存在的元素有重合
                if (ele.hasIntersect(rect)) {
                    hasIntersect = true;
                    break;
                }
            }

            if (hasIntersect == false) return new PointF((int) x, (int) y);//如果跟所有元素都没有重合 则返回

            x += rs;
            if (x > maxWidth) {
                y += rs;
                x = 0;
            }

        }
        //一直找不到合适的位置 则返回在中心
        return new PointF((int) (maxWidth / 2), (int) (maxHeight / 2));
    }

    /**
     * On-screen pixel width at the current scale; DisplayWidth computes the same value.
     */
    public float PXwidth() {
        return MM2ViewPX(this.TWidth);
    }

    public float PXheight() {
        return MM2ViewPX(this.THeight);
    }

    public float MM2ViewPX(float mm) {
        return UnitConvert.MM2Px(mm) * this.scale;
    }

    //重排元素坐标
    public void reArrangeElements(ElementBase ele, boolean isMove) {
        if (this.lastTopEle == ele) return;
        String id = ele.id;
        List<ElementBase> tmpList = new ArrayList<ElementBase>();
        List<ElementBase> tmpSelList = new ArrayList<ElementBase>();
        List<ElementBase> tmpOtherList = new ArrayList<ElementBase>();
        for (ElementBase te : Elements) {
            if (id.equals(te.id)) {
                continue;
            }
            if (te.isselected) {
                if (isMove == false) {
                    te.unSelect();
                }
                tmpSelList.add(te);
            } else {
                tmpOtherList.add(te);
                te.isdblclicked = false;
            }
        }
        tmpList.addAll(tmpOtherList);
        tmpList.addAll(tmpSelList);
        tmpList.add(ele);
        Elements = tmpList;
        this.lastTopEle = ele;
    }

    /**
     * Affects only Elements, not ElementsB.
     */
    public void UnSelectAll() {
        for (ElementBase te : this.Elements) {
            te.unSelect();
        }
    }

    public ElementBase firstSelected() {
        for (ElementBase te : this.Elements) {
            if (te.isselected) return te;
        }
        return null;
    }

    /**
     * Replaces the first ElementsB entry with a matching id, or appends ele when none matches or
     * the list was null.
     */
    public void replaceElementsB(String id, ElementBase ele) {
        if (ElementsB == null) {
            ElementsB = new ArrayList<ElementBase>();
        } else {
            for (int i = 0; i < ElementsB.size(); i++) {
                ElementBase el = ElementsB.get(i);
                if (el.id.equals(id)) {
                    ElementsB.set(i, ele);
                    return;
                }
            }
        }
        ElementsB.add(ele);

    }

    public ElementBase findBElement(String id) {
        for (int i = 0; i < ElementsB.size(); i++) {
            ElementBase el = ElementsB.get(i);
            if (el.id.equals(id)) {
                return el;
            }
        }
        return null;
    }

    //获取流水号

    public void commitSerialNext() {
        for (ElementBase ele : this.Elements) {
            if (ele.dataType == ElementBase.SERIAL_TYPE) {
                ele.commitSerialNext();
            }
        }

        for (ElementBase ele : this.ElementsB) {
            if (ele.dataType == ElementBase.SERIAL_TYPE) {
                ele.commitSerialNext();
            }
        }
    }

    //打印相关结束

    public boolean setDatasource() {
        return datasrc.setDatasource(dataUrl);
    }

    /**
     * All sizes are converted from mm to print pixels. 0xffffff has zero alpha, so with the
     * default blend mode the fill leaves the bitmap transparent and only the grey shape is opaque;
     * buildBkg relies on that alpha as a mask.
     */
    public static Bitmap buildLabelStyleBitmap(float w, float h, int _shape, int tpos, float len, float rgn) {
        Bitmap bmp = null;

        int bw = UnitConvert.mm2PrintPX(w);
        int bh = UnitConvert.mm2PrintPX(h);
        int tlen = UnitConvert.mm2PrintPX(len);
        int regionLen = UnitConvert.mm2PrintPX(rgn);
        switch (_shape) {
            case 2: {
                bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                Canvas cas = new Canvas(bmp);
                cas.drawColor(0xffffff);

                drawRing(cas, bw, bh, regionLen);
                return bmp;
            }
            case 1: {
                // The tail is a quarter of the height tall. For bh 240, delta is 60, and ty is 30
                // at the top or 240 - 60 - 30 = 150 at the bottom.
                int delta = bh / 4;
                bmp = Bitmap.createBitmap(bw + tlen, bh, Bitmap.Config.ARGB_8888);
                Canvas cas = new Canvas(bmp);
                cas.drawColor(0xffffff);
                int ty = (delta / 2);
                if (tpos == 1) {
                    ty = bh - delta - (delta / 2);
                }
                // drawTail only clips the canvas, so the full-size grey rectangle below fills just
                // the body-plus-tail outline.
                drawTail(cas, bw, bh, tlen, delta, ty, 20);
                Paint p = new Paint();
                p.setColor(0xffcccccc);
                cas.drawRect(0, 0, bw + tlen, bh, p);

                return bmp;
            }

        }

        // Default style: a light grey rounded rectangle with a 1.5 mm corner radius, converted to
        // print pixels.
        int rp = UnitConvert.mm2PrintPX(1.5f);
        bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bmp);
        cas.drawColor(0xffffff);
        Paint p = new Paint();
        p.setColor(0xffeeeeee);
        cas.drawRoundRect(0, 0, bw, bh, rp, rp, p);
        return bmp;
    }

    /**
     * Traces the body outline clockwise with corner radius r, bulging out on the right edge into a
     * tail tw wide from y tpos to tpos + th. Reversed arcs give the concave corners where the tail
     * meets the body. The path is only used as a clip; nothing is painted here.
     */
    private static void drawTail(Canvas canvas, int bw, int bh, int tw, int th, int tpos, int r) {
        // 1. 创建主要路径
        Path mainPath = new Path();

        // 主体圆角矩形
        mainPath.moveTo(0 + r, 0);
        mainPath.lineTo(bw - r, 0);
        mainPath.arcTo(new RectF(bw - 2 * r, 0, bw, 2 * r), -90, 90);
        mainPath.lineTo(bw, tpos - r);
        mainPath.arcTo(new RectF(bw, tpos - 2 * r, bw + 2 * r, tpos), 180, -90);
        mainPath.lineTo(bw + tw - r, tpos);
        mainPath.arcTo(new RectF(bw + tw - 2 * r, tpos, bw + tw, tpos + 2 * r), -90, 90);

        //尾巴
        mainPath.lineTo(bw + tw, tpos + th - r);
        mainPath.arcTo(new RectF(bw + tw - 2 * r, tpos + th - 2 * r, bw + tw, tpos + th), 0, 90);
        mainPath.lineTo(bw + r, tpos + th);
        mainPath.arcTo(new RectF(bw, tpos + th, bw + 2 * r, tpos + th + 2 * r), 270, -90);
        //继续主体
        mainPath.lineTo(bw, bh - r);
        mainPath.arcTo(new RectF(bw - 2 * r, bh - 2 * r, bw, bh), 0, 90);
        mainPath.lineTo(0 + r, bh);
        mainPath.arcTo(new RectF(0, bh - 2 * r, 0 + 2 * r, bh), 90, 90);
        mainPath.lineTo(0, 0 + r);
        mainPath.arcTo(new RectF(0, 0, 0 + 2 * r, 0 + 2 * r), 180, 90);
        mainPath.close();

        canvas.clipPath(mainPath);
    }


    /**
     * The outer and inner ovals wind in opposite directions, so under Path's default winding fill
     * the inner oval becomes a hole and the clip is a ring. The inset is first capped at half the
     * width and then raised to at least 50 px: 80 with bw 400 stays 80, and 30 becomes 50.
     */
    private static void drawRing(Canvas cas, int bw, int bh, int inr) {


        Path path = new Path();
        int inner = inr;
        if (inner > bw / 2) {
            inner = bw / 2;
        }
        if (inner < 50) inner = 50;

        //1. 画大圆
        path.addOval(0, 0, bw, bh, Path.Direction.CW);
        //2. 画小圆  褶皱画法
        path.addOval(inner, inner, bw - inner, bh - inner, Path.Direction.CCW);
        cas.clipPath(path);

        Paint p = new Paint();
        // Painted after the clip, so only the ring area turns grey.
        p.setColor(0xffeeeeee);
        cas.drawRect(0, 0, bw, bh, p);


    }

    private static void drawArc(Canvas cas, int bw, int bh, int a1, int a2) {
        Path path = new Path();
        RectF rcircle = new RectF(0, 0, bw, bh);
        path.addArc(rcircle, a1, a2);

        //内圆的直径决定圆环的空心度，根据需要调整
        path.addCircle(bw / 2, bh, 50, Path.Direction.CCW);
        cas.clipPath(path);

    }

    private static void drawCircleTail(Canvas cas, int bw, int bh, int tw, int th) {
        Path path = new Path();
        // 画圆
        path.addOval(0, 0, bw, bh, Path.Direction.CW);
        // 画矩形
        path.addRect(bw, (bh - th) / 2, bw + tw, (bh + th) / 2, Path.Direction.CW);
        cas.clipPath(path);
    }

    /**
     * Preview size comes from TWidth and THeight and includes the background.
     */
    public Bitmap createPreviewBitmap() {
        return doCreatePrintBitmap(true);
    }

    /**
     * Print size comes from Width and Height on an opaque white background.
     */
    public Bitmap createPrintBitmap() {
        return doCreatePrintBitmap(false);
    }

    /**
     * Only elements with isPrint set are rebuilt and drawn, in list order, so later elements cover
     * earlier ones. Mirroring is applied to the finished bitmap and may return a new bitmap
     * object.
     */
    public Bitmap doCreatePrintBitmap(boolean isPreview) {


        Bitmap printbmp;
        Canvas pp;  // 画布
        if (isPreview) {
            int bw = UnitConvert.mm2PrintPX(this.TWidth);
            int bh = UnitConvert.mm2PrintPX(this.THeight);
            printbmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888); //创建位图
            pp = new Canvas(printbmp);
            if (this.dirty || curbkg == null) {
                Clog.v("重画背景");
                buildBkg();
            }
            // curbkg has the same TWidth x THeight pixel size as this canvas, so it is drawn
            // unscaled.
            pp.drawBitmap(curbkg, 0, 0, null);
        } else {
            int bw = UnitConvert.mm2PrintPX(this.Width);
            int bh = UnitConvert.mm2PrintPX(this.Height);
            printbmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888); //创建位图
            pp = new Canvas(printbmp);
            pp.drawColor(0xffffffff);
        }

        List<ElementBase> list = this.getElements();
        int max = list.size();
        for (int i = 0; i < max; i++) {
            ElementBase ele = list.get(i);
            if (ele.isPrint) {
                ele.buildBitmap();
                ele.draw(pp);
            }
        }
        if (mirrorMode != 0) {
            printbmp = KMBitmap.toMirror(printbmp, mirrorMode);
        }
        return printbmp;
    }

    //生成保存版本,有图层概念
    public Bitmap createLabelBitmap() {
        int bw = UnitConvert.mm2PrintPX(this.TWidth);
        int bh = UnitConvert.mm2PrintPX(this.THeight);
        Clog.v("保存的全图的大小=" + bw + "," + bh);
        Bitmap printbmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888); //创建位图
        Canvas pp = new Canvas(printbmp);
        Paint paint;
        paint = new Paint();
        paint.setColor(0);
        paint.setStyle(Paint.Style.FILL);
        lock.lock();
        if (this.dirty || curbkg == null) {
            Clog.v("重画背景");
            this.buildBkg();
        }
        Clog.v("保存的底图大小=" + this.curbkg.getWidth() + "," + bh);
        pp.drawBitmap(this.curbkg, 0, 0, null);
        List<ElementBase> list = this.getElements();
        int max = list.size();
        for (int i = 0; i < max; i++) {
            ElementBase ele = list.get(i);
            ele.draw(pp);
        }
        lock.unlock();
        return printbmp;
    }

    /**
     * Clearing dirty first means a renderer calling this will not call it again until the next
     * scale or background change. curbkg is TWidth x THeight in print pixels.
     */
    public void buildBkg() {

        dirty = false;
        int bw = UnitConvert.mm2PrintPX(this.TWidth);
        int bh = UnitConvert.mm2PrintPX(this.THeight);
        Clog.v("保存的底图的大小=" + bw + "," + bh);
        curbkg = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas pp = new Canvas(curbkg);
        pp.drawColor(0, PorterDuff.Mode.CLEAR);  //清除其他内容
        // With isOriginBMP and an image present, the whole image is stretched to the canvas and no
        // outline shape is applied.
        if (isOriginBMP) { //如果使用原始图片
            if (bkgBmp != null) {
                Rect src = new Rect(0, 0, bkgBmp.getWidth(), bkgBmp.getHeight());
                Rect dest = new Rect(0, 0, bw, bh);
                pp.drawBitmap(bkgBmp, src, dest, null);
                return;
            }
        }

        Bitmap lsbmp = buildLabelStyleBitmap(this.Width, this.Height, this.Style_2, this.tailPos, this.tailLength, this.ringHeight);

        if (this.bkgBmp != null) {

            // The image is stretched to cover the body plus tail length at PageDpi.
            int dx = (int) UnitConvert.MM2Px(this.Width + tailLength, this.PageDpi);
            int dy = (int) UnitConvert.MM2Px(this.Height, this.PageDpi);
            Paint paint = new Paint();
            int laysave = pp.saveLayer(0, 0, bw, bh, paint, Canvas.ALL_SAVE_FLAG);
            Rect src = new Rect(0, 0, bkgBmp.getWidth(), bkgBmp.getHeight());
            Rect dest = new Rect(0, 0, dx, dy);
            pp.drawBitmap(bkgBmp, src, dest, paint);
            // DST_ATOP keeps the layer's image only where the outline is opaque and shows the grey
            // outline where the image is transparent, so the image is trimmed to the label shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            pp.drawBitmap(lsbmp, 0, 0, paint);
            paint.setXfermode(null);
            pp.restoreToCount(laysave);
        } else {
            pp.drawBitmap(lsbmp, 0, 0, null);
        }


    }


    /**
     * Both sizes are formatted by KMString.formatDouble1 and joined with "x".
     */
    public String getLabelSize() {
        return KMString.formatDouble1(TWidth) + "x" + KMString.formatDouble1(THeight);
    }

    /**
     * Only elements in Elements are evaluated. A 1D barcode whose new value fails validation keeps
     * its old data and is not rebuilt. forceupdate rebuilds each element's bitmap for preview.
     */
    public void eval_preview(DataRow row, boolean forceupdate) {
        List<ElementBase> list = this.getElements();
        for (ElementBase el : list) {
            String newdata = el.eval_preview(row);
            if (el.type == ElementBase.ELEMENTTYPE.BARCODE1D) {
                if (!KMString.isBarcode1DValid(newdata)) continue;
            }
            el.data = newdata;
            if (forceupdate) {
                el.buildBitmap();  //预览才需要需要绘制  打印时不需要绘制
            }
        }
    }

    /**
     * Records each serial element's position in ss under its serial name. An invalid 1D barcode is
     * skipped before that step, so its serial position is not recorded.
     */
    public void eval_print(DataRow row, SerialSet ss) {
        List<ElementBase> list = this.getElements();
        for (ElementBase el : list) {
            String newdata = el.eval_print(row, ss);
            if (el.type == ElementBase.ELEMENTTYPE.BARCODE1D) {
                if (!KMString.isBarcode1DValid(newdata)) continue;
            }
            el.data = newdata;
            if (el.dataType == ElementBase.SERIAL_TYPE) {
                ss.put(el.mkSerialName(), el.serialPos);
            }
        }
    }

    /**
     * Returns the first RFID element in Elements, or null when there is none.
     */
    public ElementBase hasRFID() {
        for (int i = 0; i < Elements.size(); i++) {
            ElementBase el = Elements.get(i);
            if (el.type == ElementBase.ELEMENTTYPE.RFID) {
                return el;
            }
        }
        return null;
    }

    public float DisplayWidth() {
        return UnitConvert.MM2Px(this.TWidth) * scale;
    }

    public float DisplayHeight() {
        return UnitConvert.MM2Px(this.THeight) * scale;
    }

    //根据标签和选择的打印机，生成RFID所需的所有指令
    public PrtPage buildRFIDCmdsFromLabel(String selprinter) {
        this.getPrinterInfo(selprinter);
        PrtPage page = new PrtPage(); //借用页面打印方式

        for (int i = 0; i < this.Elements.size(); i++) {
            ElementBase el = Elements.get(i);
            if (el.isPrint && el.type == ElementBase.ELEMENTTYPE.RFID) { //按照打印的形式 现将元素建立完成
                List<byte[]> cmdList = el.buildCPCL();
                if (cmdList != null) {
                    page.m_cmds.addAll(cmdList);
                }
            }
        }

        return page;
    }

    //根据标签和选择的打印机，生成用于打印服务的指令。
    public PrtPage buildCPCLCmdsFromLabel(String selprinter) {
        this.getPrinterInfo(selprinter);
        PrtPage page = new PrtPage();

        for (int i = 0; i < this.Elements.size(); i++) {
            ElementBase el = Elements.get(i);
            if (el.isPrint) {
                List<byte[]> cmdList = el.buildCPCL();
                if (cmdList != null) {
                    page.m_cmds.addAll(cmdList);
                }
            }
        }

        return page;
    }


    /**
     * Renders the print bitmap, rotates it by the printer's direction (90 or 270 degrees swap
     * width and height), then copies it onto a white canvas offset by the margins. With bit 0x800
     * and leftMargin 16, a 400-wide image gets a 416-wide canvas and is drawn at x 16. With bit
     * 0x400 and leftMargin -16, the canvas also grows to 416 and the image is drawn at x 0.
     * Otherwise the canvas keeps the image size, so an offset cuts off whatever is pushed past an
     * edge; topMargin never adds height.
     */
    public Bitmap buildBitmapFromLabel(String selprinter) {
        Bitmap bmp = null;
        PrinterInfo pinfo = this.getPrinterInfo(selprinter);
        bmp = this.createPrintBitmap();

        int bw = bmp.getWidth();
        int bh = bmp.getHeight();

        if (pinfo.PrintDirect != 0) { //有旋转属性
            Clog.v("打印方向=" + pinfo.PrintDirect);
            Matrix matrix = new Matrix();
            matrix.postRotate(UnitConvert.rotation2angle(pinfo.PrintDirect));
            matrix.postScale(1, 1);//长度不变
            bmp = Bitmap.createBitmap(bmp, 0, 0, bw, bh, matrix, true);
            bw = bmp.getWidth();
            bh = bmp.getHeight();
        }
        int dx = (int) pinfo.leftMargin;
        int dy = (int) pinfo.topMargin;
        if ((pinfo.PrinterFix & 0x800) != 0) { //上放
            if (dx > 0) bw += dx;
        }
        if ((pinfo.PrinterFix & 0x400) != 0) { //下对齐
            if (dx < 0) {
                bw -= dx;
                dx = 0;
            }
        }

        Bitmap copybmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);//创建画布
        Canvas pp = new Canvas(copybmp);

        Paint paint;
        paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);

        pp.drawRect(new RectF(0, 0, bw, bh), paint);//开始重绘
        pp.drawBitmap(bmp, dx, dy, null);

        return copybmp;
    }
}
