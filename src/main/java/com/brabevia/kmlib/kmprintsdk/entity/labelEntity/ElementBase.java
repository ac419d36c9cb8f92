/*
 * Abstract base for one label element: it holds the element's geometry in millimetres, its
 * data-binding settings and its editor selection state, while subclasses do the drawing. The
 * RectLeft/RectRight family converts the millimetre fields to view pixels through scale and then
 * adds the m_px/m_py offsets, swapping width and height whenever isVertical is true. Loading goes
 * fromXml, which fills the annotated fields through FieldValue, then eval_preview to compute data,
 * then buildBitmap to render it. eval_do chooses the text source by dataType. Serial numbers are
 * kept in the KMini store under keys built by mkSerialName, and the commit methods write updated
 * positions back to that store.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clocation;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Copies go through clone(), which gives each copy a fresh id. Serialization depends on the fixed
 * serialVersionUID below.
 */
public abstract class ElementBase implements Cloneable, Serializable
{
    private static final long serialVersionUID = 8057296295458660158L;

    /**
     * 数据类型定义：常量、序号、数据源、日期时间、用户信息、设备信息
     **/
    public static final int CONSTANT_TYPE   = 0;
    /**
     * These are dataType codes that pick a branch in eval_do. CONSTANT_TYPE, PROMPT_TYPE,
     * EXPRESSION_TYPE and any unlisted code have no branch there, so they return content
     * unchanged.
     */
    public static final int SERIAL_TYPE     = 1;
    public static final int DATASOURCE_TYPE = 2;
    public static final int DATETIME_TYPE   = 3;
    public static final int USERINFO_TYPE   = 4;
    public static final int DEVICEINFO_TYPE = 5;
    public static final int KEYCODE_TYPE    = 6;
    public static final int PROMPT_TYPE     = 7;
    public static final int EXPRESSION_TYPE = 99;    //动态表达式类型

    /**
     * This is the 12-digit pattern that commitSerialNext and commitSerialNow use when computing
     * the next stored position. It is separate from serialFormat, which only shapes the displayed
     * value.
     */
    private final String PS_FORMART = "############";   //序号格式
    /**
     * mkSerialName prepends this, so every serial key in the KMini store starts with this prefix.
     */
    private final String PS_PREFIX = "SERIAL.";          //序号名称前缀

    public boolean isdblclicked; // 是否双击了
    public boolean isreclicked; // 二次点击
    @LabelAnnotation(name = "parentRow", def = "0", type="Integer")
    public int     parentRow;   // 如果属于某一个格子，最左上格子的行号
    @LabelAnnotation(name = "parentCol", def = "0", type="Integer")
    public int     parentCol;   //如果属于某一个格子，最左上格子的列号
    public boolean isselected;
    public boolean ismoving;
    public int     isresize;     // 0表示没有拉伸，1表示正在拉宽度，2正在拉高度,3正在缩放
    public ModelLabel m_owner;

    /*
     * 图元的相对偏移位置
     */
    public int     m_px = 0;
    public int     m_py = 0;
    /*
     * 实际位置，就是整个模板的左边一个矩形框
     */
    public int     m_realleft      = 0;
    public int     m_realtop      = 0;
    public int     m_realwidth      = 0;
    public int     m_realheight      = 0;

    /**
     * type decides needContent, the table handling in unSelect and the size clamp in fromXml.
     * toXml saves its ordinal, so reordering ELEMENTTYPE constants changes how saved labels read
     * back.
     */
    public ELEMENTTYPE type = ELEMENTTYPE.UNDEF;     //未知，条码，二维码，图片，线条，表格，文字，图形，标志

    public long clicktime;

    //-------------------数据类属性----------------------

    /**
     * 对于表格元素来说：id是用来标识元素唯一代码的ID
     * 对于表格内的单元格来说，id没有用，parentID是标识所属的表格的ID，index是标识所属表格的单元格索引
     */
    @LabelAnnotation(name = "id", def = "", type="String")
    public String  id        = "";

    @LabelAnnotation(name = "Title", def = "", type="String")
    public String  Title       = "";

