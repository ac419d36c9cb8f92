/*
 * Loads label templates, renders them into page bitmaps for printing and framed preview, and
 * adjusts pages for a chosen printer. getLabels fills labels either from one xlsd file or from
 * asset files named by path rules. initPaths picks those rules by matching mData against the
 * helper's label types and, when a type has several variants, blocks in a nested message loop
 * until a dialog choice is made. Because initPaths reads mData, setPrintData must come before
 * getLabels when no xlsd path is given. getLabelPrintPages and getLabelPreviewBitmaps share
 * mPrintPages, so each returns whichever build last filled it unless a refresh is forced.
 * mkbmpLabels instead makes one supplied bitmap the only page and sets isBmp, so that page is
 * never rebuilt.
 */
package com.brabevia.kmlib.kmprintsdk.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.BitmapUtils;
import app.util.MessageLog;
import app.label.printer.common.LabelBuildException;
import app.element.ElementRegistry;
import app.element.FieldMapping;
import app.element.Label;
import app.element.PrintElement;
import app.element.PrintParams;
import app.element.TextElement;
import app.printer.tspl.PrintBitmap;
import app.table.Entry;
import app.table.EntryList;
import app.table.LabelType;
import app.table.Record;
import app.table.XlsdCodec;
import app.text.render.TextImageBase;
import app.printer.ui.PrintHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintModel {


    /**
     * Created for each choice dialog; the message it gets from the dialog listener ends the nested
     * loop in doSelectPath.
     */
    private static Handler selectviewHandler;
    /**
     * Index picked in the choice dialog: written by the listener, read after the nested loop
     * returns.
     */
    private static int idx = 0;

    private PrintHelper mPrintHelper;
    /**
     * Rules of the chosen label variant, one asset file (and so one label) per rule; null until
     * doSelectPath sets them, then reused by later getLabels calls.
     */
    private List<FieldMapping.Rule> paths; // 路径规则
    /**
     * One Label per page; the position arguments of other methods index this list.
     */
    private List<Label> labels;

    /**
     * Page bitmaps in label order, filled by either build method or by setFrontBmp.
     */
    private List<PrintBitmap> mPrintPages;
    /**
     * Framed preview copies of mPrintPages; null means they are rebuilt on the next preview
     * request.
     */
    private List<PrintBitmap> mLabelPages;

    private EntryList mData;

    /**
     * Set only by mkbmpLabels; afterwards a forced refresh no longer replaces the supplied page.
     */
    private boolean isBmp = false;

    public PrintModel(PrintHelper printHelper) {
        mPrintHelper = printHelper;
    }

    /**
     * Size comes from the first label, so labels must be loaded and non-empty.
     */
    public float getHeight() {
        return labels.get(0).height;
    }
    public float getWidth() {
        return labels.get(0).width;
    }

    /**
     * Moves the label's current-text selection forward by one; getCurrTextInfo wraps it to 0 once
     * it passes the last text element.
     */
    public String changeCurrTextInfo(int position)
    {
        Label label = labels.get(position);
                label.pendingFlag++;
        return getCurrTextInfo(position);
    }
    /**
     * A negative index means the current selection (pendingFlag). The offset is subtracted from
     * the size step and the result is clamped to 3..24, e.g. step 10 with offset 1 gives 9 and
     * step 2 gives 3. Returns false if the element is fixed or the index passes the last text
     * element.
     */
    public boolean changeFontSize(int position,int index,int offset)
    {
        Label label = labels.get(position);
        boolean found=false;
        if(index<0)
            index = label.pendingFlag;
        // Counts text elements only, so index ignores other element kinds; this local shadows the
        // static idx.
        int idx = 0;
        for(PrintElement ele:label.elements)
        {
            if(ele instanceof TextElement)
            {
                if(idx==index)
                {
                    TextElement textElement = (TextElement)ele;
                    if(!textElement.manualEnabled)
                        return false;
                    float scale =  TextImageBase.scaleSize(textElement.useSize, textElement.fontSize, textElement.fontIndex);
                    // The element's effective size is turned into a step index so the offset moves
                    // it by whole steps.
                    int idx0 = TextImageBase.indexForSize(scale) - offset;
                    if(idx0<3)
                        idx0 = 3;
                    else if(idx0>24)
                        idx0=24;
                    textElement.setFontSize(TextImageBase.sizeForIndex(idx0));
                    found = true;
                    break;
                }
                idx++;
            }
        }
        if(found) {
            labels.set(position, label);
            return true;
        }
        return false;
    }
    /**
     * Describes the selected text element as its index, size name, rendered size and 可调 or 固定 by
     * manualEnabled. The first text element is kept as a fallback: when pendingFlag matches none,
     * the flag is reset to 0 and that element is described. Returns an empty string for a label
     * with no text elements.
     */
    public String getCurrTextInfo(int position)
    {
        Label label = labels.get(position);
        boolean found = false;
        TextElement textElement=null;
        int idx = 0;
        for(PrintElement ele:label.elements)
        {
            if(ele instanceof TextElement)
            {
                if(textElement==null)
                    textElement = (TextElement)ele;
                if(idx==label.pendingFlag) {
                    textElement = (TextElement) ele;
                    found=true;
                    break;
                }
                idx++;
            }
        }
        if(textElement!=null)
        {
            if(!found)
                label.pendingFlag=0;
            float scale = TextImageBase.scaleSize(textElement.useSize,textElement.fontSize,textElement.fontIndex);
            String strSize = TextImageBase.nameForSize(scale);
            String szInfo="文本【"+label.pendingFlag+"】："+strSize;
            return szInfo+"("+textElement.renderedFontSize+(textElement.manualEnabled?",可调":",固定")+")";
        }
        return "";
    }

    /**
     * Builds a fresh Record from mData on each call; each label's RFID PrintBitmap is given the
     * rendered image as its bitmap.
     */
    public void buildLabelPreviewBitmap() {
        mPrintPages = new ArrayList<>();
        Record record = new Record(mData);
        for (int counter = 0; counter < labels.size(); ++counter) {
            Label label = labels.get(counter);
            label.drawElements(record, true, counter);
            PrintBitmap pb = label.getRfidData("");
            pb.bitmap = label.renderImage();
            mPrintPages.add(pb);
        }
    }
    public void buildLabelFrontBitmap() {
        mPrintPages = new ArrayList<>();
        Record record = new Record(mData);
        // One registry is shared by all labels during layout and refreshed only after every page
        // is built.
        ElementRegistry registry = new ElementRegistry();
        for (int counter = 0; counter < labels.size(); ++counter) {
            Label label = labels.get(counter);
            label.layoutElements(record, registry, counter);
            PrintBitmap pb = label.getRfidData("");
            pb.bitmap = label.buildPrintBitmap("");
            mPrintPages.add(pb);
        }
        registry.refreshAll();
    }
    /**
     * The gray frame is margin pixels wide on each side and padding is its total across both
     * sides, so with 10 and 20 the page sits 10 px in from every edge.
     */
    static int margin = 10;
    static int padding=20;
    public List<PrintBitmap> getLabelPreviewBitmaps(boolean forceRefresh) {

        // Pages are rebuilt when none exist or a refresh is forced (never for a supplied bitmap);
        // rebuilding clears the framed copies so they are redrawn too.
        if (mPrintPages == null || (!isBmp && forceRefresh)) {
            buildLabelPreviewBitmap();
            mLabelPages = null;
        }
        if(mLabelPages == null) {
            mLabelPages = new ArrayList<>();
            int index = 0;
            for (Label label : labels) {
                // Assumes mPrintPages holds one page per label in the same order.
                Bitmap bitmap = mPrintPages.get(index).bitmap;
                Bitmap target = Bitmap.createBitmap(bitmap.getWidth()+padding, bitmap.getHeight()+padding, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(target);
                Paint paint = new Paint();
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(new Rect(0,0,target.getWidth(), target.getHeight()), paint);

                paint.setColor(Color.WHITE);
                canvas.drawRect(new Rect(margin, margin, bitmap.getWidth()+margin, bitmap.getHeight()+margin), paint);
                Bitmap bg = label.backgroundBitmap;
                if(bg!=null)
                {
                    // The background is scaled to fill the page area inside the frame.
                    canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(margin, margin, bitmap.getWidth()+margin, bitmap.getHeight()+margin), new Paint());
                }
                // Drawn at the same 10 px offset as margin.
                canvas.drawBitmap(bitmap, 10, 10, new Paint());

                Paint boxPaint = new Paint();
                boxPaint.setStyle(Paint.Style.STROKE);
                // 设置线段的样式
                PathEffect effects = new DashPathEffect(new float[]{4, 4}, 0);
                boxPaint.setPathEffect(effects);
                int idx=0;
                for(int i=0;i<label.elements.size();++i){
                    PrintElement printElement = label.elements.get(i);
                    if (printElement.type == PrintElement.ElementType2.TEXT) {
                        // The selected text element is boxed in red and the others in blue; idx
                        // counts TEXT elements only.
                        boxPaint.setColor(label.pendingFlag==idx?Color.RED:Color.BLUE);
                        float left,top,right,bottom;
                        // Element units are scaled by 8 to pixels, then shifted by the margin;
                        // vertical elements swap height and breadth. E.g. left 5 and breadth 20
                        // give 5*8+10 = 50 and 25*8+10 = 210.
                        if(printElement.isVertical()) {
                            left = printElement.left * 8 + margin;
                            top = printElement.top * 8 + margin;
                            right = (printElement.left + printElement.height) * 8 + margin;
                            bottom = (printElement.top + printElement.breadth) * 8 + margin;
                        }else{
                            left = printElement.left*8+margin;
                            top = printElement.top*8+margin;
                            right = (printElement.left + printElement.breadth)*8+margin;
                            bottom = (printElement.top + printElement.height)*8+margin;
                        }
                        canvas.drawRect(left,top,right,bottom,boxPaint);
                        idx++;
                    }
                }

                int rotation = label.printer.rotation;
                // Values below 90 are quarter turns, so 1, 2 and 3 become 90, 180 and 270, while
                // 90 and 180 pass unchanged.
                if(rotation<90)
                    rotation *= 90;
                if(rotation!=0)
                    target = BitmapUtils.rotate(target, rotation);

                PrintBitmap pb = new PrintBitmap();
                pb.bitmap = target;
                mLabelPages.add(pb);
                index++;
            }
        }
        return mLabelPages;
    }

    /**
     * Without a forced refresh this may return pages built by the preview path.
     */
    public List<PrintBitmap> getLabelPrintPages(boolean forceRefresh) {
        if (mPrintPages == null || (!isBmp && forceRefresh)) {
            buildLabelFrontBitmap();
        }
        return mPrintPages;
    }

    public void setPrintData(EntryList data) {
        mData = data;
    }

    /**
     * Existing labels are discarded first. If any asset fails to open, loading stops and the error
     * names that file's path; labels read before it stay in the list.
     */
    public void getLabels(Context context, String pix, String model, String xlsdPath) throws LabelBuildException {
        labels = new ArrayList<Label>();
        //判断是否从xlsd获取，
        if(TextUtils.isEmpty(xlsdPath))
        {
            // Asset folder used when no prefix is given.
            if(TextUtils.isEmpty(pix))
                pix = "p12345";
            // Rules are chosen once and reused by later calls, even after setPrintData changes the
            // data.
            if(paths==null)
                initPaths(context);
            int counter = 0;
            String path = null;
            try {
                for (counter = 0; counter < paths.size(); ++counter) {
                    FieldMapping.Rule rule = paths.get(counter);
                    String file = rule.match(model);
                    // Each rule maps the model to a file name under the prefix's label folder in
                    // assets.
                    path = pix + "/" + "label" + "/" + file;
                    try (InputStream is = getInputStreamByName(context, path)) {
                        Label lable = (new Label("", 100, 100)).parseFromStream(is);
                        labels.add(lable);
                    }
                }
            } catch (IOException e) {
                MessageLog.logPlain(e.getMessage());
                throw new LabelBuildException("无" + path + "文件");
            }
        }else
        {
            Label label = XlsdCodec.loadFile(xlsdPath);
            labels.add(label);
        }
    }

    // read the print data to get the select path
    public void initPaths(Context context) throws LabelBuildException {
        // Holds only the first three entries and is used only in the error message.
        Map<String, String> dataValue = new HashMap<String, String>();
        for (int counter = 0 ; counter < mData.size(); ++counter) {
            if (counter > 2)
                break;
            Entry entry = mData.getEntry(counter);
            dataValue.put(entry.getKey(), entry.getValue());
        }
        // label types known to the print helper
        List<LabelType> listTemp = mPrintHelper.printDataList;
        // The first type whose every property matches some data entry wins. For each property,
        // keys are compared ignoring case and values must be equal ignoring case or both null; num
        // counts matched properties and the scan stops at the first miss. E.g. properties A:1 and
        // B:2 against data A=1, B=3 end with num 1, so the type is skipped. A type with no
        // properties matches any data.
        for(int counter = 0 ; counter < listTemp.size() ; ++counter){
            LabelType type = listTemp.get(counter);
            int num = 0; //判断条件数
            for(int i = 0 ; i < type.properties.size() ; ++i){
                Entry p = type.properties.get(i);
                for(int j = 0 ; j < mData.size() ; ++j){
                    Entry entry = mData.getEntry(j);
                    if(p.getKey().equalsIgnoreCase(entry.getKey())){
                        // key相同，再判断value是否相同
                        String value1 = p.getValue();
                        String value2 = entry.getValue();
                        if(value1 == null && value2 == null) {
                            num++;
                            break;
                        }
                        if(value1 != null && value1.equalsIgnoreCase(value2)) {
                            num++;
                            break;
                        }
                    }
                }
                if(num != i+1)  // 进行下一次循环
                    break;
            }
            if(num != type.properties.size()){  // 进行下一次循环
                continue;
            }
            doSelectPath(context, type);
            return;
        }
        // When no type matches but rules were chosen earlier, those rules are kept and no error is
        // raised.
        if(paths==null) {
            StringBuilder result = new StringBuilder();
            result.append("没有发现类型为[");
            for (Map.Entry<String, String> entry : dataValue.entrySet())
                result.append(entry.getKey()).append(":").append(entry.getValue());
            result.append("]的标签");
            throw new LabelBuildException(result.toString());
        }

    }

    /**
     * A type with one variant is used directly; otherwise the user picks one by name in a dialog.
     */
    private void doSelectPath(Context context, LabelType labelType){
        FieldMapping addeLabel = null;
        if(labelType.labels.size()==1)
            addeLabel = labelType.labels.get(0);
        else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ; i < labelType.labels.size() ; ++i) {
                if(i < labelType.labels.size() - 1){
                    sb.append(labelType.labels.get(i).name);
                    sb.append(",");
                }else {
                    sb.append(labelType.labels.get(i).name);
                }
            }
            // The handler and Looper.loop need a looper on this thread, so one is prepared when
            // the thread has none.
            if(Looper.myLooper()==null)
                Looper.prepare();
            // the choice posts a message whose handler throws, which ends the nested loop below
            selectviewHandler = new Handler(LoopQuitCallback.INSTANCE);
                // The dialog cannot be cancelled and item 0 is only preselected, so only a click
                // sets idx and ends the wait.
                new AlertDialog.Builder(context)
                        .setTitle("标签选择")
                        .setCancelable(false)
                        .setSingleChoiceItems(sb.toString().split(","), 0, (dialog, i) -> {
                            idx = i;
                            selectviewHandler.sendEmptyMessage(0);
                            dialog.dismiss();
                        }).show();
            try {
                // Runs this thread's message queue, including the dialog's events, until the
                // handler's exception returns control here.
                Looper.loop();
            }catch (QuitLoopException e){
                MessageLog.logPlain(e.getMessage());
            }

            // Reads the index the listener stored.
            addeLabel = labelType.labels.get(idx);
        }
        paths = addeLabel.rules;
    }

    /**
     * Cycles quarter turns 0→1→2→3→0, while the degree values 90 and 180 step to 2 and 3, and
     * anything else resets to 0. The cached framed page is turned 90 degrees too, so
     * getLabelPreviewBitmaps must have run first.
     */
    public void setRotate(int position){
        Label label = labels.get(position);
        PrintParams params = label.printer;
        switch (params.rotation){
            case 0:
                params.rotation = 1;
                break;
            case 1:
                params.rotation = 2;
                break;
            case 2:
                params.rotation = 3;
                break;
            case 3:
            default:
                params.rotation = 0;
                break;
            case 90:
                params.rotation = 2;
                break;
            case 180:
                params.rotation = 3;
                break;
        }

        PrintBitmap pb = mLabelPages.get(position);
        pb.bitmap = BitmapUtils.rotate(pb.bitmap, 90);
    }

    /**
     * Set by getRejustParams and read by rejustBitmap.
     */
    int rotation;
    int extraWidth;
    int offsetX;
    int offsetY;

    /**
     * Takes the printer parameters for the given port from the first label. Quarter-turn values
     * are turned into degrees, offsets are truncated to int, and extraWidth is always 0.
     */
    public void getRejustParams(String portal){
        Label label = labels.get(0);
        // 通过打印端口获取参数
        PrintParams params = label.selectPrinter(portal);
        rotation = params.rotation;
        if(rotation<90) {
            rotation = rotation * 90;
        }
        extraWidth = 0;
        offsetX = (int)params.offsetX;
        offsetY = (int)params.offsetY;

    }

    public Bitmap rejustBitmap(Bitmap bitmap, String portal) {
        // 通过打印端口获取参数
        getRejustParams(portal);

        Bitmap rotateBitmap = bitmap;
            if(rotation<90)
                rotation*=90;
            if(rotation!=0)
                rotateBitmap = BitmapUtils.rotate(bitmap, rotation);

        // Shifting happens only for a non-zero offset: the page is redrawn on a new transparent
        // bitmap of the same size, so e.g. offsetX 8 moves it 8 px right and drops its rightmost 8
        // columns.
        if(extraWidth != 0 || offsetX!=0 || offsetY!=0) {
            Bitmap relocatedBitmap = Bitmap.createBitmap(rotateBitmap.getWidth() + extraWidth, rotateBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas canvas = new Canvas(relocatedBitmap);
            canvas.drawBitmap(rotateBitmap, offsetX, offsetY, paint);
            rotateBitmap = relocatedBitmap;
        }
        return rotateBitmap;
    }

    /**
     * The caller owns and closes the returned stream.
     */
    private InputStream getInputStreamByName(Context context, String file) throws IOException {
        AssetManager am = context.getAssets();
        return am.open(file);
    }


    /**
     * A null bitmap changes nothing. Label size is the bitmap size in units of 8 pixels, e.g. 400
     * px wide gives 50.
     */
    public void mkbmpLabels(Bitmap bitmap,int rotation) {
        if (bitmap != null) {
            labels = new ArrayList<Label>();
            Label pastern = new Label("", 100, 100);
            pastern.width = bitmap.getWidth() / 8f;
            pastern.height = bitmap.getHeight() / 8f;
            pastern.printer.rotation = rotation;
            labels.add(pastern);
            PrintBitmap pb = new PrintBitmap();
            pb.bitmap = bitmap;
            setFrontBmp(pb);
            isBmp = true;
        }
    }

    // 只针对于单标签的预览
    private void setFrontBmp(PrintBitmap pb) {
        // Replaces any pages already present and drops the framed pages derived from them.
        mPrintPages = new ArrayList<>();
        // Drops the framed copies so the next preview reframes the new page.
        mLabelPages = null;
        mPrintPages.add(pb);
    }

    /**
     * Unchecked, so LoopQuitCallback can throw it through Looper.loop to the catch in
     * doSelectPath.
     */
    static class QuitLoopException extends RuntimeException{};
}
