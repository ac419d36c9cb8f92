/*
 * Holds one label design: its size and outline style, print settings, one PrintParams per printer,
 * and two PrintElement lists, elements and bottomElements. parseFromStream fills it from XML
 * through parseBody, which hands the header to parseChildNodes and each element list to
 * parseElements; writeXml writes the same header, elementsB and elements layout back. drawElements
 * or layoutElements evaluate the elements against a data Record before rendering. The render
 * methods draw each element over a cached background built by renderBackground and
 * drawLabelBitmap, and the printer paths pick a PrintParams through selectPrinter and
 * ensurePrinter. setScale and setBackgroundFile set needsRedraw, which makes the next render
 * rebuild that background.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.screen.ScreenUtil;
import app.table.DataTable;
import app.table.Record;
import app.printer.tspl.PrintBitmap;
import app.printer.tspl.TsplCommands;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.zennovan.XmlBinder;
import app.zennovan.XmlFieldAlias;

import java.io.File;
import java.io.IOException;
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
import org.xml.sax.SAXException;

public class Label implements Serializable {
    //基本信息/////////////////////////////////////////////////
    @XmlFieldAlias(name = "LabelName", name2 = "Name")
    public String name;
    /**
     * Label units: the render paths turn width into pixels with ScreenUtil.mmToPxRef.
     */
    @XmlFieldAlias(name = "Width", type = "Float")
    public float width;
    /**
     * Picks the outline in drawLabelBitmap: 1 is a body with a tab on the right, 2 a ring, 3 an
     * arc, 4 an oval with a tab, and any other value a rounded rectangle.
     */
    @XmlFieldAlias(def = "0", name = "Style", type = "Integer")
    public int style;
    @XmlFieldAlias(name = "Height", type = "Float")
    public float height;
    /**
     * Added to width by getWidth only when style is 1, and used as the tab length for styles 1 and
     * 4.
     */
    @XmlFieldAlias(def = "0.0", name = "tailLength", type = "Float")
    public float tailLength;
    // 标签编号
    public String labelId;
   // 机型编号
    @XmlFieldAlias(name = "ModelId", name2 = "LabelId")
    public String modelId;
    //创建人
    @XmlFieldAlias(name = "LabelAuthor", name2 = "Author")
    public String author;

    /**
     * Read from the XML as a list of strings.
     */
    @XmlFieldAlias(name = "datafieldName", type = "ListString")
    public List<String> dataFieldNames;
    //数据连接
    @XmlFieldAlias(name = "dataUrl")
    public String dataUrl;
    // 当前选中的文本元素序号（只数文本元素）
    public int pendingFlag;
    //当前自增长的ID
    @XmlFieldAlias(name = "nextid", type = "Integer")
    public int nextId = 1;
    //打印机列表
    public Map<String,PrintParams> printers;
    // 描述
    @XmlFieldAlias(name = "Description")
    public String description;
    // 创建时间
    @XmlFieldAlias(name = "CreateTime")
    public String createTime;
    // 更新时间
    @XmlFieldAlias(name = "UpdateTime")
    public String updateTime;
    // 坐标更新
    @XmlFieldAlias(name = "UpdatePos")
    public String updatePos;
    //CPCL指令类型
    @XmlFieldAlias(name = "cpclMode",type = "Integer")
    public int  cpclMode;
    //默认打印机
    @XmlFieldAlias(name = "printerName")
    public String printerName;
    //非圆形时的拖尾方向
    @XmlFieldAlias(def = "0",name = "tailPos",type = "Integer")
    public int tailPos;
    @XmlFieldAlias(def = "false", name = "AutoHeight", type = "Boolean")
    public boolean autoHeight = false;
    //非矩形的圆矩形参数
    @XmlFieldAlias(def = "1.5", name = "roundRadius", type = "Float")
    public float roundRadius = 1.5f;
    //圆形标的空心部份
    @XmlFieldAlias(def = "10.0", name = "ringHeight", type = "Float")
    public float ringHeight = 10.0f;
    //镜像打印
    @XmlFieldAlias(def = "0", name = "mirrorMode", type = "Integer")
    public int mirrorMode = 0;
    //---------------------------------------------------------------------------------
    public PrintParams printer;
    //图片地址/////////////////////////////////////////////////
    @XmlFieldAlias(name = "backGroundBMP",type = "IMAGE")
    public Bitmap backgroundBitmap;
    //是否用本图标充满标签
    @XmlFieldAlias(def = "false", name = "isOriginBMP", type = "Boolean")
    public boolean isOriginBitmap;
    /**
     * Read from the header; parseChildNodes and setBackgroundFile decode it into backgroundBitmap
     * when the file exists.
     */
    @XmlFieldAlias(name = "backGroundBMPFile")
    public String backgroundFilePath = "";
    /**
     * Background drawn by renderBackground and reused by renderPreview and renderImage until
     * needsRedraw is set or the bitmap is null.
     */
    public Bitmap cachedBitmap;
    /**
     * Set by setScale and setBackgroundFile, cleared at the start of renderBackground.
     */
    public boolean needsRedraw;
    public int state;
    /**
     * Table that hasDataUrl loads from dataUrl.
     */
    public DataTable fileStore;
    //是否使用RFID
    @XmlFieldAlias(def = "false", name = "RfidUse", type = "Boolean")
    public boolean rfidUse = false;
    //打印质量
    @XmlFieldAlias(def = "2", name = "PrintQuality", type = "Integer")
    public int printQuality = 2;
    //打印浓度
    @XmlFieldAlias(def = "6", name = "PrintDensity", type = "Integer")
    public int printDensity = 6;
    //打印速度
    @XmlFieldAlias(def = "3", name = "PrintSpeed", type = "Integer")
    public int printSpeed = 3;
    //纸张类型
    @XmlFieldAlias(def = "2", name = "PaperType", type = "Integer")
    public int paperType = 2;
    //间隔
    @XmlFieldAlias(def = "3", name = "PageGap", type = "Float")
    public float pageGap = 3;
    /**
     * renderPreview sets it as ScreenUtil's reference dpi, and renderBackground sizes the
     * background image with it.
     */
    @XmlFieldAlias(def = "203", name = "PageDpi", type = "Integer")
    public int pageDpi = 203;
    /**
     * Replaced as a whole when the header has a PaperInfo node.
     */
    public PaperSettings paperInfo = new PaperSettings();
    //保存当前绘制的元素//////////////////////////////////////
    public List<PrintElement> elements; //当前标签绘制的元素
    /**
     * Filled from the elementsB node; findElementById searches it after elements, and
     * replaceBottomElement updates it.
     */
    public List<PrintElement> bottomElements;
    public boolean layoutDone = false;
    //--------------------------------------------
    //逻辑尺寸---------------------------------------
    public float scale = 1; //当前屏幕上显示的缩放比例
    /**
     * Held only around the append in addElement and the drawing pass in renderPreview; the other
     * methods read elements without it.
     */
    Lock lock = new ReentrantLock();
    /**
     * addElement calls dispatchMessage, which runs the handler's handleMessage on the calling
     * thread.
     */
    public Handler handler;
    /**
     * The element last moved to the top by bringToFront; a repeat call with the same element
     * returns at once.
     */
    private PrintElement selectedElement = null;
    /**
     * Starts at -1 so the first nextMarkedElement search begins at index 0.
     */
    private int markedIndex = -1;

    //-------------------------------------------
    public Label(String name, float width, float height) {
        this.name = name;
        this.style = 0;
        // Created here because hasDataUrl calls load on it without a null check.
        fileStore = new DataTable();
        this.width = width;
        this.height = height;
        elements = new ArrayList<>();
        this.bottomElements = new ArrayList<>();
        this.tailLength = 0.0f;
        this.dataFieldNames = new ArrayList<>();
        try {
            // If this throws, printer stays null, and ensurePrinter then gives a new entry
            // rotation 0.
            this.printer = new PrintParams();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keyed by printer name; parseChildNodes and ensurePrinter add entries, and writeXml saves
        // each one.
        this.printers = new HashMap<>();
    }

    private void parseChildNodes(Node childNodes) {
        // Walks the header's children: each PrinterInfo becomes a PrintParams keyed by its
        // printerName, so a later entry with the same name replaces an earlier one; PaperInfo
        // replaces paperInfo; any other node is handed to XmlBinder by node name with its text.
        NodeList cs = childNodes.getChildNodes();
        for (int count = 0; count < cs.getLength(); count++) {
            Node n = cs.item(count);
            short nodeType = n.getNodeType();
            // Whitespace text and comments between elements are skipped; other node types reach
            // the name dispatch.
            if (nodeType == Node.TEXT_NODE || nodeType == Node.COMMENT_NODE) {
                continue;
            }
            // An exception on one child is dropped, and the loop moves on to the next node.
            try {
                String nn = n.getNodeName();
                if (nn.equalsIgnoreCase("PrinterInfo")) {
                    PrintParams pinfo = new PrintParams();
                    pinfo.loadFromXml(n);
                    printers.put(pinfo.printerName, pinfo);
                } else if (nn.equalsIgnoreCase("PaperInfo")) {
                    PaperSettings pinfo = new PaperSettings();
                    pinfo.loadFromXml(n);
                    paperInfo = pinfo;
                } else {
                    XmlBinder.setFieldValue(this, nn, n.getTextContent());
                }
            } catch (Exception e) {
            }
        }
        // Runs after the loop, so backGroundBMP and backGroundBMPFile are both read whatever their
        // order; the file is used only when the XML gave no bitmap and the file exists.
        try {
            if (this.backgroundBitmap == null) {
                if (!TextUtils.isEmpty(backgroundFilePath) && (new File(backgroundFilePath).exists())) {
                    backgroundBitmap = BitmapFactory.decodeFile(backgroundFilePath);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new list, so the caller replaces the old list rather than adding to it.
     */
    private List<PrintElement> parseElements(Node nodes) {
        List<PrintElement> elements = new ArrayList<>();
        NodeList ns = nodes.getChildNodes();
        PrintElement ele = null;

        for (int count = 0; count < ns.getLength(); count++) {
            Node n = ns.item(count);
            short nodeType = n.getNodeType();
            if (nodeType == Node.TEXT_NODE || nodeType == Node.COMMENT_NODE) {
                continue;
            }
            // Each child must have an integer type attribute that indexes ElementType2.values(); a
            // missing attribute or an index out of range throws out of this method, and
            // parseFromStream then returns the label as parsed so far.
            Node attr = n.getAttributes().getNamedItem("type");
            int ntype = Integer.parseInt(attr.getNodeValue());
            PrintElement.ElementType2 etype = PrintElement.ElementType2.values()[ntype];
            switch (etype) {
                case TEXT:
                    ele = new TextElement(this);
                    break;
                case RING:
                    ele = new RingElement(this);
                    break;
                case TABLE:
                    ele = new TableElement(this);
                    break;
                case IMAGE:
                    ele = new ImageElement(this);
                    break;
                case LOGO:
                    ele = new LogoElement(this);
                    break;
                case HOT:
                    ele = new HotElement(this);
                    break;
                case RFID:
                    ele = new RfidElement(this);
                    break;
                case PARAMETER:
                    ele = new ParameterElement(this);
                    break;
                case COMPOSITE:
                    ele = new CompositeElement(this);
                    break;
                case OBJECT:
                    ele = new ObjectElement(this);
                    break;
                case BARCODE2D:
                    ele = new BarcodeElement2D(this);
                    break;
                case BARCODE1D:
                    ele = new BarcodeElement1D(this);
                    break;
                case FREEDRAW:
                    ele = new FreeDrawElement(this);
                    break;
                case LINE:
                    ele = new LineElement(this);
                    break;
                case SHAPE:
                    ele = new ShapeElement(this);
                    break;
                // Enum constants without a case give null, and that node is skipped.
                default:
                    ele = null;
            }
            if (ele == null) {
                continue;
            }
            // A readXml failure is logged and drops only that element; the ones after it still
            // load.
            try {
                ele.readXml(n);
                elements.add(ele);
            } catch (Exception e) {
                Logger.logPlain("解析：" + ele.type.toString() + ":" + e.getMessage());
            }
        }
        return elements;
    }

    private void setPrinterName(String name) {

        // The raw name is kept in printerName, while the map entry is looked up or created under
        // the normalized name and becomes the current printer.
        this.printerName = name;
        name = PrintParams.normalizeName(name);
        ensurePrinter(name);
    }

    private Bitmap renderBitmap(boolean forPreivew) {
        Canvas canvas;
        Bitmap srcImage;
        // Preview is sized by getWidth, tail included for style 1, over the cached background;
        // print output is sized by the bare width on white.
        if (forPreivew) {
            srcImage = Bitmap.createBitmap(ScreenUtil.mmToPxRef(getWidth()), ScreenUtil.mmToPxRef(getHeight()), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(srcImage);
            if (this.needsRedraw || cachedBitmap == null) {
                renderBackground();
            }
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        } else {
            srcImage = Bitmap.createBitmap(ScreenUtil.mmToPxRef(width), ScreenUtil.mmToPxRef(height), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(srcImage);
            canvas.drawColor(Color.WHITE);
        }
        // Only elements with isPrint set are drawn, in list order, so later elements paint over
        // earlier ones.
        List<PrintElement> es = getElements();
        final int total = es.size();// 元素总数
        PrintElement e;
        int buildCount = 0;
        for (int i = 0; i < total; i++) {
            e = es.get(i);
            if (!e.isPrint) {
                continue;
            }
            // followVert puts this text just below the named element (its top plus its height);
            // followFont copies the named text element's renderedFontSize. Both read the target's
            // values as they stand when this element is reached in the list.
            if (e instanceof TextElement textEL) {
                if (!TextUtils.isEmpty(textEL.followVert)) {
                    PrintElement e2 = findElementByName(textEL.followVert);
                    if (e2 != null) {
                        textEL.top = e2.top + e2.height;
                    }
                }
                if (!TextUtils.isEmpty(textEL.followFont)) {
                    PrintElement e2 = findElementByName(textEL.followFont);
                    if (e2 instanceof TextElement) {
                        textEL.fontSize = ((TextElement) e2).renderedFontSize;
                    }
                }
            }
            // A bitmap is rebuilt when none exists, or when the element is not CONSTANT and fewer
            // than 100 rebuilds have run in this call; with 150 data elements that already have
            // bitmaps, the first 100 are rebuilt and the last 50 reuse their old bitmaps.
            if (e.renderedBitmap == null || (e.dataType != TextSourceType.CONSTANT && buildCount < 100)) {
                e.buildBitmap();
                buildCount++;
            }
            e.draw(canvas);
        }
        // 0 means no flip; any other value is passed as flags to BitmapUtils.flipByFlags, which
        // returns the image to use.
        if (mirrorMode != 0) {
            srcImage = BitmapUtils.flipByFlags(srcImage, mirrorMode);
        }
        return srcImage;
    }

    private void clipArc(Canvas canvas, int w, int h, int startAngle, int swipeAngle) {
        // The path is an arc of the w×h oval from startAngle through swipeAngle, plus a circle of
        // radius 50 px centred on the bottom middle; style 3 calls it with 180 and 360, and the
        // fill drawn after the clip covers only this path.
        Path path = new Path();
        RectF rect = new RectF(0, 0, w, h);
        path.addArc(rect, startAngle, swipeAngle);
        path.addCircle(w / 2.0F, h, 50, Path.Direction.CCW);
        canvas.clipPath(path);
    }

    private void clipOval(Canvas canvas, int w, int h, int eLength, int eHeight) {
        // An oval over w×h plus a tab to its right, eLength wide and eHeight high, centred
        // vertically; with h 400 and eHeight 80 the tab spans y 160 to 240.
        Path path = new Path();
        path.addOval(0, 0, w, h, Path.Direction.CW);
        path.addRect(w, (h - eHeight) / 2.0F, w + eLength, (h + eHeight) / 2.0F, Path.Direction.CW);
        canvas.clipPath(path);
    }

    private void clipRing(Canvas canvas, int w, int h, int ringWidth) {
        Path path = new Path();
        // Ring width is capped at w/2 and then raised to at least 50, so the floor wins on narrow
        // labels: with w 600, 400 becomes 300 and 20 becomes 50.
        int fw = w / 2;
        if (ringWidth > fw) ringWidth = fw;
        if (ringWidth < 50) ringWidth = 50;
        path.addOval(0, 0, w, h, Path.Direction.CW);
        // The inner oval runs the opposite way from the outer one, so under the path's default
        // winding fill the inner area is left out of the clip, leaving only the ring.
        path.addOval(ringWidth, ringWidth, w - ringWidth, h - ringWidth, Path.Direction.CCW);
        canvas.clipPath(path);
        //构造混合淡灰色
        Paint p = new Paint();
        p.setColor(0xFFEEEEEE);
        canvas.drawRect(0, 0, w, h, p);
        // With RFID on, three outlines inset by 30, 50 and 70 px are drawn, cut to the ring by the
        // clip.
        if (rfidUse) {
            p.setColor(0xFFCCCCCC);
            p.setStrokeWidth(10.0F);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawOval(30, 30, w - 30, h - 30, p);
            canvas.drawOval(50, 50, w - 50, h - 50, p);
            canvas.drawOval(70, 70, w - 70, h - 70, p);
        }
    }

    private static void clipRoundRect(Canvas canvas, int w, int h, int xLength, int xHeight, int offset, int radiu) {
        Path path = new Path();
        // Traces clockwise from the top left: the body's corners use radius radiu, and a tab from
        // x w to w+xLength spanning y offset to offset+xHeight meets the body through concave
        // arcs. drawLabelBitmap passes h/4 as xHeight and its offsetY as offset.
        int d = radiu * 2;
        path.moveTo(radiu, 0);
        path.lineTo(w - radiu, 0);
        path.arcTo(new RectF(w - d, 0, w, d), -90f, 90f);

        path.lineTo(w, offset - radiu);
        path.arcTo(new RectF(w, offset - d, w + d, offset), 180f, -90f);

        path.lineTo(w + xLength - radiu, offset);
        path.arcTo(new RectF(w + xLength - d, offset, w + xLength, offset + d), -90f, 90F);

        path.lineTo(w + xLength, offset + xHeight - radiu);
        path.arcTo(new RectF(w + xLength - d, offset + xHeight - d, w + xLength, offset + xHeight), 0, 90F);

        path.lineTo(w + radiu, offset + xHeight);
        path.arcTo(new RectF(w, offset + xHeight, w + d, offset + xHeight + d), 270F, -90F);

        path.lineTo(w, h - radiu);
        path.arcTo(new RectF(w - d, h - d, w, h), 0, 90F);

        path.lineTo(radiu, h);
        path.arcTo(new RectF(0, h - d, d, h), 90F, 90F);

        path.lineTo(0, radiu);
        path.arcTo(new RectF(0, 0, d, d), 180, 90F);

        path.close();
        canvas.clipPath(path);
    }

    public void drawElements(Record dataRec, boolean includeAll, int eleIndex) {

        // Elements not bound to DATASOURCE are evaluated first, then the DATASOURCE ones, so the
        // latter are evaluated after the rest.
        for (PrintElement e : elements) {
            if (e.dataType == TextSourceType.DATASOURCE) {
                continue;
            }
            e.evaluate(dataRec, eleIndex);
        }
        for (PrintElement e : elements) {
            if (e.dataType != TextSourceType.DATASOURCE) {
                continue;
            }
            e.evaluate(dataRec, eleIndex);
        }
        // With includeAll false only evaluation runs; with true every element's bitmap is rebuilt,
        // isPrint or not.
        if (!includeAll) {
            return;
        }

        for (PrintElement e : elements) {
            e.buildBitmap();
        }
    }

    /*执行计算*/
    public boolean layoutElements(Record dataRec, ElementRegistry reg, int rowIndex) {
        // The first pass evaluates non-DATASOURCE elements with reg and returns false at the first
        // failure, leaving later elements untouched. DATASOURCE elements are marked unevaluated
        // and retried below without a registry.
        for (PrintElement e : elements) {

            if (e.dataType == TextSourceType.DATASOURCE) {
                e.evaluated = false;
                continue;
            }
            if (!e.evaluateStrict(dataRec, reg, rowIndex)) {
                return false;
            }
            e.evaluated = true;
        }
        // Passes repeat while any of them makes progress: with DATASOURCE A before B, where A
        // succeeds only once B has, pass one evaluates B, pass two A, and pass three finds nothing
        // left. Elements that never succeed stay unevaluated, yet true is still returned.
        boolean again = true;
        while (again) {
            again = false;
            for (PrintElement e : elements) {
                if (e.evaluated) {
                    continue;
                }
                if (e.evaluateStrict(dataRec, null, rowIndex)) {
                    e.evaluated = true;
                    again = true;
                }
            }
        }
        return true;
    }

    public PointF findFreePosition(float w, float h, int pos) {
        float x, y;
        // Free room for a w×h box; candidates step by 5 units, left to right, and each new row
        // restarts at x 0.
        float left = width - w;//可用宽度
        float top = height - h;//可用高度
        // pos 0 starts at the centre of the free room, any other value at one tenth of it: label
        // 100×60 and box 20×10 give a start of 40,25 or 8,5.
        if (pos == 0) {
            x = left / 2.0F;
            y = top / 2.0F;
        } else {
            y = top / 10.0F;
            x = left / 10.0F;
        }
        while (y <= top) {
            RectF r1 = new RectF(x, y, x + w, y + h);
            boolean ovl = false;
            for (PrintElement e : elements) {
                if (e.intersects(r1)) {
                    ovl = true;
                    break;
                }
            }
            // The first candidate that intersects no element wins, with its coordinates truncated
            // to whole numbers.
            if (!ovl) {
                return new PointF((int) x, (int) y);
            }
            x += 5;
            if (x > left) {
                y += 5;
                x = 0;
            }
        }
        // When no free spot is found before y passes top, the centre of the free room is returned.
        x = left / 2;
        y = top / 2;
        return new PointF((int) x, (int) y);
    }

    public PrintElement findBottomElement(String elementId) {
        for (int i = 0; i < bottomElements.size(); i++) {
            PrintElement e = bottomElements.get(i);
            // Uses elementId.equals, so every element in the list needs a non-null elementId.
            if (e.elementId.equals(elementId)) {
                return e;
            }
        }
        return null;
    }

    public PrintElement findElementByName(String title) {
        PrintElement find = null;
        for (PrintElement e : this.elements) {
            // title must not be null; elements with a null title just fail to match, and the first
            // match is returned.
            if (title.equals(e.title)) {
                find = e;
                break;
            }
        }
        return find;
    }

    /**
     * Looks in elements first, then among the members of groups and cells (bottomElements).
     */
    public PrintElement findElementById(String elementId) {
        for (int count = 0; count < elements.size(); count++) {
            PrintElement el = elements.get(count);
            if (el.elementId.equals(elementId)) {
                return el;
            }
        }
        return findBottomElement(elementId);
    }


    public PrintElement findElement(String elementId) {
        for (int count = 0; count < elements.size(); count++) {
            PrintElement el = elements.get(count);
            // Matches on id or title; the title check runs only when the id differs, so such
            // elements need a non-null title.
            if ((el.elementId.equals(elementId)) || (el.title.equals(elementId))) {
                return el;
            }
        }
        return null;
    }

    public PrintElement findRfidElement() {
        for (int count = 0; count < elements.size(); count++) {
            PrintElement el = elements.get(count);
            // Looks only in elements, not bottomElements, and returns the first RFID element.
            if (el.type == PrintElement.ElementType2.RFID) {
                return el;
            }
        }
        return null;
    }

    public PrintElement findLockedElement() {
        for (PrintElement p : elements) {
            // Tests the selected flag, not isLock, so the result is the same as getSelected.
            if (p.selected) {
                return p;
            }
        }
        return null;
    }

    public void parseBody(Node n) {
        NodeList cs = n.getChildNodes();
        // Child names are matched exactly; a list is replaced only when its node exists, otherwise
        // the constructor's empty list stays, and if a name repeats the last node wins.
        for (int count = 0; count < cs.getLength(); count++) {
            Node n2 = cs.item(count);
            short nodeType = n2.getNodeType();
            if (nodeType == Node.TEXT_NODE || nodeType == Node.COMMENT_NODE) {
                continue;
            }
            String nn = n2.getNodeName();
            switch (nn) {
                case "header":
                    parseChildNodes(n2);
                    break;
                case "elements":
                    this.elements = parseElements(n2);
                    break;
                case "elementsB":
                    this.bottomElements = parseElements(n2);
                    break;
                default:
                    break;
            }
        }
    }

    public Label parseFromStream(InputStream in) {
        DocumentBuilder builder;
        Document doc = null;
        // On a parse failure null is returned; otherwise the method fills and returns this same
        // object.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE，防止外部实体注入；不支持该特性的解析器照常解析
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            builder = dbf.newDocumentBuilder();
            doc = builder.parse(in);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
            return null;
        }
        try {
            Element root = doc.getDocumentElement();
            Node node = root;
            // When the root is not label, the first label element below it is used;
            // getElementsByTagName gives an empty list rather than null, so with no match item(0)
            // is null and the exception below is caught.
            if (!root.getNodeName().equals("label")) {
                NodeList list = root.getElementsByTagName("label");
                if (list != null) {
                    node = list.item(0);
                    parseBody(node);
                }
            } else {
                parseBody(node);
            }
        } catch (Exception ex) {
            // On an error inside the body the label is returned as parsed so far, and
            // setPrinterName is not reached.
            return this;
        }
        // Runs after the header is read, so the printerName from the file picks or creates the
        // current printer.
        this.setPrinterName(this.printerName);
        return this;
    }

    public List<PrintElement> getElements() {
        return elements;
    }

    public String getSizeString() {
        // Uses getWidth, so a style-1 label 50 wide with tail 10 reports 60 as its first number.
        return StringUtils.format1Decimal(getWidth()) + "x" + StringUtils.format1Decimal(getHeight());
    }

    public PrintParams selectPrinter(String printerName) {
        // An empty name or the no-printer placeholder leaves the current printer as it is; the
        // current printer is returned either way.
        if (!TextUtils.isEmpty(printerName)) {
            if (!printerName.equals("未选择打印机")) {
                Label.this.ensurePrinter(PrintParams.normalizeName(printerName));
            }
        }
        return printer;
    }



    public String describe() {
        StringBuilder sb = new StringBuilder();
        // A label A of 50×30, style 1, tail 5 gives A,50.0*30.0+5.0 followed by a comma and the
        // current printer's rotation.
        sb.append(name).append(",")
                .append(width).append("*").append(height);
        if (this.style == 1  && tailLength > 0) {
            sb.append("+").append(tailLength);
        }
        sb.append(",").append(printer.rotation);
        return sb.toString();
    }

    /**
     * 判断当前是否有被锁定的元素
     */
    public boolean hasLockedElement() {
        return checkLockedWithToast();
    }

    public boolean checkLockedWithToast() {
        // True when any element has isLock set, selected or not; the toast is shown only then.
        if (isLocked()) {
            ToastUtil.showText("所选元素有被锁定，操作不允许");
            return true;
        }
        return false;
    }

    public void bringToFront(PrintElement el, boolean singleSelected) {
        // Rebuilds the list as unselected elements (checked cleared), then the other selected ones
        // (reset when singleSelected is false), then el; [A selected, B, el, C] becomes [B, C, A,
        // el], so el is drawn last. Any element sharing el's elementId is left out.
        if (this.selectedElement == el) return;
        List<PrintElement> temp = new ArrayList<>();
        List<PrintElement> last = new ArrayList<>();
        List<PrintElement> last2 = new ArrayList<>();
        //复制出选中元素到尾部随后加入元素
        for (PrintElement e : elements) {
            if (el.elementId.equals(e.elementId)) {
                continue;
            }
            if (e.selected) {
                if (!singleSelected)
                    e.reset();
                last.add(e);
            } else {
                e.checked = false;
                last2.add(e);
            }
        }
        temp.addAll(last2);
        temp.addAll(last);
        temp.add(el);
        this.elements = temp;
        selectedElement = el;
    }

    public void replaceBottomElement(String groupId, PrintElement element) {
        // Replaces the first entry whose elementId equals groupId; when none matches, or the list
        // was null, the element is appended.
        if (bottomElements == null) {
            bottomElements = new ArrayList<>();
        } else {
            for (int i = 0; i < bottomElements.size(); i++) {
                if (bottomElements.get(i).elementId.equals(groupId)) {
                    bottomElements.set(i, element);
                    return;
                }
            }
        }
        bottomElements.add(element);
    }

    public void setBackgroundFile(String bkFile) {
        this.backgroundFilePath = bkFile;
        // A non-empty path to a missing file keeps the old bitmap; an empty path clears it. The
        // background is marked for redraw either way.
        if (!TextUtils.isEmpty(backgroundFilePath)) {
            File f = new File(backgroundFilePath);
            if (f.exists())
                backgroundBitmap = BitmapFactory.decodeFile(backgroundFilePath);
        } else {
            backgroundBitmap = null;
        }
        needsRedraw = true;
    }

    public boolean hasDataUrl() {
        // The result comes from DataTable.load, which is also called for its loading.
        return fileStore.load(dataUrl);
    }

    public void writeXml(Document doc){
        // Same layout parseBody reads: a label root holding header, elementsB and elements. The
        // root is appended to doc itself, so doc must not already have a document element.
        Element root = doc.createElement("label");
        doc.appendChild(root);
        Element headNode = doc.createElement("header");
        root.appendChild(headNode);
        XmlBinder.writeFields(doc, headNode, this);
        //打印机信息//////////////////////////////////////////////////////////////////////
        for(Map.Entry en:printers.entrySet()){
            PrintParams pp = (PrintParams)en.getValue();
            pp.saveToXml(doc,headNode);
        }
        paperInfo.saveToXml(doc,headNode);
        //BOttomELement
        Element el = doc.createElement("elementsB");
        root.appendChild(el);
        for(int i =0;i<bottomElements.size();i++){
            PrintElement e = bottomElements.get(i);
            // index is set to the list position before writing, so the saved indices follow the
            // current order.
            e.index = i;
            e.writeXml(doc,el);
        }
        //Element//////////////////////////////////////////////////////////////////////
        el = doc.createElement("elements");
        root.appendChild(el);
        for(int i =0;i<elements.size();i++){
            PrintElement e = elements.get(i);
            e.index = i;
            e.writeXml(doc,el);
        }
    }

    /**
     * 第一个被选中的元素,没有时为null
     */
    public PrintElement getSelected() {
        for (PrintElement e : elements) {
            if (e.selected)
                return e;
        }
        return null;
    }

    /**
     * 有被锁定的元素(不提示)
     */
    public boolean isLocked() {
        for (PrintElement e : elements) {
            if (e.isLock)
                return true;
        }
        return false;
    }

    /**
     * 所有选中的元素都已锁定(没有选中元素时为false)
     */
    public boolean isAllLocked() {
        boolean any = false;
        for (PrintElement e : elements) {
            if (e.selected) {
                if (!e.isLock)
                    return false;
                any = true;
            }
        }
        return any;
    }

    /**
     * 依次返回下一个RFID或变量元素,到末尾后从头开始;没有时为null
     */
    public PrintElement nextMarkedElement() {
        // Searches forward from the last hit and wraps: with 5 elements and markedIndex 3 it tries
        // 4, 0, 1, 2, 3. An empty list skips the loop and returns null.
        int n = elements.size();
        for (int k = 1; k <= n; k++) {
            int i = (markedIndex + k) % n;
            if (i < 0)
                i += n;
            PrintElement e = elements.get(i);
            if (e.type == PrintElement.ElementType2.RFID || e.type == PrintElement.ElementType2.PARAMETER) {
                markedIndex = i;
                return e;
            }
        }
        return null;
    }

    public void clearSelectionExcept(TableElement keepElement) {
        for (PrintElement e : elements) {
            // Compares by identity; every other element is reset.
            if (keepElement != e)
                e.reset();
        }
    }

    public float getScaledHeight() {
        // Uses mmToPx times the zoom scale, unlike the render paths, which use mmToPxRef.
        return ScreenUtil.mmToPx(getHeight()) * scale;
    }

    public float getScaledWidth() {
        return ScreenUtil.mmToPx(getWidth()) * scale;
    }

    public float scaleValue(float mmValue) {
        return ScreenUtil.mmToPx(mmValue) * scale;
    }



    public float getPrintHeight() {
        // Same value as getScaledHeight, through scaleValue.
        return scaleValue(getHeight());
    }

    public float getPrintWidth() {
        return scaleValue(getWidth());
    }

    public float getHeight() {
        return height ;
    }

    public float getWidth() {
            // A style-1 label 50 wide with tail 10 gives 60.
            if (style == 1) { //物理距离加拖尾
                return width+ tailLength;
            }
            return width;
    }

    public void refreshElements() {
        for (PrintElement e : elements) {
            e.reset();
        }
    }

    public void addElement(PrintElement element) {
        // The id is assigned before the element joins the list, and the append is done under lock
        // so it does not overlap renderPreview's drawing pass.
        element.assignId();
        lock.lock();
        elements.add(element);
        lock.unlock();
        // The empty Message only signals the handler; it carries no data.
        if (handler != null) {
            handler.dispatchMessage(new Message());
        }
    }

    //背景图片，宽度高度以pagedpi为基准计算
    public void renderBackground() {
        // Cleared first, so the flag is off even when this returns early in the isOriginBitmap
        // branch.
        this.needsRedraw = false;
        int pw = ScreenUtil.mmToPxRef(getWidth());
        int ph = ScreenUtil.mmToPxRef(getHeight());
        // Sizes come from getWidth and getHeight, raised to at least 10 px each.
        if (pw < 10) pw = 10;
        if (ph < 10) ph = 10;
        this.cachedBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // isOriginBitmap stretches the background over the whole bitmap with no outline mask.
        if (this.isOriginBitmap && this.backgroundBitmap != null) {
            Rect src = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            Rect dest = new Rect(0, 0, pw, ph);
            canvas.drawBitmap(backgroundBitmap, src, dest, null);
            return;
        }

        // Draws the outline from the bare width, so for style 1 the mask itself is widened by the
        // tail.
        Bitmap maskNormal = drawLabelBitmap(this.width, this.height, this.style, this.roundRadius, this.tailPos, this.tailLength, this.ringHeight);
        if (backgroundBitmap != null) {
            // The image is fitted to width×height at pageDpi, without the tail, not to pw×ph.
            int cropWidth = (int) ScreenUtil.mmToPxByDpi(this.width,this.pageDpi);
            int cropHeight = (int) ScreenUtil.mmToPxByDpi(this.height,this.pageDpi);
            //背景图片在pw和ph中
            Paint paint = new Paint();
            // A separate layer keeps the blend below to just the image and the mask.
            int layerId = canvas.saveLayer(0, 0, pw, ph, paint, Canvas.ALL_SAVE_FLAG);
            Rect src = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            Rect dest = new Rect(0, 0, cropWidth, cropHeight);
            canvas.drawBitmap(backgroundBitmap, src, dest, paint);
            // DST_ATOP keeps the image only where the mask has alpha and shows the mask where the
            // image is clear, so the result takes the label outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            canvas.drawBitmap(maskNormal, 0, 0, paint);
            paint.setXfermode(null);
            // 将layer的图像画上去
            canvas.restoreToCount(layerId);
        } else {
            canvas.drawBitmap(maskNormal, 0, 0, null);
        }
    }

    public PrintBitmap buildCpcl(String printerName) {
        // The element loop gets the chosen printer's name, or an empty string when none is
        // returned.
        PrintParams pp = selectPrinter(printerName);
        String pname = pp == null ? "":pp.printerName;
        PrintBitmap results = new PrintBitmap();
        results.dirty = true;
        try {
            TsplCommands cp = new TsplCommands();
            // The page height is passed in pixels from mmToPxRef.
            cp.startLabel("0", "200", "200", String.valueOf(ScreenUtil.mmToPxRef(this.height)), "1");
            for (int i = 0; i < elements.size(); i++) {
                PrintElement e = elements.get(i);
                if (!e.isPrint) continue;
                e.onAttribute(cp, pname);
            }
            // Any exception is logged, and the result then has no rows while dirty stays true.
            byte[] bs = TsplCommands.buildPrintJob();
            results.rows.add(bs);
        }catch (Exception e1){
            Logger.logPlain("BUILDCPCL:"+e1.getMessage());
        }
        return results;
    }

    public Bitmap drawLabelBitmap(float width ,float height, int style, float roundRadius, int tailPos, float tailLength, float ringHeight) {
        Bitmap normalBitmap;
        Canvas canvas;
        // All sizes go through mmToPxRef, so they follow the reference dpi set last.
        int w = ScreenUtil.mmToPxRef(width) ;
        int h = ScreenUtil.mmToPxRef(height);
        int xLength = ScreenUtil.mmToPxRef(tailLength);
        int xHeight = ScreenUtil.mmToPxRef(ringHeight);
        int r = ScreenUtil.mmToPxRef(roundRadius);
        switch (style) {
            // default comes first but still covers every style except 1 to 4: a rounded rectangle
            // with corner radius roundRadius.
            default:
                normalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(normalBitmap);
                canvas.drawColor(0x00FFFFFF);
                Paint p = new Paint();
                p.setColor(0xFFEEEEEE);
                canvas.drawRoundRect(0, 0, w, h, r, r, p);
                if (rfidUse) {
                    p.setColor(0xFFCCCCCC);
                    p.setStrokeWidth(10.0F);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(30, 30, w - 30, h - 30, r, r, p);
                    canvas.drawRoundRect(50, 50, w - 50, h - 50, r, r, p);
                    canvas.drawRoundRect(70, 70, w - 70, h - 70, r, r, p);
                }
                break;
            case 1:
                // Tab height is h/4; its top is (h/3) times tailPos, plus h/12 for 0 or h/24 for
                // 1. With h 240: tailPos 0 gives 20, 1 gives 90, 2 gives 160, so the tab covers
                // 160 to 220.
                int offset = h / 4;// 拖尾
                int xw = w + xLength;
                normalBitmap = Bitmap.createBitmap(xw, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(normalBitmap);
                canvas.drawColor(0x00FFFFFF);
                int rowHeight = h / 3;
                int offsetY = rowHeight * tailPos;
                switch (tailPos) {
                    case 0:
                        offsetY += h / 12;
                        break;
                    case 1:
                        offsetY += h / 24;
                        break;
                }
                clipRoundRect(canvas, w, h, xLength, offset, offsetY, r);
                p = new Paint();
                p.setColor(0xFFEEEEEE);
                canvas.drawRect(0, 0, xw, h, p);
                if (rfidUse) {
                    p.setColor(0xFFCCCCCC);
                    p.setStrokeWidth(10.0F);
                    p.setStyle(Paint.Style.STROKE);
                    // RFID outlines here use a fixed 1.5 radius rather than roundRadius, and stay
                    // inside the body, not the tab.
                    int rv = ScreenUtil.mmToPxRef(1.5f);
                    canvas.drawRoundRect(30, 30, w - 30, h - 30, rv, rv, p);
                    canvas.drawRoundRect(50, 50, w - 50, h - 50, rv, rv, p);
                    canvas.drawRoundRect(70, 70, w - 70, h - 70, rv, rv, p);
                }
                break;
            case 3:
                normalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(normalBitmap);
                canvas.drawColor(0x00FFFFFF);
                clipArc(canvas, w, h, 180, 360);
                p = new Paint();
                p.setColor(0xFFEEEEEE);
                canvas.drawRect(0, 0, w, h, p);
                break;
            case 2:
                normalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(normalBitmap);
                canvas.drawColor(0x00FFFFFF);
                // Ring width comes from ringHeight; styles 1 to 4 draw the RFID outlines only in
                // cases 1 and 2.
                clipRing(canvas, w, h, xHeight);
                break;
            case 4:
                normalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(normalBitmap);
                canvas.drawColor(0x00FFFFFF);
                // Tab length is tailLength and tab height is ringHeight.
                clipOval(canvas, w, h, xLength, xHeight);
                p = new Paint();
                p.setColor(0xFFEEEEEE);
                canvas.drawRect(0, 0, w, h, p);
                break;
        }
        return normalBitmap;
    }

    public Bitmap buildPrintBitmap(String printerName) {
        // The print image is sized by the bare width on white, before rotation and padding.
        PrintParams pp = selectPrinter(printerName);
        Bitmap srcImage = renderPrintImage();
        //进行旋转测试
        int iw = srcImage.getWidth();
        int ih = srcImage.getHeight();
        // A rotation index other than 0 is turned into degrees by ScreenUtil.indexToRotation, and
        // the new bitmap's size replaces iw and ih.
        if (pp.rotation != 0) {
            Logger.logPlain("打印方向=" + pp.rotation);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(ScreenUtil.indexToRotation(pp.rotation));   // 旋转degree度
            m.postScale(1, 1);
            Bitmap newBitmap = Bitmap.createBitmap(srcImage, 0, 0, iw, ih, m, true);
            iw = newBitmap.getWidth();
            ih = newBitmap.getHeight();
            if(!srcImage.isRecycled())
            srcImage.recycle(); // 记得释放资源，否则会内存溢出
            srcImage = newBitmap;
        }
        //修正当前打印方向的边距
        int offx = (int) pp.offsetX;
        int offy = (int) pp.offsetY;

        // Left padding with a positive offset widens the page by offx and draws the image shifted
        // right: width 400 and offx 16 give 416, with the image at x 16.
        if (pp.isLeftPadding()) {
            if (offx > 0) {
                iw += offx;
            }
        }
        // Right padding with a negative offset widens the page by the same amount but draws at x
        // 0, so the blank strip is on the right.
        if (pp.isRightPadding()) {
            if (offx < 0) {
                iw -= offx;//减去负数相当于加上左右边距
                offx = 0;
            }
        }
        Bitmap newImage = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(0, 0, iw, ih), paint);
        // offy moves the image vertically without changing the height, so a downward move cuts off
        // the bottom.
        canvas.drawBitmap(srcImage, offx, offy, null);
        srcImage.recycle();
        return newImage;
    }

    public PrintBitmap getRfidData(String printerName) {
        PrintParams pp = selectPrinter(printerName);
        String pname = pp == null ? "":pp.printerName;
        PrintBitmap results = new PrintBitmap();
        // With rfidUse off, an empty result is returned; otherwise each printable RFID element's
        // payload rows are appended in list order, and a null payload adds nothing.
        if (rfidUse) {
            for (int i = 0; i < elements.size(); i++) {
                PrintElement e = elements.get(i);
                if (!e.isPrint)
                    continue;
                if (e.type == PrintElement.ElementType2.RFID) {
                    List<byte[]> bs = ((RfidElement) e).buildRfidPayload(pname);
                    if (bs != null) {
                        results.rows.addAll(bs);
                    }
                }
            }
        }
        return results;
    }

    public void ensurePrinter(String printerName) {
        // A new entry takes the current printer's rotation, or 0 when there is none; some model
        // names get a preset printMode, and any other name keeps PrintParams' default.
        if(!printers.containsKey(printerName)){
            PrintParams p2 = new PrintParams();
            p2.rotation = printer != null ? printer.rotation : 0;
            p2.printerName = printerName;
            switch (printerName) {
                case "D30":
                    p2.printMode = 1;
                    break;
                case "D20":
                    p2.printMode = 1;
                    break;
                case "T10":
                    p2.printMode = 1;
                    break;
                case "T20":
                    p2.printMode = 2050;
                    break;
                case "600C":
                    p2.printMode = 2;
                    break;
                case "800C":
                    p2.printMode = 2049;
                    break;
                case "Seaory":
                case "C168":
                    p2.printMode = 3;
                    break;
            }
            printers.put(printerName,p2);
            // Either branch makes the named entry the current printer.
            printer = p2;
        }else{
            printer = printers.get(printerName);
        }
    }

    public void setScale(float scale) {
        Logger.logVerbose("##", "ChangeSCALE=" + scale);
        this.scale = scale;
        this.needsRedraw = true;
        // Each element gets the new scale, and the background is marked for redraw.
        for (int i = 0; i < elements.size(); i++) {
            PrintElement e = elements.get(i);
            e.setScale(scale);
        }
    }

    public void zoom(float f) {
        // f is a relative step: scale 1 with f 0.1 gives 1.1, while scale 1.9 with f 0.1 gives
        // 2.09 and is refused.
        float ns = this.scale * (1 + f);
        // Shrinking is refused once the current printed width is at most half the screen width;
        // the check uses the old scale.
        if (ns < this.scale) {
            float w = this.getPrintWidth();
            if (w <= ScreenUtil.screenWidth / 2.0F) {
                return;
            }
        } else if (ns > 2.00f) {
            return;
        }
        setScale(ns);
    }

    /*标签预览图*/
    public Bitmap renderPreview() {
        // Sets the reference dpi first, so the mmToPxRef sizes here and in renderBackground follow
        // this label's pageDpi.
        ScreenUtil.setReferenceDpi(this.pageDpi);
        int w = ScreenUtil.mmToPxRef(getWidth());
        int h = ScreenUtil.mmToPxRef(getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        // Every element is drawn with its current bitmap, isPrint or not; nothing is rebuilt here.
        lock.lock();
        if (this.needsRedraw || cachedBitmap == null) {
            Logger.logPlain("重画背景");
            this.renderBackground();
        }
        canvas.drawBitmap(cachedBitmap, 0, 0, null);
        List<PrintElement> es = getElements();
        int total = es.size();
        for (int i = 0; i < total; i++) {
            PrintElement e = es.get(i);
            e.draw(canvas);
        }

        lock.unlock();
        return bitmap;
    }

    public Bitmap renderImage() {
        // Preview mode: sized with the tail, over the cached background.
        return renderBitmap(true);
    }

    public Bitmap renderPrintImage() {
        // Print mode: bare width on white, with the mirror setting applied.
        return renderBitmap(false);
    }

}