    @LabelAnnotation(name = "Index", def = "0", type="Integer")
    public int    Index       = 0;

    @LabelAnnotation(name = "parentID")
    public String  parentID   = "";        // 如果属于一个table，将会使用到此属性，用来标识一个表格

    //动态表达式类型的元素，content中存放着表达式，例如{{ID}}，预览及打印时会动态将其解析成data值
    //ID等就是数据字段名称，将根据实际情况替换真正的数据

    @LabelAnnotation(name = "type", def = "0", type="Integer")
    public int etype;            //元素类型

    //----------------------------------------------
    @LabelAnnotation(name="content", name2="_content",type="UTF8String")
    public String content     = "";        // 内容，对于文字来说，就是一个简单的文本值，对于图形，属性参数,表格内容等

    /**
     * This is a template with {{column}} placeholders, and only the DATASOURCE_TYPE branch of
     * eval_do reads it. When it is empty, the column values are concatenated instead.
     */
    @LabelAnnotation(name="formatContent", name2="FormatContent",type="UTF8String")
    public String formatContent = "";    //某些类型的格式化内容，例如{{ID}}{{NAME}}


    @LabelAnnotation(name = "keyServer", def = "", type="String")
    public String keyServer;    //密钥服务器，终端编号

    @LabelAnnotation(name = "dateFormat", type="String")
    public String dateFormat;
    @LabelAnnotation(name = "dateOffset", type="String")
    public String dateOffset;

    //--------------------属性--------------------------
    @LabelAnnotation(name = "serialName")
    public String  serialName;
    @LabelAnnotation(name = "serialFormat")
    public String  serialFormat;
    /**
     * This holds the current serial position as a string. mkSerial overwrites it with the stored
     * value, and the commit methods replace it with the committed value.
     */
    @LabelAnnotation(name = "serialPos", def = "0", type="String")
    public String  serialPos    = "0";

    /**
     * Only commitSerialNext applies this increment. mkSerial receives it but only writes it to the
     * log.
     */
    @LabelAnnotation(name = "serialStep", def = "1", type="Integer")
    public int serialStep = 1;     //步进

    @LabelAnnotation(name = "userinfoAttr", def = "0", type="Integer")
    public int     userinfoAttr = 0;
    @LabelAnnotation(name = "deviceinfoAttr", def = "0", type="Integer")
    public int deviceinfoAttr = 0;
    @LabelAnnotation(name = "keyAttr", def = "0", type="Integer")
    public int keyAttr = 0;

    @LabelAnnotation(name = "backgroundTransparency", def = "0", type="Integer")
    public int backgroundTransparency   = 0;
    /**
     * Rotation is normally 0, 90, 180 or 270 degrees. rotate90 also maps the codes 1 and 2 into
     * that cycle.
     */
    @LabelAnnotation(name = "Rotation", def = "0", type="Integer")
    public int     Rotation     = 0;

    @LabelAnnotation(name = "Mirror", def = "0", type="Integer")
    public int     Mirror       = 0;
    @LabelAnnotation(name = "dataType", def = "0", type="Integer")
    public int     dataType     = 0;

    /**
     * These are the column names read by eval_do for DATASOURCE_TYPE. The full constructor starts
     * this as an empty list.
     */
    @LabelAnnotation(name = "datafieldName", name2 = "dataSourceColName", def = "", type="ListString")
    public List<String> dataSourceColName;     //关联数据源字段名称，在dataType=DATASOURCE类型时使用
    /**
     * 位置坐标与宽高属性
     * 下面四个参数都是相对于打印卷纸边缘的距离值——毫米单位
     */

    @LabelAnnotation(name = "ElementLeft",  name2 = "RectLabelLeft",def = "0", type="Float")
    public float          ElementLeft;    // 按标签实际尺寸来说像素点距离左边的毫米值
    @LabelAnnotation(name = "ElementTop",  name2 = "RectLabelTop",def = "0", type="Float")
    public float          ElementTop;    // 按标签实际尺寸来说像素点距离上边的毫米值
    @LabelAnnotation(name = "ElementWidth",  name2 = "tempWidth",def = "0", type="Float")
    public float          ElementWidth;  // 按实际毫米数来说的宽度
    @LabelAnnotation(name = "ElementHeight",  name2 = "tempHeight",def = "0", type="Float")
    public float          ElementHeight; // 按实际毫米数来说的高度

