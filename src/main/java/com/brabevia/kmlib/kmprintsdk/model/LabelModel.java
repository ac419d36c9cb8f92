/*
 * Turns print data into label pages: initPaths picks the template files whose conditions match the
 * data's attributes, getLabels parses them from assets into labels, buildLabelFrontBitmap
 * evaluates each label against the data into a page with a bitmap, and getLabelPreviewBitmaps
 * frames those bitmaps for display. Later steps read state set by earlier ones, so setPrintData
 * must come first. Front pages and previews are cached; mkbmpLabels instead installs a ready
 * bitmap as a single label and sets isBmp so that cache is kept. Text-size and rotation helpers
 * edit the parsed labels in place.
 */
package com.brabevia.kmlib.kmprintsdk.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.kmlib.exception.NoFindFileException;
import com.brabevia.kmlib.exception.NoFindPrintTypeException;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmlib.kmprintsdk.cpcl.PrtPage;
import com.brabevia.kmlib.kmprintsdk.entity.DataCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.LabelTypeEntity;
import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.PrinterInfo;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.SerialSet;
import com.brabevia.kmlib.kmprintsdk.utils.Fonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LabelModel {
    /**
     * Extra pixels added to each preview's width and height; with framePadding at 10 the label
     * sits inside a 10-pixel grey border on every side.
     */
    static int frameSize = 20;
    static int framePadding = 10;
    private List<String>     paths;
    private DataEntity       mData;
    /**
     * One page per label, in the same order as labels; the preview code indexes both lists in
     * parallel.
     */
    private List<PrtPage>   mFrontBmps;
    /**
     * Framed preview pages; null means they must be redrawn from mFrontBmps.
     */
    private List<PrtPage>   mLabelBmps;
    private List<ModelLabel> labels;
    /**
     * Set by mkbmpLabels; while true the getters keep the supplied bitmap page instead of
     * rebuilding pages from templates.
     */
    private boolean          isBmp = false;
    // 打印辅助类
    private KMPrintHelper mPrintHelper;
    /**
     * Row chosen in the template dialog; static, so it is shared by all instances.
     */
    private static int idx;
    private static Handler selectviewHandler;

    public LabelModel(KMPrintHelper helper) {
        this.mPrintHelper = helper;
    }

    public void setPrintData(DataEntity data) {
        this.mData = data;
    }

    /**
     * Takes the first label type in the helper's list whose every condition matches some data
     * attribute by name and value, stores its template file list in paths and returns. A type with
     * no conditions matches at once. With several templates the user picks one in a blocking
     * dialog; with no match and no earlier paths, an exception naming the first three attributes
     * is thrown.
     */
    public void initPaths(Context context) throws NoFindPrintTypeException {
        Map<String, String> map = new HashMap<>();
        //俺们就使用前三个做为打印模板的条件
        for (int i = 0; i < mData.attrs.size() && i <= 2; i++) {
            DataCell cell = mData.attrs.get(i);
            map.put(cell.getName(), cell.getValue());
        }
        int len = 0;
        List<LabelTypeEntity> list = mPrintHelper.km_labelTypeList;
        for (int i = 0; i < list.size(); i++) {
            LabelTypeEntity labelTypeEntity = list.get(i);
            // len counts the conditions matched so far and starts again at zero for each type.
            len = 0;
            for (int j = 0; j < labelTypeEntity.condition.size(); j++) {//遍历条件
                PropCell propCell = labelTypeEntity.condition.get(j);
                for (int z = 0; z < mData.attrs.size(); z++) {
                    DataCell attr = mData.attrs.get(z);
                    if (propCell.getName().equalsIgnoreCase(attr.getName())) {
                        String val0 = propCell.getValue();
                        String val1 = attr.getValue();
                        // A null value matches only another null; otherwise values compare
                        // ignoring case, e.g. "A4" matches "a4".
                        if ((val0 == null && val1 == null) || (val0 != null && val1 != null && val0.equalsIgnoreCase(val1))) {
                            len++;
                            break;
                        }
                    }
                }
                // On the first unmatched condition len falls behind j + 1 and can never reach the
                // condition count, so the scan stops; e.g. with 3 conditions and the second
                // failing, len is 1 and the type is skipped.
                if (len != (j + 1)) {
                    break;
                }
            }
            if (len == labelTypeEntity.condition.size()) {//说明满足条件
                if (labelTypeEntity.models.size() == 1) {//只有一个模板
                    paths = labelTypeEntity.models.get(0).LabelContent;
                } else {//有多个模板可以选择
                    // Joins the template names with commas and splits them again below into the
                    // dialog items, e.g. names A and B give "A,B" and items A and B.
                    String itemee = "";
                    for (int z = 0; z < labelTypeEntity.models.size(); z++) {
                        if (z < labelTypeEntity.models.size() - 1)
                            itemee += labelTypeEntity.models.get(z).LabelName + ",";
                        else
                            itemee += labelTypeEntity.models.get(z).LabelName;

                    }
                    // The handler, the dialog and the nested loop need a Looper on this thread.
                    // Prepare it only if absent, because preparing twice throws.
                    if (Looper.myLooper() == null) Looper.prepare();
                    // This handler's only job is to throw out of the nested Looper.loop below once
                    // a choice is posted, which is how the method waits for the user.
                    selectviewHandler = new Handler(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            throw new SelectviewException();
                        }
                    });
                    // The dialog cannot be cancelled, so the wait ends only through a click; row 0
                    // is shown checked, but only a click posts the message.
                    new AlertDialog.Builder(context).setTitle("标签选择").setCancelable(false).setSingleChoiceItems(itemee.split(","), 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            idx = which;
                            // The message reaches the handler on this thread's looper, whose
                            // exception ends loop().
                            selectviewHandler.sendEmptyMessage(0);
                            dialog.dismiss();
                        }
                    }).show();
                    try {
                        // Runs this thread's message queue, keeping the dialog responsive, until
                        // the handler throws; the exception is swallowed and idx then holds the
                        // clicked row.
                        Looper.loop();
                    } catch (SelectviewException re) {}
                    paths = labelTypeEntity.models.get(idx).LabelContent;
                }
                // Later label types are not checked once one matches.
                return;
            }
        }
        if (paths == null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("没有发现类型为[");
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                buffer.append(entry.getKey() + ":" + entry.getValue());
            }
            buffer.append("]的标签");
            throw new NoFindPrintTypeException(buffer.toString());
        }
    }

    /**
     * Private marker thrown only to unwind Looper.loop in initPaths.
     */
    private static class SelectviewException extends RuntimeException {

    }

    /**
     * Resolves paths if they are not set yet, then parses each template from the assets' label
     * folder, in paths order, into a fresh labels list. An IOException inside the loop is rethrown
     * as NoFindFileException naming the file being handled, and labels then keeps only the files
     * read before it.
     */
    public void getLabels(Context context) throws Exception {
        if (paths == null) initPaths(context);
        String namepath = null;
        try {
            labels = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                namepath = "label/" + paths.get(i);
                // try-with-resources closes each asset stream before the next file is opened.
                try (InputStream inputStream = getInputStreamByName(context, namepath)) {
                    ModelLabel modelLabel = new ModelLabel("", 100, 100).fromXmlStream(inputStream);
                    labels.add(modelLabel);
                }
            }
        } catch (IOException e) {
            throw new NoFindFileException("没有" + namepath + "文件");
        }
    }

    private InputStream getInputStreamByName(Context context, String name) throws IOException {
        return context.getAssets().open(name);
    }

    /**
     * Rebuilds mFrontBmps from scratch, one page per label. Sorting reorders label.Elements in
     * place, which fixes the order in which the text-index methods below count texts.
     */
    public List<PrtPage> buildLabelFrontBitmap() {
        mFrontBmps = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            ModelLabel label = labels.get(i);
            Collections.sort(label.Elements, new Comparator<ElementBase>() {

                @Override
                public int compare(ElementBase arg0, ElementBase arg1) {//返回-1 前面的 否则第二个
                    // Orders by element type ordinal, then by ElementTop ascending; e.g. two
                    // elements of the same type at tops 5 and 2 come out 2 then 5, and
                    // Collections.sort keeps ties in their existing order.
                    if (arg0.type.ordinal() > arg1.type.ordinal()) return 1;
                    else if (arg0.type.ordinal() < arg1.type.ordinal()) return -1;
                    else return arg0.ElementTop > arg1.ElementTop ? 1 : (arg0.ElementTop < arg1.ElementTop ? -1 : 0);
                }
            });
            // The whole data entity becomes the row's map, and each label gets a new empty serial
            // set.
            DataRow SelectedRow = new DataRow();
            SelectedRow.map = mData;
            SerialSet SerialEntitySet = new SerialSet();
            label.eval_print(SelectedRow, SerialEntitySet);
            // The page comes from the RFID command builder and then receives the rendered bitmap,
            // so it carries both.
            PrtPage page = label.buildRFIDCmdsFromLabel("");
            page.m_bmp = label.buildBitmapFromLabel("");
            mFrontBmps.add(page);
        }
        return mFrontBmps;
    }

    /**
     * 获取当前选中文本的信息
     *
     * @param idx
     * @return
     */
    public String getCurrTextInfo(int idx) {
        ModelLabel model = labels.get(idx);
        ElementText etx = null;
        int idx1 = 0;//文本序号
        boolean find = false;
        // Counts text elements in list order with idx1, remembering the first one in case
        // curTextIdx is past the last.
        for (int j = 0; j < model.Elements.size(); j++) {
            ElementBase element = model.Elements.get(j);
            if (element instanceof ElementText) {
                if (etx == null) {
                    etx = (ElementText) element;
                }
                if (idx1++ == model.curTextIdx) {
                    find = true;
                    etx = (ElementText) element;
                    break;
                }
            }
        }
        if (etx != null) {
            // When curTextIdx runs past the last text it wraps to 0 and the first text is
            // reported; e.g. with 3 texts and curTextIdx 3, the result shows text 0.
            if (!find) model.curTextIdx = 0;
            float szzz = etx.fontSize;
            String ss = "文本【" + String.valueOf(model.curTextIdx) + "】：" + Fonts.getFontSizeNameByPaund(szzz);
            return ss + "(" + (etx.chkManual ? "可调字号" : "不可调整") + ")";
        }
        return "";
    }

    /**
     * 用于选择设置调整文本时选择的下一文本索引
     *
     * @param idx
     * @return 返回当前文本的信息
     */
    public String changeCurrTextInfo(int idx) {
        ModelLabel model = labels.get(idx);
        // The index may step past the last text; getCurrTextInfo then resets it to 0, so repeated
        // calls cycle through the texts.
        model.curTextIdx++;
        return getCurrTextInfo(idx);
    }

    public List<PrtPage> getLabelPrintBitmaps(boolean isrecreate) {
        // Rebuilds when nothing is cached, or on request unless the page came from mkbmpLabels; &&
        // binds tighter than ||.
        if (mFrontBmps == null || isrecreate == true && !isBmp) {//还没建立   则去创建
            buildLabelFrontBitmap();
        }
        return mFrontBmps;
    }

    /**
     * 获取预览图片
     *
     * @param isrecreate 是否重新创建
     * @return
     */
    public List<PrtPage> getLabelPreviewBitmaps(boolean isrecreate) {
        if (isrecreate && !isBmp || mFrontBmps == null) {//重新生成前景bmp
            buildLabelFrontBitmap();
            // The previews are drawn from the front pages, so rebuilding those drops the previews
            // too.
            mLabelBmps = null;//重新生成后景图片
        }
        if (mLabelBmps == null) {
            mLabelBmps = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                ModelLabel label = labels.get(i);
                Bitmap front = mFrontBmps.get(i).m_bmp;
                // Each preview is frameSize pixels larger each way; e.g. a 400 by 240 front gives
                // a 420 by 260 canvas.
                Bitmap bmpback = Bitmap.createBitmap(front.getWidth() + frameSize, front.getHeight() + frameSize, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bmpback);
                Paint paint = new Paint();
                //先设置背景为灰色
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                Rect bgRect = new Rect(0, 0, bmpback.getWidth(), bmpback.getHeight());
                canvas.drawRect(bgRect, paint);
                //设置标签背景为白色
                paint.setColor(Color.WHITE);
                Rect labelRect = new Rect(framePadding, framePadding, front.getWidth() + framePadding, front.getHeight() + framePadding);
                canvas.drawRect(labelRect, paint);
                //添加自定义背景图
                if (!TextUtils.isEmpty(label.backGroundBMP)) {
                    // The background image is decoded from Base64, stretched over the label area
                    // and recycled right after drawing.
                    Bitmap bmpbg = Base64Utils.stringToBitmap(label.backGroundBMP);
                    Rect omnis = new Rect(0, 0, bmpbg.getWidth(), bmpbg.getHeight());
                    Rect rect = new Rect(framePadding, framePadding, front.getWidth() + framePadding, front.getHeight() + framePadding);
                    canvas.drawBitmap(bmpbg, omnis, rect, new Paint());
                    if (!bmpbg.isRecycled()) bmpbg.recycle();
                }
                //绘制前景图
                canvas.drawBitmap(front, 10, 10, new Paint());
                //绘制文本框
                Paint mp = new Paint();
                mp.setStyle(Paint.Style.STROKE);
                PathEffect effect = new DashPathEffect(new float[]{4, 4}, 0);
                mp.setPathEffect(effect);
                // txtcount counts TEXT elements in list order, so the box at curTextIdx is drawn
                // red and the others blue.
                int txtcount = 0;
                for (int j = 0; j < label.Elements.size(); j++) {
                    ElementBase element = label.Elements.get(j);
                    if (element.type == ElementBase.ELEMENTTYPE.TEXT) {
                        mp.setColor((label.curTextIdx == txtcount) ? Color.RED : Color.BLUE);
                        // Element geometry is multiplied by 8 to reach bitmap pixels and shifted
                        // by framePadding, with width and height swapped for vertical elements;
                        // e.g. left 2, top 3, width 10, height 4 gives a box from (26, 34) to
                        // (106, 66).
                        if (element.isVertical()) canvas.drawRect(element.ElementLeft * 8 + framePadding, element.ElementTop * 8 + framePadding, (element.ElementLeft + element.ElementHeight) * 8 + framePadding, (element.ElementTop + element.ElementWidth) * 8 + framePadding, mp);
                        else
                            canvas.drawRect(element.ElementLeft * 8 + framePadding, element.ElementTop * 8 + framePadding, (element.ElementLeft + element.ElementWidth) * 8 + framePadding, (element.ElementTop + element.ElementHeight) * 8 + framePadding, mp);
                        txtcount++;
                    }
                }
                // PrintDirect may hold a step from 0 to 3 or a degree value; values below 90
                // become degrees, e.g. 1 becomes 90 while 180 stays 180.
                int mm_rotate = label.printerInfo.PrintDirect;
                if (mm_rotate < 90) mm_rotate *= 90;
                if (mm_rotate != 0) bmpback = KMBitmap.bmpRotate(bmpback, mm_rotate);
                PrtPage page = new PrtPage();
                page.m_bmp = bmpback;
                mLabelBmps.add(page);
            }
        }
        return mLabelBmps;
    }

    /**
     * 获取标签高度单位mm
     *
     * @return
     */
    public float getHeight() {
        // Reads only the first label, so labels must be loaded and not empty.
        return labels.get(0).Height;
    }

    /**
     * 获取标签宽度单位mm
     *
     * @return
     */
    public float getWidth() {
        return labels.get(0).Width;
    }

    /**
     * 设置选中标签的旋转方向
     *
     * @param idx
     */
    public void setRotate(int idx) {
        ModelLabel label = labels.get(idx);
        PrinterInfo printerInfo = label.printerInfo;
        // Advances the direction one quarter turn: steps 0 to 3 cycle, the degree values 90 and
        // 180 go to the step after them (2 and 3), and any other value resets to 0.
        switch (printerInfo.PrintDirect) {
            case 0:
                printerInfo.PrintDirect = 1;
                break;
            case 1:
                printerInfo.PrintDirect = 2;
                break;
            case 2:
                printerInfo.PrintDirect = 3;
                break;
            case 3:
                printerInfo.PrintDirect = 0;
                break;
            case 90:
                printerInfo.PrintDirect = 2;
                break;
            case 180:
                printerInfo.PrintDirect = 3;
                break;
            default:
                printerInfo.PrintDirect = 0;
        }
        // Rotates the cached preview by 90 degrees to match, without redrawing it; mLabelBmps must
        // already be built.
        PrtPage page = mLabelBmps.get(idx);
        page.m_bmp = KMBitmap.bmpRotate(page.m_bmp, 90);
    }

    /**
     * Adjustment values written by getRejustParams and read by rejustBitmap.
     */
    int mm_rotate;
    int mm_xoff;
    int mm_yoff;
    int mm_expand;

    /**
     * Reads the first label's settings for the given printer model; the direction becomes degrees
     * as in the preview, so values of 90 and above are kept, margins are truncated to whole
     * pixels, e.g. 3.7 becomes 3, and expansion is set to zero.
     */
    public void getRejustParams(String printerModel) {
        ModelLabel model = labels.get(0);//以第一个进行计算
        PrinterInfo printerInfo = model.getPrinterInfo(printerModel);
        if (printerInfo.PrintDirect >= 90) mm_rotate = printerInfo.PrintDirect;
        else mm_rotate = printerInfo.PrintDirect * 90;
        mm_expand = 0;
        mm_xoff = (int) printerInfo.leftMargin;
        mm_yoff = (int) printerInfo.topMargin;
    }

    public Bitmap rejustBitmap(Bitmap bitmap, String printerModel) {
        getRejustParams(printerModel);
        if (mm_rotate < 90) mm_rotate *= 90;
        if (mm_rotate != 0) {
            bitmap = KMBitmap.bmpRotate(bitmap, mm_rotate);
        }
        // The rotated bitmap is drawn at the margin offsets onto a new ARGB_8888 bitmap of the
        // same height and mm_expand pixels wider, so content pushed past the right or bottom edge
        // is cut off and the uncovered strip stays transparent.
        if (mm_expand != 0 || mm_xoff != 0 || mm_yoff != 0) {
            Bitmap dstbmp = Bitmap.createBitmap(bitmap.getWidth() + mm_expand, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(android.graphics.Color.BLACK);
            Canvas canvas = new Canvas(dstbmp);
            canvas.drawBitmap(bitmap, mm_xoff, mm_yoff, paint);
            bitmap = dstbmp;
        }
        return bitmap;
    }

    /**
     * 修改指定标签指定的字体文本大小
     *
     * @param labindex 标签位置索引
     * @param fontidx  字体位置索引（0base）
     * @param fontaddr 字号索引的调整量
     * @return
     */
    public boolean changeFontSize(int labindex, int fontidx, int fontaddr) {
        ModelLabel label = labels.get(labindex);
        // A negative fontidx selects the label's current text.
        if (fontidx < 0) fontidx = label.curTextIdx;
        int idx = 0;
        boolean find = false;
        for (int j = 0; j < label.Elements.size(); j++) {
            ElementBase element = label.Elements.get(j);
            if (element instanceof ElementText) {
                // Counts text elements the same way getCurrTextInfo does to find the one at
                // fontidx.
                if (idx++ == fontidx) {
                    find = true;
                    ElementText etx = (ElementText) element;
                    // Texts not marked as manually adjustable are left unchanged and the call
                    // returns false.
                    if (!etx.chkManual) return false;
                    // fontaddr is subtracted from the size's index in the Fonts table and the
                    // result is clamped to 3 through 16; e.g. index 5 with fontaddr 3 gives 2,
                    // raised to 3.
                    int fp = Fonts.getFontPoundIdx(etx.fontSize) - fontaddr;
                    if (fp < 3) fp = 3;
                    else if (fp > 16) fp = 16;
                    etx.changeFontSize(Fonts.fontSizePaund[fp]);
                    label.Elements.set(j, etx);
                    break;
                }
            }
        }
        if (find) labels.set(labindex, label);
        return find;
    }

    /**
     * Wraps a ready bitmap as one blank label sized at its pixel dimensions divided by 8 with
     * integer division, e.g. 803 pixels give 100, uses ang as the direction and caches the bitmap
     * as the only front page; isBmp then stops the print and preview getters from rebuilding it
     * from templates.
     */
    public void mkbmpLabels(Bitmap bitmap, int ang) {//将bitmap转化成label
        labels = new ArrayList<>();
        ModelLabel label = new ModelLabel("", 100, 100);
        label.Width = bitmap.getWidth() / 8;
        label.Height = bitmap.getHeight() / 8;
        label.printerInfo.PrintDirect = ang;
        labels.add(label);
        PrtPage page = new PrtPage();
        page.m_bmp = bitmap;
        setFrontBmp(page);
        isBmp = true;
    }

    /**
     * Replaces any existing list and drops the cached previews.
     */
    private void setFrontBmp(PrtPage page) {
        mFrontBmps = new ArrayList<>();
        mLabelBmps = null;
        mFrontBmps.add(page);
    }
}
