/*
 * Abstract base for label elements. It holds the geometry, rotation and data-source settings that
 * XmlBinder reads and writes, and turns those settings into displayText. resolveValue, reached
 * through evaluate (lenient) or evaluateStrict (strict, with an ElementRegistry), fills
 * displayText from constants, data fields, other elements, serial numbers, dates, device or user
 * info, or a prompt, and then sets evaluated. Position and size are kept in millimetres and
 * converted to screen pixels with scale and offsetX/offsetY; when the rotation is vertical,
 * breadth and height swap roles. Subclasses render in buildBitmap, which draw calls when
 * renderedBitmap is missing or pendingRedraws is positive.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import app.print.progress.PromptHelper;
import app.printer.tspl.TsplCommands;
import app.screen.ScreenUtil;
import app.table.DataTable;
import app.table.Record;
import app.util.BitmapUtils;
import app.util.LocationHelper;
import app.util.Logger;
import app.util.ScriptRunner;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.zennovan.XmlBinder;
import app.zennovan.XmlFieldAlias;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PrintElement implements Cloneable, Serializable {

    /**
     * Cleared by reset together with the selection and edit flags.
     */
    public boolean dirty;
    /**
     * buildBitmap produces sourceBitmap; rotate derives renderedBitmap from it, and draw paints
     * renderedBitmap.
     */
    public Bitmap sourceBitmap;
    public Bitmap renderedBitmap;
    /**
     * While this is positive, draw rebuilds the bitmap on every call; reset sets it back to 0.
     */
    public int pendingRedraws;
    /**
     * The owning label supplies element lookups, the nextId counter and the fileStore data table.
     */
    public Label elementContext;

    /**
     * resolveValue sets this once displayText is filled, and strict evaluation checks it on any
     * element referenced by a '$' binding.
     */
    public boolean evaluated;
    public boolean selected;
    public boolean checked;
    public boolean edited;
    public long timestamp;

    @XmlFieldAlias(def = "0", name = "dataType", type = "DataType")
    public TextSourceType dataType;
    @XmlFieldAlias(name = "content", name2 = "_content", type = "UTF8String")
    public String content = "";
    @XmlFieldAlias(name = "formula", name2 = "FormatContent", type = "UTF8String")
    public String formula;
    /**
     * Each entry is a field name, a field name followed by an index expression in parentheses, or
     * '$' plus another element's id.
     */
    @XmlFieldAlias(name = "binding", name2 = "dataSourceColName", type = "ListString")
    public List<String> bindings;

    /**
     * Position and size are millimetres before scaling; while unrotated, breadth is the horizontal
     * extent and height the vertical one.
     */
    @XmlFieldAlias(def = "0", name = "ElementLeft", name2 = "RectLabelLeft", type = "Float")
    public float left;
    @XmlFieldAlias(def = "0", name = "ElementTop", name2 = "RectLabelTop", type = "Float")
    public float top;
    @XmlFieldAlias(def = "0", name = "ElementWidth", name2 = "tempWidth", type = "Float")
    public float breadth;
    @XmlFieldAlias(def = "0", name = "ElementHeight", name2 = "tempHeight", type = "Float")
    public float height;
    /**
     * Rotation holds either degrees (0, 90, 180, 270) or quarter-turn indices 0-3, and
     * normalizeRotation maps both forms to an index.
     */
    @XmlFieldAlias(def = "0", name = "Rotation", type = "Integer")
    public int rotation;
    @XmlFieldAlias(def = "0", name = "Mirror", type = "Integer")
    public int mirror;

    public boolean enabled = true;
    public PrintElement.ElementType2 type = ElementType2.UNDEF;
    @XmlFieldAlias(name = "id")
    public String elementId = "";
    @XmlFieldAlias(def = "0", name = "Index", type = "Integer")
    public int index;
    @XmlFieldAlias(name = "parentID")
    public String parentId;
    @XmlFieldAlias(def = "0", name = "parentRow", type = "Integer")
    public int parentRow;
    @XmlFieldAlias(def = "0", name = "parentCol", type = "Integer")
    public int parentCol;
    @XmlFieldAlias(name = "Title")
    public String title = "";
    /**
     * These are extra screen-pixel shifts added in getLeft/getTop; readXml resets both to 0.
     */
    public int offsetX;
    public int offsetY;
    /**
     * This holds the result of the last evaluation; displayTextOrContent falls back to content
     * when it is empty.
     */
    public String displayText = "";
    /**
     * Scale multiplies millimetre values before pixel conversion, and toDesignUnits divides by it,
     * so it must not be 0.
     */
    public float scale = 1.0F;
    @XmlFieldAlias(def = "0", name = "backgroundTransparency", type = "Integer")
    public int backgroundTransparency;
    @XmlFieldAlias(name = "FollowVert")
    public String followVert;
    @XmlFieldAlias(name = "FollowFont")
    public String followFont;
    @XmlFieldAlias(name = "serialName")
    public String serialName;
    @XmlFieldAlias(def = "1", name = "serialStep", type = "Integer")
    public int serialStep = 1;
    @XmlFieldAlias(def = "0", name = "serialPos")
    public String serialPos = "0";
    @XmlFieldAlias(name = "serialFormat")
    public String serialFormat;
    @XmlFieldAlias(name = "dateFormat")
    public String dateFormat;
    @XmlFieldAlias(name = "dateOffset")
    public String dateOffset;
    @XmlFieldAlias(def = "0", name = "userinfoAttr", type = "Integer")
    public int userInfoAttr;
    @XmlFieldAlias(def = "0", name = "deviceinfoAttr", type = "Integer")
    public int deviceInfoAttr = 0;
    @XmlFieldAlias(name = "keyServer")
    public String keyServer;
    @XmlFieldAlias(def = "0", name = "keyAttr", type = "Integer")
    public int keyAttr = 0;
    @XmlFieldAlias(def = "true", name = "isPrint", type = "Boolean")
    public boolean isPrint = true;
    @XmlFieldAlias(def = "false", name = "isLock", type = "Boolean")
    public boolean isLock = false;

    /**
     * Every element starts as constant text with an empty formula and a fresh bindings list, and
     * its title defaults to its type's label.
     */
    public PrintElement(Label elementContext, ElementType2 type, String text, float x, float y,
                        float width, float height, float scale) {
        this.elementContext = elementContext;
        this.type = type;
        dataType = TextSourceType.CONSTANT;
        content = text;
        formula = "";
        bindings = new ArrayList<String>();

        this.scale = scale;
        left = x;
        top = y;
        breadth = width;
        this.height = height;
        if (type != null) {
            title = type.toString();
        }
    }

    /**
     * CLOUD elements display this fixed string.
     */
    private String cloudKey() {
        return "KEY#JJ(FHH";
    }

    /**
     * Formats the current time, shifted by the offset tokens, with the given pattern.
     */
    private String formatDateTime(String fmt, String offset) {
        //需设置默认格式
        if (TextUtils.isEmpty(fmt)) {
            fmt = "yyyy年MM月dd日";
        }
        if (TextUtils.isEmpty(offset)) {
            offset = "";
        }
        SimpleDateFormat format = null;
        try {
            format = new SimpleDateFormat(fmt, Locale.CHINA);
            // Times are formatted in the GMT+8 zone, whatever zone the device uses.
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        } catch (Exception e) {
            // An invalid pattern throws from the SimpleDateFormat constructor; the user is shown
            // the error and a fixed message is returned instead of a date.
            ToastUtil.showText("时间格式(" + fmt + ")有错误：" + e.getMessage());
            return "无法获取时间";
        }
        Date d = new Date();
        if (!TextUtils.isEmpty(offset)) {
            // Offsets are '|'-separated tokens, each a signed number followed by a unit letter;
            // for example, '1M|-3D' adds one month and then subtracts three days from now.
            String[] ti = offset.split("\\|");
            Calendar ca = Calendar.getInstance();
            ca.setTime(d);

            for (String t : ti) {
                if (t.length() > 0) {
                    // The last character is the unit and the rest is the amount; a token with
                    // amount 0 or an unlisted unit leaves the date as it is.
                    int n = t.length() - 1;
                    String type = t.substring(n);
                    int num = StringUtils.parseIntSafe(t.substring(0, n));
                    if (num != 0) {
                        switch (type) {
                            case "Y":
                                ca.add(Calendar.YEAR, num);
                                break;

                            case "M":
                                ca.add(Calendar.MONTH, num);
                                break;

                            case "D":
                                ca.add(Calendar.DATE, num);
                                break;

                            case "H":
                                ca.add(Calendar.HOUR, num);
                                break;

                            case "m":
                                ca.add(Calendar.MINUTE, num);
                                break;
                        }
                    }
                }
                // The date is re-read after each token, so the final value includes every applied
                // offset.
                d = ca.getTime();
            }
        }
        return format.format(d);
    }

    /**
     * Maps deviceInfoAttr to a LocationHelper value formatted by StringUtils.format4Decimal;
     * unlisted codes give an empty string.
     */
    private String formatDeviceInfo(int attr) {
        double v;
        switch (attr) {
            case 2:
                v = LocationHelper.getLongitude();
                return StringUtils.format4Decimal(v);

            case 3: //纬度
                v = LocationHelper.getLatitude();
                return StringUtils.format4Decimal(v);

            case 4: //高度
                v = LocationHelper.getAltitude();
                return StringUtils.format4Decimal(v);

            case 5:
            case 6:
                v = LocationHelper.getLongitude();
                return StringUtils.format4Decimal(v);

            default:
                return "";
        }
    }

    /**
     * The text is chosen by the userInfoAttr field: 0 and the default case give fixed strings, and
     * 1 gives the passed number as text.
     */
    private String formatUserInfo(int attr) {
        switch (userInfoAttr) {
            case 0:
                return "USERID01234";
            case 1:
                return String.valueOf(attr);
            default:
                return "USERNAME1111";
        }
    }

    /**
     * Returns false only when strict mode meets an unevaluated '$' reference or the user cancels a
     * prompt; in both cases displayText and evaluated are left untouched. Otherwise it sets
     * displayText and marks the element evaluated.
     */
    private boolean resolveValue(Record listener, ElementRegistry ctx, boolean strictMode, int listIndex) {
        switch (dataType) {
            case DATASOURCE:
                String string = "";
                // A null formula is normalized to empty so the later length and prefix checks
                // work.
                if (TextUtils.isEmpty(formula)) {
                    formula = "";
                }
                StringBuilder replaced = new StringBuilder(formula);
                int bindNum = bindings.size();
                if (bindNum > 0) {
                    String[] var = new String[bindNum];
                    String[] val = new String[bindNum];
                    int i = 0;
                    for (String bind : bindings) {
                        // A '$' binding reads another element's displayText by id; a missing
                        // element contributes an empty string.
                        if (bind.startsWith("$")) {
                            PrintElement el = elementContext.findElement(bind.substring(1));
                            // In strict mode, an unevaluated reference makes the whole call return
                            // false, because its displayText may still be stale.
                            if (el != null && strictMode && !el.evaluated) {
                                return false;
                            }
                            if (el != null) {
                                string = el.displayText;
                            } else {
                                string = "";
                            }
                        } else {
                            //数据源字段赋值 FileStore
                            if (bind.contains("(")) {
                                // The index expression is evaluated with '#' as the list index.
                                // For example, 'Name(#+1)' with listIndex 2 becomes the script
                                // '(A+1)' with A = 2, giving 3.0, so the field read is 'Name3'.
                                String[] ss = bind.split("[(]");// $1$3(#-1)
                                String expr = "(" + ss[1];
                                expr = expr.replaceAll("#", "A");
                                double vStep = (double) ScriptRunner.evaluateScript(expr, new String[]{"A"}, new Object[]{listIndex});
                                bind = ss[0] + (int) vStep;
                            }
                            // With a record, the value comes from that record, through the data
                            // table if there is one or through the record's own map otherwise;
                            // without a record, the table's first row is used, or an empty string
                            // if there is no table.
                            DataTable tb = elementContext.fileStore;
                            if (listener != null) {
                                if (tb != null) {
                                    string = tb.getFieldValue(listener, bind);
                                } else {
                                    string = listener.getMapValue(bind);
                                }
                            } else {
                                if (tb != null) {
                                    string = tb.getValueAt(0, bind);
                                } else {
                                    string = "";
                                }
                            }
                        }
                        // var keeps the binding name after any index expansion, so template
                        // placeholders must use the expanded name.
                        var[i] = bind;
                        val[i++] = string;
                    }
                    // With an empty formula, the values are concatenated in binding order.
                    if (formula.length() <= 0) {
                        StringBuilder simpleBuilder = new StringBuilder();
                        for (int n = 0; n < bindNum; n++) {
                            simpleBuilder.append(val[n]);
                        }
                        replaced = simpleBuilder;
                    } else if (formula.startsWith("fn:")) {
                        StringBuilder sb = new StringBuilder();
                        for (int n = 0; n < bindNum; n++) {
                            sb.append(val[n]);
                        }
                        String s = StringUtils.maskByType(formula.substring(3), sb.toString());
                        StringBuilder result = new StringBuilder();
                        result.append(s);
                        replaced = result;
                    } else if (formula.startsWith("js:")) {
                        replaced = new StringBuilder(ScriptRunner.evaluateScript(formula, var, val).toString());
                    } else {
                        // Otherwise each '{{name}}' placeholder is replaced; for example, formula
                        // 'No.{{code}}' with code = 'A7' gives 'No.A7', and unmatched placeholders
                        // stay as written.
                        replaced = new StringBuilder(formula);
                        for (int n = 0; n < bindNum; n++) {
                            replaced = new StringBuilder(replaced.toString().replace("{{" + var[n] + "}}", val[n]));
                        }
                    }
                }
                // An empty result is replaced by a fixed placeholder only in lenient mode; strict
                // mode keeps the empty text.
                if (replaced.toString().equals("") && !strictMode) {
                    replaced = new StringBuilder("无数据");
                }
                this.displayText = replaced.toString();
                break;
            case SERIAL:
                // A serial whose key is already in the registry is reused, so elements with the
                // same key share one SerialNumber within a run; without a registry, a fresh one is
                // built on each call.
                SerialNumber serial = new SerialNumber(this, this.serialName, this.serialFormat, this.serialPos, serialStep);
                if (ctx != null) {
                    SerialNumber serialRuntime = ctx.getElement(serial.key());
                    if (serialRuntime == null) {
                        ctx.putElement(serial.key(), serial);
                    } else {
                        serial = serialRuntime;
                    }
                }
                this.displayText = serial.generate();
                break;
            case DATETIME:
                this.displayText = formatDateTime(dateFormat, dateOffset);
                break;
            case USERINFO:
                String param = formatUserInfo(userInfoAttr);
                this.displayText = param;
                break;
            case DEVICEINFO:
                param = formatDeviceInfo(deviceInfoAttr);
                this.displayText = param;
                break;
            case CLOUD:
                param = cloudKey();
                this.displayText = param;
                break;
            case PROMPT:
                // Strict mode asks the user for input, while lenient mode shows a placeholder
                // instead of prompting.
                if (strictMode) {
                    if (!PromptHelper.showPrompt("请输入" + this.title)) {
                        return false;
                    }
                    this.displayText = PromptHelper.getInput();
                } else {
                    this.displayText = "待输入";
                }
                break;
            default:
                // CONSTANT and any other type display content unchanged.
                this.displayText = this.content;
                break;
        }
        this.evaluated = true;
        return true;
    }

    /**
     * Grows the extent along the current orientation: height when vertical, breadth otherwise.
     */
    public void extendLength(float step) {
        if (isVertical()) {
            height += step;
        } else {
            breadth += step;
        }
    }

    /**
     * Rotations 0, 2 and 180 are horizontal; every other value, including 90, 270, 1 and 3, counts
     * as vertical.
     */
    public boolean isVertical() {
        return rotation != 0 && rotation != 2 && rotation != 180;
    }

    /**
     * With a label, ids come from its counter; for example, nextId 5 gives index 5 and id 'E5',
     * and leaves nextId at 6. Without a label, a random id is used and index stays unchanged.
     */
    public void assignId() {
        if (elementContext != null) {
            index = elementContext.nextId++;
            elementId = "E" + index;
            if (TextUtils.isEmpty(this.title)) {
                this.title = elementId;
            }
        } else {
            elementId = StringUtils.randomId();
        }
    }

    public boolean hasText() {
        return type == ElementType2.BARCODE1D || type == ElementType2.BARCODE2D ||
                type == ElementType2.TEXT || type == ElementType2.RFID ||
                type == ElementType2.PARAMETER ||
                type == ElementType2.RING;
    }

    /**
     * Values under 90 are treated as indices modulo 4. Values from 90 up are degrees reduced
     * modulo 360, so 450 becomes 90 and then 1; anything that is not a multiple of 90 gives 0.
     */
    public int normalizeRotation(int angle) {
        if (angle < 90) {
            return angle % 4;
        }
        angle = angle % 360;
        switch (angle) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }
        return 0;
    }

    /**
     * Steps through 0, 90, 180, 270 in degrees. Indices 1 and 2 are turned into degrees on the
     * way, and any other value, including 270 and 3, wraps to 0.
     */
    public void rotate() {
        switch (rotation) {
            case 90:
                rotation = 180;
                break;
            case 180:
                rotation = 270;
                break;
            case 0:
                rotation = 90;
                break;
            case 1:
                rotation = 180;
                break;
            case 2:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        if (sourceBitmap != null) {
            renderedBitmap = BitmapUtils.rotate(sourceBitmap, rotation);
        }
    }

    /**
     * Converts a pixel size to millimetres and stores it in breadth when vertical and in height
     * otherwise; setVisualHeight uses the opposite fields.
     */
    public void setVisualWidth(float width1) {
        boolean vert = isVertical();
        float wid = toDesignUnits(width1);
        if (vert) {
            breadth = wid;
        } else {
            height = wid;
        }
    }

    public void setVisualHeight(float height1) {
        boolean vert = isVertical();
        float wid = toDesignUnits(height1);
        if (vert) {
            height = wid;
        } else {
            breadth = wid;
        }
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Clamps both sizes to at least 1; for example, (0.5, 3) becomes (1, 3).
     */
    public void setSize(float brea, float heif) {
        if (heif < 1) {
            heif = 1;
        }
        if (brea < 1) {
            brea = 1;
        }
        breadth = brea;
        height = heif;
    }

    /**
     * The type is written as its enum ordinal, so reordering ElementType2 changes the meaning of
     * saved files.
     */
    public void writeXml(Document doc, Node root) {
        Element node = doc.createElement("element");
        root.appendChild(node);
        node.setAttribute("type", String.valueOf(type.ordinal()));
        XmlBinder.writeFields(doc, node, this);
    }

    /**
     * Elements of type TABLE are cast to TableElement so their cell selection can be cleared.
     */
    public void reset() {
        this.selected = false;
        this.pendingRedraws = 0;
        this.dirty = false;
        this.checked = false;
        this.edited = false;
        if (this.type == ElementType2.TABLE) {
            Logger.logPlain("取消表元素的选择");
            TableElement tbEle = (TableElement) this;
            tbEle.cells.clearSelection();
        }
    }

    //<editor-fold desc="尺寸换算">
    public float toScreen(float v) {
        // Scale is applied before the millimetre-to-pixel conversion.
        return ScreenUtil.mmToPx(v * scale);
    }

    public float getScreenWidth() {
        return toScreen(isVertical() ? breadth : height);
    }

    public float getScreenHeight() {
        return toScreen(isVertical() ? height : breadth);
    }
    //</editor-fold>

    public float getBottom() {
        // The vertical extent is height when unrotated and breadth when vertical; getRight mirrors
        // this for the horizontal extent.
        return getTop() + toScreen(isVertical() ? breadth : height);
    }

    public float getLeft() {
        // The screen-pixel position is the scaled millimetres plus the pixel offset.
        return toScreen(left) + offsetX;
    }

    public float getRight() {
        return getLeft() + toScreen(isVertical() ? height : breadth);
    }

    public float getTop() {
        return toScreen(top) + offsetY;
    }

    //转设定单位
    public float toDesignUnits(float v) {
        // This is the inverse of toScreen: pixels are converted to millimetres and then divided by
        // scale, so at scale 2 a span of 10 mm on screen becomes 5.
        return ScreenUtil.pxToMmByDpi(v) / scale;
    }

    // 命中右下角区域时返回 3，否则返回 0
    public int hitTest(PointF point) {
        // The 2 mm zone reaches one margin left and up of the bottom-right corner and two margins
        // right and down of it, so touches just outside the corner still count.
        float margin = ScreenUtil.mmToPx(2.0F);
        RectF rectR = new RectF();
        rectR.set(getRight() - margin, getBottom() - margin, getRight() + margin * 2.0F, getBottom() + margin * 2.0F);
        return rectR.contains(point.x, point.y) ? 3 : 0;
    }

    /**
     * The default does nothing; CompositeElement, for example, fills sourceBitmap and
     * renderedBitmap here.
     */
    public void buildBitmap() {
    }

    public void onAttribute(TsplCommands tspl, String prefixToken) {
    }

    /**
     * Every scale change rebuilds the bitmap immediately.
     */
    public void setScale(float value) {
        scale = value;
        this.buildBitmap();
    }

    public void resetSerial() {
        // Builds a SerialNumber from the current serial settings, sets its position back to
        // serialPos and resets it.
        var serial = new SerialNumber(this, this.serialName, this.serialFormat, this.serialPos, serialStep);
        serial.current = this.serialPos;
        serial.reset();
    }

    @Override
    public PrintElement clone() {
        PrintElement el = null;
        try {
            // super.clone copies fields shallowly, so bindings and elementContext are shared with
            // the original. The copy gets a new random id and no bitmaps, so draw rebuilds its
            // image.
            el = (PrintElement) super.clone();
            el.elementId = StringUtils.randomId();
            el.sourceBitmap = null;
            el.renderedBitmap = null;
        } catch (CloneNotSupportedException ignored) {
        }
        return el;
    }

    /**
     * displayText, or content when displayText is null or empty: the text that is drawn and
     * printed.
     */
    protected String displayTextOrContent() {
        return TextUtils.isEmpty(displayText) ? content : displayText;
    }

    /**
     * Maps dataType to the name shown to the user; unlisted types fall back to a generic name.
     */
    public String getTypeName() {
        switch (dataType) {
            case CONSTANT:
                return "文字";
            case DATASOURCE:
                return "数据源";
            case SERIAL:
                return "序号";
            case DATETIME:
                return "日期时间";
            case USERINFO:
                return "用户信息";
            case DEVICEINFO:
                return "设备信息";
            case CLOUD:
                return "密码";
            case PROMPT:
                return "输入";
            default:
                return "其他";
        }
    }

    public int getDataTypeIndex() {
        return dataType.ordinal();
    }

    public void draw(Canvas canvas) {
        // The bitmap is rebuilt when a redraw is pending or no image exists yet, for example right
        // after clone.
        if (pendingRedraws > 0 || this.renderedBitmap == null) {
            this.buildBitmap();
        }

        if (this.renderedBitmap != null) {
            int wid = this.renderedBitmap.getWidth();
            int hei = this.renderedBitmap.getHeight();

            // The image is placed at left/top through mmToPxRef and drawn at the bitmap's own
            // size; scale and offsetX/offsetY do not affect this position.
            int screenX = ScreenUtil.mmToPxRef(left);
            int screenY = ScreenUtil.mmToPxRef(top);
            Rect sourceRect = new Rect(0, 0, wid, hei);
            RectF destRect = new RectF(screenX, screenY, screenX + wid, screenY + hei);
            canvas.drawBitmap(this.renderedBitmap, sourceRect, destRect, null);
        }
    }

    /**
     * Lenient evaluation has no registry, does not wait on other elements and does not prompt the
     * user.
     */
    public boolean evaluate(Record listener, int listIndex) {
        return resolveValue(listener, null, false, listIndex);
    }

    /**
     * Strict evaluation can return false; the registry lets serial elements share a SerialNumber
     * across calls.
     */
    public boolean evaluateStrict(Record listener, ElementRegistry ctx, int listIndex) {
        return resolveValue(listener, ctx, true, listIndex);
    }

    //实现从xml文件直接读取字段值
    public void readXml(Node node) {
        // Each child element is matched to a field by its node name; a value that fails to set is
        // logged and skipped, so the remaining fields still load.
        NodeList nodes0 = node.getChildNodes();
        for (int i = 0; i < nodes0.getLength(); i++) {
            Node iNode = nodes0.item(i);
            if (iNode.getNodeType() == Node.TEXT_NODE || iNode.getNodeType() == Node.COMMENT_NODE) {
                continue;
            }
            try {
                XmlBinder.setFieldValue(this, iNode.getNodeName(), iNode.getTextContent());
            } catch (Exception e) {
                Logger.logDebug("FROMXML", e.getMessage());
            }
        }
        // content is kept non-null because the constant case and displayTextOrContent return it
        // directly.
        if (this.content == null) {
            this.content = "";
        }
        setOffset(0, 0);
        // Tables re-run setSize so that any loaded size below 1 is raised to 1.
        if (this.type == ElementType2.TABLE) {
            this.setSize(this.breadth, this.height);
        }
    }

    /**
     * Switches the element to a serial number with a new timestamped name, start position
     * "0000000001" and a ten-place format, then initializes it.
     */
    public void initSerial() {
        dataType = TextSourceType.SERIAL;
        serialName = StringUtils.buildTimestampedId("S");
        serialPos = "0000000001";
        serialFormat = "##########";
        SerialNumber sn = new SerialNumber(this, serialName, serialFormat, serialPos, 1);
        sn.init();
    }

    /**
     * For example, a TEXT element with id 'E5' and index 5 gives the TEXT label followed by
     * '_E5(5)'; an element with a parentId shows '(col,row)' instead.
     */
    public String describe() {
        String desc;
        if (TextUtils.isEmpty(parentId)) {
            desc = this.type.toString() + '_' + this.elementId + "(" + this.index + ")";
        } else {
            desc = this.type.toString() + '_' + this.elementId + "(" + this.parentCol + "," + this.parentRow + ")";
        }
        return desc;
    }

    /**
     * The extent is taken in millimetres, not screen pixels. RectF.intersect also replaces area
     * with the overlap when it returns true, so the caller's rectangle is changed.
     */
    public boolean intersects(RectF area) {
        float sx = this.left;
        float sy = this.top;
        float ex = this.isVertical() ? (sx + this.height) : (sx + this.breadth);
        float ey = this.isVertical() ? (sy + this.breadth) : (sy + this.height);

        boolean contain = area.intersect(sx, sy, ex, ey);
        return contain;
    }

    /**
     * Works on the opposite axis to extendLength: breadth when vertical, height otherwise.
     */
    public void extendBreadth(float stepBreadth) {
        if (this.isVertical()) {
            this.breadth += stepBreadth;
        } else {
            this.height += stepBreadth;
        }
    }

    /**
     * Pixel deltas are converted to millimetres; when unrotated, offsetX grows breadth and offsetY
     * grows height, and the two are swapped when vertical.
     */
    public void nudge(float offsetX, float offsetY) {
        if (!this.isVertical()) {
            this.breadth += toDesignUnits(offsetX);
            this.height += toDesignUnits(offsetY);
        } else {
            this.height += toDesignUnits(offsetX);
            this.breadth += toDesignUnits(offsetY);
        }
    }

    /**
     * Constants are saved by ordinal in writeXml, so inserting one anywhere but the end shifts the
     * saved values.
     */
    public enum ElementType2 {
        UNDEF("未知"),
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
        HOT("热点");

        public String label;

        ElementType2(String s) {
            label = s;
        }

        /**
         * toString returns the label, which is what the constructor's default title and describe
         * use.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