    @LabelAnnotation(name = "isPrint", def = "true", type="Boolean")
    public boolean isPrint            = true;          //是否需要打印
    @LabelAnnotation(name = "isLock", def = "false", type="Boolean")
    public boolean isLock             = false;         //是否锁定不能移动，也不能编辑

    @LabelAnnotation(name = "FollowId", def = "", type="String")
    public String  FollowId             = "";         //跟随的元素ID
    @LabelAnnotation(name = "FollowUp", def = "false", type="Boolean")
    public boolean FollowUp             = false;         //是否跟随高度变化
    @LabelAnnotation(name = "FollowLeft", def = "false", type="Boolean")
    public boolean FollowLeft           = false;    //是否跟随左侧及中线结合

    /**
     * Any value other than 0, 2 or 180 counts as vertical. For example, 90 or 270 returns true,
     * which makes the Rect methods swap width and height.
     */
    public boolean isVertical(){
        return !(Rotation == 0 || Rotation == 2 || Rotation == 180);
    }

    /**
     * The millimetre value is scaled, converted to pixels, then shifted by m_px. With scale 1 and
     * m_px 0, this is simply MM2Px(ElementLeft).
     */
    public float RectLeft(){
        float x =  ElementLeft;
        return MM2ViewPx(x) + m_px;
    }
    public float RectTop(){
        float y = ElementTop;
        return MM2ViewPx(y) + m_py;
    }
    /**
     * The right edge uses the on-screen extent. For example, with ElementWidth 30, ElementHeight
     * 10 and Rotation 90, it adds MM2ViewPx(10) to RectLeft.
     */
    public float RectRight(){
        float w;
        if (isVertical()){
            w = ElementHeight;
        }else {
            w = ElementWidth;
        }
        return RectLeft() + MM2ViewPx(w);
    }
    public float RectBottom(){
        float h;
        if (isVertical()){
            h = ElementWidth;
        }else {
            h = ElementHeight;
        }
        return RectTop() + MM2ViewPx(h);
    }
    public float RWidth(){
        if (isVertical()){
            return MM2ViewPx(ElementHeight);
        }else {
            return MM2ViewPx(ElementWidth);
        }
    }
    public float RHeight(){
        if (isVertical()){
            return MM2ViewPx(ElementWidth);
        }else {
            return MM2ViewPx(ElementHeight);
        }
    }
    /**
     * This is the inverse of RWidth. It converts pixels back to mm and stores the result in
     * whichever field currently backs the on-screen width.
     */
    public void setRWidth(float w){
        if (isVertical()){
            ElementHeight = ViewPx2MM(w);
        }else {
            ElementWidth = ViewPx2MM(w);
        }
    }
    public void setRHeight(float h){
        if (isVertical()){
            ElementWidth = ViewPx2MM(h);
        }else {
            ElementHeight = ViewPx2MM(h);
        }
    }
    /**
     * w is added directly in millimetres with no pixel conversion, unlike incSize. When vertical,
     * it lands in ElementHeight.
     */
    public void incWidth(float w){
        if (isVertical()){
            ElementHeight += w;
        }else {
            ElementWidth += w;
        }
    }
    public void incHeight(float h){
        if (isVertical()){
            ElementWidth += h;
        }else {
            ElementHeight+=h;
        }
    }




    /**
     * 从xml文件读取相应值
     */
    public void fromXml(Node element)
    {
        // Each child tag name is matched by FieldValue.setValue against the field annotations. A
        // failure on one child is logged and skipped, so the remaining fields still load.
        NodeList childElements = element.getChildNodes();
        for (int i = 0; i < childElements.getLength(); i++)
        {
            //多个属性循环
            Node child = childElements.item(i);
            // Whitespace between child elements shows up as text nodes, which carry no field
            // values.
            if (child.getNodeType() == Node.TEXT_NODE)
                continue;
            try
            {
                FieldValue.setValue(this, child.getNodeName(),  child.getTextContent());    //内部数据自动组装
            } catch (Exception e)
            {
                Clog.d("FROMXML", e.getMessage());
            }
        }
        // Normalising a missing content to empty keeps the later eval and string steps away from
        // null.
        if (content==null) content="";
        // Offsets reset to zero, so the freshly loaded geometry comes purely from the millimetre
        // fields.
        setRect(0, 0);
        // Tables go through setSize, so a stored width or height below 1 mm is raised to 1.
        if (this.type == ELEMENTTYPE.TABLE){
            setSize(ElementWidth,ElementHeight);
        }
        // With no row passed, a DATASOURCE_TYPE element takes row 0 of the owner's datasrc. data
        // must be set before buildBitmap, because rendering uses it.
        data = eval_preview(null);
        buildBitmap();
    }

    /**
     * This appends an "element" node under parent, tagged with the enum ordinal, lets FieldValue
     * write every annotated field, and returns the new node.
     */
    public Element toXml(Document document, Node parent) {
        Element element = document.createElement("element");
        parent.appendChild(element);
        element.setAttribute("type", String.valueOf(type.ordinal()));

        FieldValue.saveFields(document, element, this);

        return element;
    }
    /**
     * In this class it does nothing; subclasses override it. fromXml and changeScale(float) both
     * call it after changing what affects rendering.
     */
    public void buildBitmap() {}     //组合成最终图片

    /**
     * 判断元素是否跟输入的Rect属性有交集
     * @param r
     * @return
     */
    public boolean hasIntersect(RectF r) {
        // The comparison runs in millimetre coordinates, so r must be in millimetres too.
        // Android's RectF.intersect also shrinks r to the overlap when it returns true.
        if (isVertical()) {
            return r.intersect(ElementLeft, ElementTop, ElementLeft + ElementHeight, ElementTop + ElementWidth);
        }else{
            return r.intersect(ElementLeft, ElementTop, ElementLeft + ElementWidth, ElementTop + ElementHeight);
        }
    }
    public void setSize(float w, float h) {
        // Both sides are clamped to at least 1 mm. For example, setSize(0.5f, 20) stores 1 × 20.
        if (h<1) h=1;
        if (w<1) w=1;
        this.ElementWidth = w;
        this.ElementHeight = h;
    }

    /**
     * 重新恢复选择状态和编辑状态
     */
    public void unSelect() {
        isselected = false;
        isresize = 0;
        ismoving = false;
        isdblclicked = false;
        isreclicked = false;

        // A table also clears the selection of its cells. The cast assumes every TABLE-typed
        // element is an ElementTable.
        if (this.type==ELEMENTTYPE.TABLE){
            Clog.v("取消表元素的选择");
            ElementTable table = (ElementTable)this;
            table.cells.unSelecedAll();
        }
    }

    /**
     * 判断图片编辑框是否被点中
     *
     * @param touchD = {float}点位置
     *
     * @return 0表示没有点击到缩放框,3表示点击到缩放框
     */
    public int atZoomRect(PointF touchD) {
        // The hit box spans from one SIZE (2 mm in pixels, not multiplied by scale) inside the
        // bottom-right corner to two SIZE outside it. The result 3 matches the isresize code for
        // scaling.
        float SIZE = UnitConvert.MM2Px(2);
        RectF rect = new RectF();
        rect.set(RectRight() - SIZE, RectBottom() - SIZE, RectRight() + SIZE*2, RectBottom() + SIZE*2);
        return rect.contains(touchD.x, touchD.y) ? 3 : 0;
    }

    public void setRect(int px, int py){
        this.m_px = px;
        this.m_py = py;
    }

    public ElementBase(ModelLabel owner) {
        this.m_owner = owner;
    }
    /**
     * This sets a constant data type, an empty template, an empty column list and the given scale.
     * id stays empty, and Title falls back to the type's description.
     */
    public ElementBase(ModelLabel owner, ELEMENTTYPE type, String content, float x, float y, float w, float h, float scale){
        this.m_owner = owner;
        this.type = type;
        dataType = CONSTANT_TYPE;
        this.content = content;
        formatContent = "";
        this.dataSourceColName = new ArrayList<>();
        this.scale = scale;

        this.ElementLeft = x;
        this.ElementTop = y;
        this.ElementWidth = w;
        this.ElementHeight = h;

        if (type!=null) this.Title = type.desp;
    }

    public String getInfo() {
        String info;
        // Table cells show column and row; other elements show Index. For example, a TEXT element
        // with id "a1" and Index 2 gives "文本_a1(2)", because the enum's toString returns its
        // description.
        if (TextUtils.isEmpty(parentID)) {
            info = this.type.toString() + "_" + this.id + "(" + this.Index + ")" ;
        }else{
            info = this.type.toString() + "_" + this.id + "(" + this.parentCol + "," + this.parentRow + ")";
        }
        return info;
    }

    public void rotate90() {    // 旋转元素

        // This cycles 0→90→180→270→0. Code 1 moves to 180, code 2 to 270, and any other value
        // resets to 0.
        switch (Rotation) {
            case 0:
                Rotation = 90;
                break;
            case 90:
                Rotation = 180;
                break;
            case 180:
                Rotation = 270;
                break;
            case 270:
                Rotation = 0;
                break;
            case 1:
                Rotation = 180;
                break;
            case 2:
                Rotation = 270;
                break;
            default:
                Rotation = 0;
        }

        // rotatedBmp is regenerated from normalBmp using the new total angle, and only when
        // normalBmp exists.
        if (normalBmp != null)rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);
    }

    public Bitmap normalBmp;    //元素本身的bitmap
    public Bitmap rotatedBmp;   //用于旋转后的bitmap

    public void draw(Canvas canvas) {};    // 绘制控件
    public void drawPreView(Canvas canvas, String data, LabelEntity labelEntity) {};    // 绘制控件
    /**
     * By default, printing draws exactly what draw renders on screen.
     */
    public void drawPrint(Canvas canvas) {
        draw(canvas);
    };

    /**
     * This rescales a size from the current scale to oldScale. For example, lsize 20 with scale 2
     * and oldScale 1 gives 10.
     */
    public float changeScale(float lsize, float oldScale){
        return lsize / scale * oldScale;
    }
    /**
     * The scale is stored first because buildBitmap renders at the current scale.
     */
    public void changeScale(float sc){
        scale = sc;
        buildBitmap();
    }
    /**
     * True for the types whose output is built from content; images, lines, shapes and the like do
     * not need it.
     */
    public boolean needContent(){
        return (this.type == ELEMENTTYPE.BARCODE1D || this.type == ELEMENTTYPE.BARCODE2D || this.type == ELEMENTTYPE.TEXT
          || this.type == ELEMENTTYPE.RFID || this.type == ELEMENTTYPE.PARAMETER || this.type == ELEMENTTYPE.RING);
    }

    //---------------二进制指令------------------------
    public List<byte[]> buildCPCL() {
        // The default instruction is the single line "BASE " plus data, encoded with the
        // platform's default charset.
        List<byte[]> list = new ArrayList<>();
        byte[] byte1 = ( "BASE "+ data ).getBytes();
        list.add(byte1);
        return list;
    }

    //---------------内部数据处理------------------------
    public String data = "";       //最终在屏幕上显示和在打印纸上打印的最终内容

    /**
     * evalsdata stores the result in data, and eval_preview only returns it; both run in preview
     * mode. eval_print passes isprint true, which suppresses the placeholder for empty data-source
     * results.
     */
    public void evalsdata(DataRow dataSrc){
        data = eval_do(formatContent, content, dataSourceColName, dataSrc, false);
    };
    public String eval_preview(DataRow dataSrc){
        return eval_do(formatContent, content, dataSourceColName, dataSrc, false);
    };
    public String eval_print(DataRow dataSrc, SerialSet serial){
        return eval_do(formatContent, content, dataSourceColName, dataSrc, true);
    };
    /**
     * d starts as con, so any dataType without a case returns the plain content.
     */
    public String eval_do(String fmtC, String con, List<String> col, DataRow dataSrc, boolean isprint){
        String d = con;
        switch (dataType) {
            case SERIAL_TYPE:
                d = mkSerial(serialFormat, serialPos, serialStep, isprint);
                break;
            case DATASOURCE_TYPE:
                // With a template, each {{column}} is replaced in turn. For example,
                // "{{ID}}-{{NAME}}" with values 7 and Bob gives "7-Bob". With no template the
                // values are concatenated, giving "7Bob".
                if (fmtC.length()>0){
                    d = fmtC;
                }else{
                    d = "";
                }
                if (col.size()>0){
                    for (String cn : col) {
                        String text = "";
                        // The default comes from row 0 of the owner's data source. When a row is
                        // passed, the value is read by the column's index in the owner's datasrc
                        // if found, otherwise by name. This branch dereferences m_owner.
                        if (this.m_owner.datasrc==null){
                        }else {
                            text = this.m_owner.datasrc.getrowcell(0, cn);
                        }
                        if (dataSrc != null) {
                            if (this.m_owner.datasrc != null) {
                                int cx = this.m_owner.datasrc.indexOf(cn);
                                if (cx >= 0) {
                                    text = dataSrc.get(cx);
                                } else {
                                    text = dataSrc.get(cn);
                                }
                            } else {
                                text = dataSrc.get(cn);
                            }
                        }
                        if (fmtC.length() > 0) {
                            d = d.replace("{{" + cn + "}}", text);
                        } else {
                            d += text;
                        }
                    }
                }
                // Previews show "无数据" when nothing resolved, but printing keeps the empty string.
                if (d.equals("") && !isprint) d = "无数据";
                break;

            case DATETIME_TYPE:
                d = mkDateStr(dateFormat, dateOffset);
                break;
            case USERINFO_TYPE:
                d = mkUserInfo(userinfoAttr);
                break;
            case DEVICEINFO_TYPE:
                d = mkDeviceInfo(this.deviceinfoAttr);
                break;
            case KEYCODE_TYPE:
                d = mkKeyStr();
                break;
        }
        return d;
    };

    /**
     * 生成用户信息的内容
     */
    private String mkUserInfo(int userinfoAttr){
        String uid = "USERID01234";
        String uname = "USERNAME1111";

        // Attribute 0 returns the first fixed value, and any other attribute returns the second.
        if (userinfoAttr==0){
            return uid;
        }else{
            return uname;
        }
    }
    /**
     * 生成设备信息的内容
     */
    private String mkDeviceInfo(int deviceinfoAttr){
        // Codes 0 to 6 select ICCID, IMSI, longitude, latitude, altitude, model and SDK level. The
        // coordinates go through formatDouble4, and any other code gives an empty string.
        switch (deviceinfoAttr){
            case 0:
                return Ctm.geticcid();
            case 1:
                return Ctm.getimsi();
            case 2:
                return KMString.formatDouble4(Clocation.getlongitude());

            case 3:
                return KMString.formatDouble4(Clocation.getLatitude());

            case 4:
                return KMString.formatDouble4(Clocation.getaltitude());

            case 5:
                return Ctm.getModel();

            case 6:
                return Ctm.getSDKLevel();
        }
        return "";
    }
    /**
     * This returns a constant string; keyServer and keyAttr are not read here.
     */
    private String mkKeyStr() {
    	String dateStr = "KEY#JJ(FHH";
        return dateStr;
    }
    private String mkDateStr(String format, String offset){
        // A missing pattern falls back to a year-month-day form, and Locale.CHINA fixes the
        // locale-dependent text.
        if (TextUtils.isEmpty(format)) format = "yyyy年MM月dd日";
        if (TextUtils.isEmpty(offset)) offset = "";
        SimpleDateFormat formatter;
        // SimpleDateFormat rejects an invalid pattern by throwing. A toast then reports it, and a
        // placeholder text replaces the date.
        try {
            formatter = new SimpleDateFormat(format, Locale.CHINA);
        }catch (Exception e){
            KMToast.show("时间格式("+format+")有错误："+e.getMessage());
            return "无法获取时间";
        }
        Date inDate = new Date();
        if(!TextUtils.isEmpty(offset)){
            //偏移格式：数值加单位(Y/M/D/H/m)，多个用|分隔
            Calendar   calendar   =   Calendar.getInstance();
            calendar.setTime(inDate);
            // The offset is a list of number-plus-unit items separated by |. For example, "1D|-2H"
            // moves one day ahead and two hours back. The last character is the unit, is case
            // sensitive (M month, m minute) and is ignored if unknown; a parsed value of 0 is
            // skipped.
            String[] offarr = offset.split("\\|");
            for(int i=0; i<offarr.length; i++){
                String line = offarr[i];
                int len = line.length();
                if (len>0){
                    String k = line.substring(len-1);
                    int v = KMString.parseStringToInt(line.substring(0, len-1));
                    if (v==0)continue;
                    switch (k){
                        case "Y":
                            calendar.add(Calendar.YEAR,v);
                            break;
                        case "M":
                            calendar.add(Calendar.MONTH,v);
                            break;
                        case "D":
                            calendar.add(Calendar.DATE,v);      //正数往后推,负数往前移动
                            break;
                        case "H":
                            calendar.add(Calendar.HOUR,v);      //正数往后推,负数往前移动
                            break;
                        case "m":
                            calendar.add(Calendar.MINUTE,v);
                            break;
                    }
                }
            }
            inDate=calendar.getTime();   //偏移后的时间
        }
        return formatter.format(inDate);
    }
    /*
     *---------------------------------------------------
     * 公式处理中使用：公式通用函数SER自动序号处理
     *---------------------------------------------------
     */
    /*
     * 组合生成序号名称，在公式或其他地方需要使用序号时，必须使用统一的机制生成唯一的序号名称
     * <p>
     *     如果有ModelId，就使用ModelId作为前缀，没有则使用GOBAL
     *     serialName为空时使用元素id，不含分组名时会默认加上前缀
     */
    public String mkSerialName() {
        // For example, ModelId "M1" with serialName "cnt" gives "SERIAL.M1.cnt". A name that
        // already has a dot, such as "G.cnt", is kept and gives "SERIAL.G.cnt". An empty name with
        // id "e5" and no owner gives "SERIAL.GOBAL.e5".
        String f="";
        if (m_owner!=null&&!TextUtils.isEmpty(m_owner.ModelId)){
            f = m_owner.ModelId;
        }else{
            f = "GOBAL";
        }
        String ssn = serialName;
        if (TextUtils.isEmpty(ssn)){
            ssn = f + "."+id;  //如果为空，必然没有分隔
        }else if (!ssn.contains(".")){
            ssn = f+"."+ssn;
        }
        return PS_PREFIX+ssn;
    }
    /**
     * 返回当前序号，此方法只是返回指定的序号名称,里面不做其他处理
     *
     * @param format 输入："###########"
     * @param spos
     * @param step   步长，加
     * @param iscommit 未使用
     */
    private String mkSerial(String format, String spos, int step, boolean iscommit) {
        // This reads the stored position, falling back to spos, copies it into serialPos and
        // formats it at offset 0. Nothing is advanced or written back here.
        String name = mkSerialName();
        this.serialPos =  KMini.getInstance().getString(name, spos);
        String sret = KMString.FormatID(format, this.serialPos, 0);
        Clog.v("获取增量值：" + name + "," + spos + "," + step + "," + format);

        return sret;
    }

    /**
     * 往前步进一位，并且保存到默认的配置中
     */
    @SuppressWarnings("unused")
    public void commitSerialNext() {
        // The stored position wins over serialPos. It is advanced by serialStep under PS_FORMART,
        // committed to the store and mirrored into serialPos, so the next mkSerial sees the new
        // value.
        String name = mkSerialName();
        KMini outIni = KMini.getInstance();
        String oldpos = outIni.getString(name, this.serialPos);
        String nextpos = KMString.NextID(PS_FORMART, oldpos, serialStep);
        outIni.putStr(name, nextpos).commit();
        this.serialPos = nextpos;
    }
    /**
     * 不往前步进一位，并且保存到默认的配置中
     */
    @SuppressWarnings("unused")
    public void commitSerialNow() {
        String name = mkSerialName();
        KMini outIni = KMini.getInstance();
        // A step of 0 reshapes serialPos to PS_FORMART without advancing it, before it is stored.
        String nextpos = KMString.NextID(PS_FORMART, this.serialPos, 0);
        outIni.putStr(name, nextpos).commit();
        this.serialPos = nextpos;
    }
    /**
     * 不往前步进一位，并且保存到默认的配置中
     */
    @SuppressWarnings("unused")
    public void saveSerial() {
        // serialPos is written as it is, with no reformatting.
        String name = mkSerialName();
        KMini outIni = KMini.getInstance();
        outIni.putStr(name, this.serialPos).commit();
    }

    public void genSerial() {
        // This turns the element into a serial with a fresh name starting at position 1. It saves
        // at once, so the next mkSerial reads this start value rather than an older stored one.
        dataType = SERIAL_TYPE;
        serialName = KMString.genShortUUID("S");
        serialPos = "0000000001";
        serialFormat = "##########";
        saveSerial();
    }

    public String datatypeName(){
        // Code 8 has a label here even though no constant is declared for it. Unknown codes fall
        // to the last label.
        switch (dataType){
            case CONSTANT_TYPE:
                return "文字";
            case SERIAL_TYPE:
                return "序号";
            case DATASOURCE_TYPE:
                return "数据源";
            case DATETIME_TYPE:
                return "日期时间";
            case USERINFO_TYPE:
                return "用户信息";
            case DEVICEINFO_TYPE:
                return "设备信息";
            case KEYCODE_TYPE:
                return "密码";
            case PROMPT_TYPE:
                return "变量";
            case 8:
                return "输入";
            default:
                return "其他";
        }
    }
    /**
     * 基类对象类型，根据需要修改
     */
    public enum ELEMENTTYPE {
        UNDEF("未知"),//未知
        BARCODE1D("一维码"),
        BARCODE2D("二维码"),
        IMAGE("图片"),
        LINE("线条"),
        TABLE("表格"),
        TEXT("文本"),
        SHAPE("形状"),
        LOGO("徽标"),
        COMPOSITE("组合"),
        FREEDRAW("手绘"),
        OBJECT("对象"),
        RING("圆环"),
        RFID("电子标签"),
        PARAMETER("变量"),
        ;

        /**
         * This description serves both as toString and as the default Title set by the full
         * constructor.
         */
        private String desp;

        ELEMENTTYPE(String desp){
            this.desp = desp;
        }

        @Override
        public String toString(){
            return desp;
        }
    };


    @Override
    public ElementBase clone() {
        // Object.clone makes a shallow copy, so the owner, bitmaps and column list are shared with
        // the original. Only id is replaced.
        ElementBase o = null;
        try {
            o = (ElementBase) super.clone();

            o.id        = KMString.generateShortUuid();    //新元素时，生成新的ID
        } catch (CloneNotSupportedException ignored) {

        }
        return o;
    }
// --------------------------------预览实现---------------------------------------
    public float scale = 1.0f;
    /**
     * This is the inverse of MM2ViewPx, converting pixels to mm and then dividing by scale. For
     * example, at scale 2 it turns MM2Px(20) back into 10 mm.
     */
    public float ViewPx2MM(float lsize){
        return UnitConvert.Px2MM(lsize) / scale;
    }
    public float MM2ViewPx(float lsize){
        return UnitConvert.MM2Px(lsize * scale);
    }
    /**
     * sizeToReal computes the same as ViewPx2MM. sizeToShow below applies scale after the pixel
     * conversion instead of before it.
     */
    float sizeToReal(float lsize){
        return UnitConvert.Px2MM(lsize) / scale;
    }
    float sizeToShow(float lsize){
        return UnitConvert.MM2Px(lsize) * scale;
    }

    /**
     * Screen-pixel deltas become millimetres. They are swapped when vertical, so a horizontal drag
     * grows whichever field is drawn horizontally.
     */
    public void incSize(float w, float h) {
        if (!isVertical()) {
            ElementWidth += ViewPx2MM(w);
            ElementHeight += ViewPx2MM(h);
        } else {
            ElementHeight += ViewPx2MM(w);
            ElementWidth += ViewPx2MM(h);
        }
    }
}
