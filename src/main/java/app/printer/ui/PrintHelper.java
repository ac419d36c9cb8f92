/*
 * Loads label data into print models, shows a dialog with either an editable preview list or a
 * compact status panel, and blocks the caller in a nested Looper.loop() until the job ends. Worker
 * threads pick a bonded Bluetooth printer, connect, and send pages. The T10 model goes through a
 * PrintEngineImpl and every other model through the PrinterInstance singleton. Progress and status
 * reach messageHandler as Message codes, which then switch the UI and update the shared counters
 * printedCount, sentPage, totalCount and printerStatus. The call order is loadLabels to build
 * printModels, then doLabelPrint to build the views before any handler message touches them. A
 * PrintInterruptedException thrown from the handler is what ends the blocking loop.
 */
package app.printer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.view.KMListView;
import com.brabevia.kmlib.kmcommon.view.WindowUtil;
import com.brabevia.kmlib.kmprintsdk.model.PrintModel;
import com.brabevia.kmlib.kmprintsdk.model.data.DataConverter;
import com.brabevia.kmlib.kmprintsdk.model.data.PrintDataProvider;

import app.bluetooth.printer.BluetoothUtils;
import app.bluetooth.printer.PrintTask2;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterSupport;
import app.screen.ScreenUtil;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus;
import app.print.barcode.PrinterStatus2;
import app.util.KMApplication;
import app.util.Logger;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.printer.bitmap.PrintCommands;
import app.label.printer.common.LabelBuildException;
import app.label.printer.common.PrintInterruptedException;
import app.printer.engine.PrintEngine;
import app.printer.engine.PrintEngineImpl;
import app.printer.engine.PrinterInstance;
import app.loader.listener.ListenerAdapter;
import app.label.printer.model.factory.Factory;
import app.table.EntryList;
import app.table.LabelType;
import app.printer.tspl.PrintBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class PrintHelper {
    /**
     * Thrown from the printer choice dialog buttons to unwind the nested Looper.loop() in
     * chooseBluetoothDevice. A catch there swallows it, so it never leaves that method.
     */
    public static class PrintStopException extends RuntimeException{}
    /**
     * Built in the constructor. It decides which bonded device names count as printers and whether
     * the zoom and select buttons are shown (isManualEnabled).
     */
    public PrinterSupport deviceFilter;
    /**
     * Loaded for productCode in the constructor. In this class it is read only to collect the
     * distinct property keys into itemKeys.
     */
    public List<LabelType> printDataList;
    /**
     * ARGB colours; the high byte 0xFF makes them fully opaque.
     */
    int headerColor = 0xFF25252C;
    int textColor = 0xFFFFE153;
    int listColor = 0xFF55557C;
    int footerColor = 0xFFEEEEEE;
    private Activity activity;
    /**
     * Holds each property key from all loaded label types once. The order follows HashMap
     * iteration, so it is unspecified.
     */
    private List<String> itemKeys=new ArrayList<>();
    private String productCode;
    /**
     * Holds the last argument given to applyStatus. A value of 5 makes the handler ignore printer
     * status changes and makes the reprint button return to the list instead of printing.
     */
    private int helperStatus=0;//0-list 1-connect 2-print 3-pause 4-stop 5-done
    private LinearLayout listPanel;
    private LinearLayout statusPanel;
    private Button pauseButton;
    private Button stopButton;
    private Button reprintButton;
    private Button previewButton;
    private TextView progressText;
    private TextView statusTitle;
    private TextView statusDetail;
    private LinearLayout actionBar;
    private KMListView listView;
    private Button rotateButton;
    private Button backButton;
    private Button printButton;
    private Button zoomInButton;
    private Button zoomOutButton;
    private Button copiesMinusButton;
    private TextView copiesText;
    private Button copiesPlusButton;
    private Button selectButton;
    /**
     * The adapter position that messages 101–104, 201 and 202 act on. It starts at 0, so those
     * buttons edit the first row until another row is tapped.
     */
    private int selectedIndex=0;
    private LabelAdapter labelAdapter;
    private Dialog progressDialog;
    /**
     * Set just before Looper.loop() in doLabelPrint. It is cleared before each
     * PrintInterruptedException is thrown, so one throw unwinds the loop and later exit messages
     * do not throw outside it.
     */
    private boolean loopActive=false;
    /**
     * Copied from autoClose. When true, the stop and done states hide their buttons and the
     * handler posts exit message 0 itself, 1 s after completion or 3 s after a stop.
     */
    private boolean autoRetry=false;
    private int copies=1;

    private LinearLayout statusButtons;

    /**
     * Picks the progress prefix in updateStatusText and the result of doLabelPrint: FAIL when
     * printing began but did not finish, PRINTCANCEL while still 0.
     */
    private int printStage=0;//0-预览/结束,1-打印中,2-打印完成
    /**
     * Print pages times copies, from countPages. For example, 2 pages with 3 copies gives 6.
     */
    private int totalCount;

    /**
     * Page numbers from each message 23, stored as strings. It is cleared when reprint is pressed
     * in the done state.
     */
    private List<String> printedIndexes=new ArrayList<>();
    /**
     * The last page number reported as printed. connectPrinter restarts from printedCount + 1, and
     * completion is reached when it is at least totalCount.
     */
    private int printedCount;
    /**
     * The last page handed to the printer, taken from message 22. Message 901 resumes at sentPage
     * + 1.
     */
    private int sentPage;
    private String labelSource;
    /**
     * printPages checks this before every page. When it is true, the loop returns PAUSE without
     * sending further pages.
     */
    private boolean pauseRequested =false;

    /**
     * One model per entry parsed by loadLabels. Adapter rows refer back to these models by index
     * (LabelItem.row).
     */
    public List<PrintModel> printModels;
    private boolean previewMode;
    private String errorMessage;
    private PrinterDevice selectedDevice;

    /**
     * Present only for the T10 model. closePrinter closes it and sets it back to null.
     */
    private PrintEngine printerConnection;
    private PrinterStatus2 printerStatus;
    private PrintStatus lastResult;
    /**
     * Set by connectPrinter from the selected device. T10 sends pages through printerConnection;
     * any other model sends them through PrinterInstance.
     */
    private PrinterModel printerModel;

    //region HANDLER
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Logger.logPlain("接收消息："+message.toString());
            switch (message.what) {

                // Font size step of +1 for 101 and −1 for 102, applied to the selected row.
                case 101://zoomin
                    changeItemFontSize(selectedIndex, 1);
                    return true;
                case 102://zoomout
                    changeItemFontSize(selectedIndex, -1);
                    return true;
                case 103://select
                    refreshItemText(selectedIndex);
                    return true;
                case 104://rotate
                    rotateItem(selectedIndex);
                    return true;
                // Builds a "real" view of the selected row from its print page rather than its
                // preview. The width and height passed to renderTrimmed are the bitmap size
                // divided by 8. A red line marks the left edge and a blue line the right edge; w
                // is width − 1, so on a 100 px bitmap the blue line lands on x = 99, the last
                // column.
                case 201://真实
                    LabelItem selItem=labelAdapter.getItem(selectedIndex);
                    Bitmap oldBmp=printModels.get(selItem.row).getLabelPrintPages(true).get(selItem.subIndex).bitmap;
                    Bitmap bm= PrintTask2.renderTrimmed(oldBmp,oldBmp.getWidth()/8,oldBmp.getHeight()/8,1,1);
                    int w=bm.getWidth()-1,h=bm.getHeight();
                    Canvas canvas=new Canvas(bm);
                    Paint paint=new Paint();
                    paint.setColor(Color.RED);
                    canvas.drawLine(0,0,0,h,paint);
                    paint.setColor(Color.BLUE);
                    canvas.drawLine(w,0,w,h,paint);
                    updateItemBitmap(selectedIndex,bm);
                    break;
                // Puts the model's existing preview bitmap back into the row (false is passed to
                // getLabelPreviewBitmaps), undoing message 201.
                case 202://预览
                    selItem=labelAdapter.getItem(selectedIndex);
                    oldBmp=printModels.get(selItem.row).getLabelPreviewBitmaps(false).get(selItem.subIndex).bitmap;
                    updateItemBitmap(selectedIndex,oldBmp);
                    break;
                case 1://onstart
                    // Reads the copy count from the on-screen text, which the +/- buttons keep
                    // equal to copies.
                    int copies=StringUtils.parseIntSafe(copiesText.getText().toString());
                    startPrinting(copies);
                    return true;
                case 22://sent
                    sentPage=message.arg1;
                    Logger.logPlain("正传输"+sentPage+"页");
                    break;
                // arg1 is the page number just printed. For example, with totalCount 6, arg1 = 6
                // switches to stage 2 and state 5, closes the printer immediately and, under
                // autoRetry, posts exit message 0 one second later.
                case 23://printed
                    printedCount=message.arg1;
                    Logger.logPlain("消息"+printedCount+"/"+totalCount);
                    printedIndexes.add(String.valueOf(printedCount));
                    if(previewMode) {
                        statusDetail.setText("【" + printedCount + "/" + totalCount + "】已打印");
                    }
                    if(printedCount>=totalCount){
                        printStage=2;
                        applyStatus(5);
                        if(progressText!=null)     progressText.setText("【"+printedCount+"/"+totalCount+"】完成打印");
                        Logger.logPlain("打印完成");
                        closePrinter(true);
                        if(!autoRetry) break;
                        messageHandler.sendEmptyMessageDelayed(0,1000);
                        break;
                    }
                    break;
                // Resumes after the last page sent. With sentPage 3, printPages(4) counts pages
                // from 1 again but skips pages 1–3.
                case 901://onprint
                    printAsync(sentPage+1);
                    break;
                case 5://stoped
                    // arg1 is a PrintStatus ordinal posted by a worker thread. Its name is shown
                    // in progressText while the UI switches to the stopped state.
                    PrintStatus status= PrintStatus.values()[message.arg1];
                    Logger.logPlain("打印停止:"+status.toString());
                    applyStatus(4);
                    progressText.setText(status.toString());
                    if(!autoRetry) break;
                    messageHandler.sendEmptyMessageDelayed(0,3000);
                    break;
                // Posted by postStatusMessage. Only arg1 (the applyStatus code) is used here; the
                // text in obj is ignored.
                case 6://切换界面状态
                    applyStatus(message.arg1);
                    break;
                case 902://onpause
                    Logger.logPlain("打印暂停");
                    closePrinter(true);
                    applyStatus(3);
                    break;
                // The exception escapes handleMessage and Looper.loop(), and is caught in
                // doLabelPrint. That unwinding is what lets the blocked print call return.
                case 0://onexit
                    if(progressDialog!=null)    progressDialog.dismiss();
                    //抛出异常以结束弹窗的消息循环
                    if(loopActive) {
                        loopActive=false;
                        throw new PrintInterruptedException();
                    }

                    break;
                case 24://PRINT
                    if(progressText!=null)  progressText.setText(message.obj.toString());
                    break;
                // Shows the counters plus the optional text, then rebuilds the progress line from
                // the current printerStatus.
                case 3:
                    String msg="【"+printedCount+"/"+totalCount+"】";
                    if(message.obj!=null)   msg+=message.obj.toString();
                    if(statusDetail!=null)  statusDetail.setText(msg);
                    updateStatusText(printerStatus);
                    break;
                // arg1 is a PrinterStatus2 ordinal. printerStatus is overwritten before any early
                // return, so printPages sees the new status even after completion.
                case 4://CS
                    PrinterStatus2 changedStatus=PrinterStatus2.values()[message.arg1];
                    String txt="CHANGESTATUS:"+changedStatus.toString();
                    if(message.obj!=null)   txt+=message.obj.toString();
                    Logger.logPlain(txt);
                    printerStatus=changedStatus;

                    if(helperStatus==5){
                        //打印完成后不再处理状态变化
                        return false;
                    }
                    // A ready printer while paused in preview mode re-applies the pause layout and
                    // enables "continue"; nothing else changes.
                    if(changedStatus==PrinterStatus2.P_IsReady){
                        if(previewMode && helperStatus==3) {
                            applyStatus(3);
                            enableReprintButton();
                        }
                        updateStatusText(changedStatus);
                        return true;
                    }

                    // Any non-ready status during printing switches to the pause layout and, if
                    // the PrinterInstance is open, writes the cancel command so the printer stops
                    // the current job.
                    if(helperStatus==2){
                        applyStatus(3);
                        PrinterInstance instance = PrinterInstance.peekInstance();
                        if (instance != null && instance.isOpen()) {
                            Logger.logPlain("取消打印!$");
                            instance.writeBytes(PrintCommands.CANCEL_COMMAND);//停止打印
                        }
                    }
                    disableReprintButton();
                    updateStatusText(changedStatus);
                    // Maps the printer status to the result kept in lastResult: no paper →
                    // NOPAPER, head open → HEADOPENED, anything else → OTHERERR.
                    switch (changedStatus){
                        case P_NOPAPER://缺纸
                            lastResult= PrintStatus.NOPAPER;
                            break;
                        case P_TPHOPENED://开盖
                            lastResult= PrintStatus.HEADOPENED;
                            break;
                        default:
                            lastResult= PrintStatus.OTHERERR;
                            break;
                    }
                    // Preview mode keeps the dialog open for a retry. Direct printing closes the
                    // printer and unwinds the loop, so the caller gets FAIL or another result at
                    // once.
                    if(previewMode){
                        updateStatusText(changedStatus);
                    }else{
                        closePrinter(true);
                        if(loopActive) {
                            loopActive=false;
                            throw new PrintInterruptedException();
                        }
                    }
                    break;
            }
            return false;
        }
    });
    //endregion


    //region INIT
    private ListenerAdapter printerListener = new ListenerAdapter() {
        @Override
        public void onPrepared(PrinterDevice printerDevice, PrinterProperty printerProperty, Object o) {
            Logger.logPlain("报告:" + printerProperty.toString());
        }
        @Override
        public void onImageLoaded(PrinterDevice printerDevice, Bitmap bitmap, PrintStep printStep, Object o) {
            // The extra object is cast to Integer as the page number, and a non-Integer value
            // throws ClassCastException. It is forwarded as message 23, the same progress path T10
            // uses.
            int x = (Integer) o;
            Message msg = new Message();
            msg.what = 23;
            msg.arg1 = x;
            sendToHandler(msg);
        }
        @Override
        public void onProgress(PrinterDevice o, ConnectionState connectionState, Object o2) {
            // Only a Disconnected connection state becomes a status message. Other states are just
            // logged.
            if(connectionState==null) return;
            Logger.logPlain("联接:"+connectionState.toString());
            if(connectionState == ConnectionState.Disconnected) {
                postStatus(4, PrinterStatus2.Disconnected.ordinal(),"联接状态");
            }
        }
        @Override
        public void onComplete(PrinterDevice o, PrinterStatus2 printerStatus, Object o2) {
            // Every non-null printer status is forwarded as message 4, which may pause or cancel
            // the job.
            if(printerStatus==null) return;
            Logger.logPlain("状态:"+printerStatus.toString());
            postStatus(4, printerStatus.ordinal(),"打印机状态");
        }
    };


    /**
     * Uses the fixed product code "p12345" for loading label types.
     */
    public PrintHelper(Activity act) {
        this(act,"p12345");
    }
    /**
     * Any exception during setup is logged and swallowed. The object is still created, and fields
     * assigned after the failing step stay at their defaults (deviceFilter or printDataList may be
     * null).
     */
    public PrintHelper(Activity act, String productCode) {
        this.activity = act;
        this.productCode = productCode;
        //初始化成员变量
        try {
            Context context = KMApplication.getAppContext();
            deviceFilter = new PrinterSupport(context);
            //初始化字体库
            FontCache.loadFonts(context);
            //预加载所有labeltype,并确保不同名字段不重复添加
            printDataList = LabelType.loadLabelTypes(context,this.productCode);
            // The map serves as a set. Label types with keys {A, B} and {B, C} add A, B and C once
            // each.
            Map<String,Boolean> itemKeysMap=new HashMap<>();
            for (int i = 0; i < printDataList.size(); i++) {
                LabelType data = printDataList.get(i);
                for (int j = 0; j < data.properties.size(); j++) {
                    itemKeysMap.put(data.properties.get(j).getKey(),true);
                }
            }
            for (Map.Entry<String, Boolean> entry : itemKeysMap.entrySet()) {
                itemKeys.add(entry.getKey());
            }
        } catch (Exception ex) {
            Logger.logPlain("$初始化KMPrintHelper错误："+ex.getMessage());
        }
    }
    //endregion

    //region STATUS
    private void applyStatus(int status){
        Logger.logPlain("setHELPERStatus :  "+status);
        helperStatus=status;

        switch (status) {
            case 0://列表界面
                listPanel.setVisibility(View.VISIBLE);
                statusPanel.setVisibility(View.GONE);
                break;
            case 1://连接状态
                listPanel.setVisibility(View.GONE);
                statusPanel.setVisibility(View.VISIBLE);
                statusButtons.setVisibility(View.GONE);
                statusTitle.setText("正在连接");
                statusDetail.setText("正在联接中...");
                break;
            case 2://打印状态
                listPanel.setVisibility(View.GONE);
                statusPanel.setVisibility(View.VISIBLE);
                statusButtons.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                reprintButton.setVisibility(View.INVISIBLE);
                statusTitle.setText("正在打印");
                statusDetail.setText("打印页");
                break;
            case 3://pause status
                listPanel.setVisibility(View.GONE);
                statusPanel.setVisibility(View.VISIBLE);
                statusButtons.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                reprintButton.setVisibility(View.VISIBLE);
                reprintButton.setText("继续");
                // In the paused state, "continue" is enabled only for statuses the reprint button
                // can act on.
                updateReprintButton();
                break;
            case 4://打印异常，需重试
                listPanel.setVisibility(View.GONE);
                statusPanel.setVisibility(View.VISIBLE);
                statusButtons.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                // Under autoRetry the handler closes the dialog itself after a delay, so the stop
                // and reprint buttons are hidden rather than offered.
                if (autoRetry) {
                    reprintButton.setVisibility(View.INVISIBLE);
                    stopButton.setVisibility(View.INVISIBLE);
                } else {
                    reprintButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setText("返回");
                    reprintButton.setText("重打");
                    reprintButton.setEnabled(true);
                }
                statusTitle.setText("打印停止");
                break;
            case 5://打印完成
                listPanel.setVisibility(View.GONE);
                statusPanel.setVisibility(View.VISIBLE);
                statusButtons.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                if (autoRetry) {
                    reprintButton.setVisibility(View.INVISIBLE);
                    stopButton.setVisibility(View.INVISIBLE);
                } else {
                    reprintButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setText("返回");
                    reprintButton.setText("重打");
                    reprintButton.setEnabled(true);
                }
                statusTitle.setText("打印完成");
                break;
            default:

                break;
        }
    }
    /**
     * Fills what, arg1 and obj and queues the message, so worker threads can trigger UI changes
     * without touching views themselves.
     */
    private void postStatus(int what, int status,String msg){
        Message message=new Message();
        message.what=what;
        message.arg1=status;
        message.obj=msg;
        sendToHandler(message);
    }
    /**
     * Example: stage 1, printedCount 2, totalCount 5 and a ready printer gives "正打印【2/5】->打印机就绪"
     * and enables the reprint button. Any other status disables it and appends the status name.
     */
    private void updateStatusText(PrinterStatus2 status) {
        String prefix = "";
        if (printStage == 1) {
            prefix = "正打印【" + printedCount + "/" + totalCount + "】";
        } else if (printStage == 2) {
            prefix = "已完成【" + printedCount + "/" + totalCount + "】";
        }
        if (printStage != 2 && status == PrinterStatus2.P_IsReady) {
            enableReprintButton();
            progressText.setText(prefix + "->打印机就绪");
        } else {
            disableReprintButton();
            // After completion (stage 2) a Disconnected status is left out of the text, because
            // closePrinter always posts Disconnected once a finished job's connection is closed. A
            // null status shows only the prefix.
            String text = status != null && (status != PrinterStatus2.Disconnected || printStage != 2) ? prefix + "->" + status.toString() : prefix;
            progressText.setText(text);
        }
    }
    /**
     * Only a visible button is changed, so a hidden reprint button keeps whatever enabled state
     * applyStatus gave it.
     */
    private void disableReprintButton() {
        if (reprintButton.getVisibility() == View.VISIBLE) {
            reprintButton.setEnabled(false);
        }
    }
    private void enableReprintButton() {
        if (reprintButton.getVisibility() == View.VISIBLE) {
            reprintButton.setEnabled(true);
        }
    }
    //endregion

    private void showSmallDialog(){
        Window window = progressDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();

            DisplayMetrics dm= ScreenUtil.getDisplayMetrics();

            lp.height = (int) (dm.heightPixels * 0.2);
            lp.width = (int) (dm.widthPixels * 1.0);
            progressDialog.getWindow().setAttributes(lp);
        }

        progressDialog.show();
        listPanel.setVisibility(View.GONE);
    }
    /**
     * Flattens each model's preview bitmaps into rows, keeping the model index and bitmap index so
     * edits can be mapped back. With models holding 2 and 3 bitmaps, positions 0–1 are model 0 and
     * positions 2–4 are model 1; position 3 is model 1, sub-index 1.
     */
    private void showPreviewDialog() {
        List<LabelItem> items = new ArrayList<>();
        for (int i = 0; i < printModels.size(); i++) {
            PrintModel model=printModels.get(i);
            List<PrintBitmap> bitmaps = model.getLabelPreviewBitmaps(false);
            for (int j = 0; j < bitmaps.size(); j++) {
                LabelItem item=new LabelItem(bitmaps.get(j).bitmap,i,j);
                item.text=model.getCurrTextInfo(j);
                items.add(item);
            }
        }


        Window window = progressDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();

            DisplayMetrics dm= ScreenUtil.getDisplayMetrics();

            // The preview dialog is 60% of screen height and full width, taller than the 20%
            // status-only dialog.
            lp.height = (int) (dm.heightPixels * 0.6);
            lp.width = (int) (dm.widthPixels * 1.0);
            progressDialog.getWindow().setAttributes(lp);
        }

        progressDialog.show();
        labelAdapter.setItems(items);

    }

    /**
     * Print pages of all models times copies; returns 0 when printModels is null. Two models with
     * 1 and 2 pages and copies 3 give (1 + 2) × 3 = 9.
     */
    private int countPages(){
        int sum=0;
        if(printModels!=null){

            for (int i = 0; i < printModels.size(); i++) {
                List<PrintBitmap> bmps = printModels.get(i).getLabelPrintPages(true);
                sum += bmps.size();
            }
            if(copies>1) sum = sum * copies;
        }
        return sum;
    }


    /**
     * Creates both the list panel and the status panel inside one vertical container and assigns
     * every view field. lbl is a fixed 50 dp slot, btn starts at 60 dp and takes extra width, and
     * txt starts at 0 dp and takes the remaining width.
     */
    private LinearLayout buildLayout(PrintHelper helper){
        LinearLayout.LayoutParams lbl=new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,50),LinearLayout.LayoutParams.MATCH_PARENT,0);
        LinearLayout.LayoutParams btn=new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,60),LinearLayout.LayoutParams.MATCH_PARENT,1);
        LinearLayout.LayoutParams txt=new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,0),LinearLayout.LayoutParams.MATCH_PARENT,1);
        txt.setMarginEnd(10);
        //region layout:all

        LinearLayout container=new LinearLayout(helper.activity);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);

        //内容区
        listPanel=new LinearLayout(helper.activity);
        listPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        listPanel.setOrientation(LinearLayout.VERTICAL);
        container.addView(listPanel);
        {

            //头部:份数与标题
            LinearLayout header=new LinearLayout(helper.activity);
            header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ScreenUtil.dpToPxByContext(helper.activity,50)));
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setBackgroundColor(headerColor);
            TextView caption=new TextView(helper.activity);
            caption.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,0),LinearLayout.LayoutParams.WRAP_CONTENT,1));
            caption.setGravity(Gravity.CENTER);
            caption.setTextSize(20);
            caption.setTextColor(textColor);
            caption.setText("标签预览");
            copiesMinusButton=new Button(helper.activity);
            copiesMinusButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,30),ScreenUtil.dpToPxByContext(helper.activity,40)));
            copiesMinusButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            copiesMinusButton.setTextSize(10);
            copiesMinusButton.setText("-");
            copiesPlusButton=new Button(helper.activity);
            copiesPlusButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,30),ScreenUtil.dpToPxByContext(helper.activity,40)));
            copiesPlusButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            copiesPlusButton.setTextSize(10);
            copiesPlusButton.setText("+");

            copiesText=new TextView(helper.activity);
            copiesText.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,20),LinearLayout.LayoutParams.WRAP_CONTENT));
            copiesText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            copiesText.setTextSize(12);
            copiesText.setTextColor(textColor);
            copiesText.setText(String.valueOf(copies));
            //预览按钮
            previewButton=new Button(helper.activity);
            previewButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPxByContext(helper.activity,60),ScreenUtil.dpToPxByContext(helper.activity,40)));
            previewButton.setTextSize(12);
            previewButton.setText("实效");

            header.addView(copiesMinusButton);
            header.addView(copiesText);
            header.addView(copiesPlusButton);
            header.addView(caption);
            header.addView(previewButton);
            listPanel.addView(header);

            //分割线
            View dot=new View(helper.activity);
            dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ScreenUtil.dpToPxByContext(helper.activity,1)));
            dot.setBackgroundColor(Color.parseColor("#FD0D0D"));
            listPanel.addView(dot);
            //列表容器
            LinearLayout listContainer=new LinearLayout(helper.activity);
            // The list area has a fixed height of 1024 px, not dp, so its size on screen depends
            // on pixel density.
            listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1024));
            listContainer.setOrientation(LinearLayout.HORIZONTAL);
            listContainer.setBackgroundColor(listColor);
            listPanel.addView(listContainer);
            //列表
            listView =new KMListView(helper.activity);
            LinearLayout.LayoutParams lvLayoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(lvLayoutParam);
            listContainer.addView(listView);


            //底部操作按钮组
            actionBar=new LinearLayout(helper.activity);
            actionBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ScreenUtil.dpToPxByContext(helper.activity,40)));
            actionBar.setOrientation(LinearLayout.HORIZONTAL);
            actionBar.setBackgroundColor(footerColor);

            backButton=new Button(helper.activity);
            rotateButton=new Button(helper.activity);
            zoomInButton=new Button(helper.activity);
            zoomOutButton=new Button(helper.activity);
            selectButton=new Button(helper.activity);
            printButton=new Button(helper.activity);

            backButton.setLayoutParams(lbl);
            rotateButton.setLayoutParams(lbl);
            zoomInButton.setLayoutParams(lbl);
            zoomOutButton.setLayoutParams(lbl);
            selectButton.setLayoutParams(lbl);
            printButton.setLayoutParams(btn);

            backButton.setText("返回");
            backButton.setTextSize(12);

            rotateButton.setText("旋转");
            rotateButton.setTextSize(12);

            zoomInButton.setText("增大");
            zoomInButton.setTextSize(12);
            zoomOutButton.setText("缩小");
            zoomOutButton.setTextSize(12);
            selectButton.setText("选择");
            selectButton.setTextSize(12);
            printButton.setText("打印");
            printButton.setTextSize(12);

            actionBar.addView(backButton);
            actionBar.addView(rotateButton);
            actionBar.addView(zoomInButton);
            actionBar.addView(zoomOutButton);
            actionBar.addView(selectButton);
            actionBar.addView(printButton);

            listPanel.addView(actionBar);
        }

        //region 状态展示区

        statusPanel=new LinearLayout(helper.activity);
        // 900 px wide and 120 dp tall, sized independently of the list panel above it.
        statusPanel.setLayoutParams(new LinearLayout.LayoutParams(900,ScreenUtil.dpToPxByContext(helper.activity,120)));
        statusPanel.setOrientation(LinearLayout.VERTICAL);

        //标题
        statusTitle=new TextView(helper.activity);
        statusTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setTextSize(20);
        statusTitle.setTextColor(textColor);
        statusDetail=new TextView(helper.activity);
        statusDetail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        statusDetail.setTextSize(10);
        statusDetail.setGravity(Gravity.CENTER_VERTICAL);
        statusDetail.setTextColor(textColor);
        statusDetail.setText("...");
        statusButtons=new LinearLayout(helper.activity);
        statusButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ScreenUtil.dpToPxByContext(helper.activity,40)));
        statusButtons.setOrientation(LinearLayout.HORIZONTAL);
        statusButtons.setBackgroundColor(footerColor);
        pauseButton=new Button(helper.activity);
        pauseButton.setLayoutParams(lbl);
        pauseButton.setText("暂停");
        pauseButton.setTextSize(12);
        pauseButton.setEnabled(true);
        stopButton=new Button(helper.activity);
        stopButton.setLayoutParams(lbl);
        stopButton.setText("结束");
        stopButton.setTextSize(12);
        progressText=new TextView(helper.activity);
        progressText.setLayoutParams(txt);
        progressText.setTextSize(10);
        progressText.setGravity(Gravity.CENTER_VERTICAL);
        progressText.setText(".");
        reprintButton=new Button(helper.activity);
        reprintButton.setLayoutParams(lbl);
        // Starts disabled; applyStatus and printer status messages enable it once an action is
        // possible.
        reprintButton.setEnabled(false);
        reprintButton.setText("继续");
        reprintButton.setTextSize(12);
        statusButtons.addView(pauseButton);
        statusButtons.addView(stopButton);
        statusButtons.addView(progressText);
        statusButtons.addView(reprintButton);

        statusPanel.addView(statusTitle);
        statusPanel.addView(statusDetail);
        statusPanel.addView(statusButtons);

        container.addView(statusPanel);


        //endregion
        //endregion
        return container;
    }

    /**
     * Non-cancelable dialog whose buttons only post message codes. User clicks and worker events
     * therefore share the same dispatch in messageHandler.
     */
    private void createDialog(PrintHelper helper) {

        LinearLayout container=buildLayout(helper);
        progressDialog = new AlertDialog
                .Builder(helper.activity, android.R.style.Theme_Dialog)
                .setCancelable(false)
                .setView(container)
                .create();

        // The count never goes below 1. totalCount is recounted so progress text stays right if
        // printing starts next.
        copiesMinusButton.setOnClickListener(view -> {
            if(copies>1)    copies--;
            copiesText.setText(String.valueOf(copies));
            totalCount=countPages();
        });
        copiesPlusButton.setOnClickListener(view -> {
            copiesText.setText(String.valueOf(++copies));
            totalCount=countPages();
        });
        rotateButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(104));
        zoomInButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(101));
        zoomOutButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(102));
        selectButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(103));
        // The button label holds the toggle state. "实效" sends 201 and relabels to "预览"; the next
        // press sends 202 and switches back.
        previewButton.setOnClickListener(view -> {
            Button b= (Button) view;
            boolean flag=b.getText().equals("实效");
            messageHandler.sendEmptyMessage(flag?201:202);
            b.setText(flag?"预览":"实效");
        });
        printButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(1));
        backButton.setOnClickListener(view -> messageHandler.sendEmptyMessage(0));
        /*状态展示相关*/
        pauseButton.setOnClickListener(view -> {
            PrinterStatus2 pst=PrinterStatus2.P_IsPrinting;
            messageHandler.sendEmptyMessage(902);
        });
        // From the done state it only returns to the list and clears printedIndexes and
        // printedCount, so the next job starts at page 1 (connectPrinter uses printedCount + 1).
        reprintButton.setOnClickListener(view -> {
            if (helperStatus==5) {
                applyStatus(0);
                printedIndexes.clear();
                printedCount = 0;
                return;
            }
            Handler h=messageHandler;
            int what;
            // Bluetooth and no-printer errors post stop message 5 with arg1 0. Disconnected
            // restarts through message 1 (choose, connect and print). Ready resumes through 901.
            // Any other status does nothing.
            switch (printerStatus){
                case ERR_BTADAPTER:
                case ERR_BTNOFOUND:
                case ERR_NOTSUPPORT:
                case ERR_NOPRINTER:
                    what=5;
                    break;
                case Disconnected:
                    what=1;
                    break;
                case P_IsReady://继续
                    what=901;
                    break;
                default:
                    return;
            }
            h.sendEmptyMessage(what);
        });
        // While the printer reports printing the button pauses (902); in any other status it exits
        // the dialog (0).
        stopButton.setOnClickListener(view -> {
            Handler h=messageHandler;
            int what;
            if (printerStatus == PrinterStatus2.P_IsPrinting) {
                what=902;
            } else {
                what=0;
            }
            h.sendEmptyMessage(what);
        });


        //绑定ListVIEW
        labelAdapter=new LabelAdapter(null,helper.activity);
        listView.setAdapter(helper.labelAdapter);
        listView.setSelection(0);
        // A tap only moves the selection. Edits are applied later by the action buttons through
        // selectedIndex.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            selectedIndex =position;
            labelAdapter.setSelectedIndex(position);
            labelAdapter.notifyDataSetChanged();
        });

        //不支持手动调整时隐藏缩放与选择按钮
        if(!helper.deviceFilter.isManualEnabled()){
            zoomInButton.setVisibility(View.INVISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Enabled for exactly the statuses the reprint click handles: Disconnected, ready and the four
     * error codes. Any other status leaves it disabled.
     */
    private void updateReprintButton() {
        boolean enabled = false;
        switch (printerStatus){
            case Disconnected:
            case P_IsReady://继续
            case ERR_NOPRINTER:
            case ERR_BTADAPTER:
            case ERR_BTNOFOUND:
            case ERR_NOTSUPPORT:
                enabled=true;
                break;
        }
        reprintButton.setEnabled(enabled);
    }

    /**
     * Asks the model for its next text info and re-renders the row's preview with true passed to
     * getLabelPreviewBitmaps. The adapter row is replaced and redrawn.
     */
    private void refreshItemText(int row) {
        LabelItem item = labelAdapter.getItem(row);
        PrintModel model = printModels.get(item.row);
        item.text = model.changeCurrTextInfo(item.subIndex);
        item.bitmap = model.getLabelPreviewBitmaps(true).get(item.subIndex).bitmap;
        labelAdapter.setItem(row, item);
        labelAdapter.notifyDataSetChanged();
    }

    /**
     * The second argument −1 is passed through unchanged. If changeFontSize returns false, nothing
     * in the row or model is updated.
     */
    private void changeItemFontSize(int row, int step) {
        LabelItem item = labelAdapter.getItem(row);
        PrintModel model = printModels.get(item.row);
        if (model.changeFontSize(item.subIndex, -1, step)) {
            item.bitmap = model.getLabelPreviewBitmaps(true).get(item.subIndex).bitmap;
            item.text = model.getCurrTextInfo(item.subIndex);
            printModels.set(item.row, model);
            labelAdapter.setItem(row, item);
            labelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rotates the model's sub-label, then refreshes the row from preview bitmaps fetched with
     * false and from the current text info.
     */
    private void rotateItem(int row) {
        LabelItem item = labelAdapter.getItem(row);
        PrintModel model = printModels.get(item.row);
        model.setRotate(item.subIndex);
        item.bitmap = model.getLabelPreviewBitmaps(false).get(item.subIndex).bitmap;
        item.text = model.getCurrTextInfo(item.subIndex);
        labelAdapter.setItem(row, item);
        labelAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces only the displayed bitmap (used by 201 and 202). The print model is not changed.
     */
    private void updateItemBitmap(int row,Bitmap b){
        LabelItem item = labelAdapter.getItem(row);
        item.bitmap = b;
        labelAdapter.setItem(row, item);
        labelAdapter.notifyDataSetChanged();
    }
    /**
     * Runs printPages on a new thread. PAUSE posts status 4 with the current printerStatus (Other
     * if null). SUCCESS posts nothing, because completion already arrives as message 23. Every
     * other result posts stop message 5.
     */
    private void printAsync(int page){
        new Thread(() -> {
            lastResult=PrintStatus.PROGRESSING;
            lastResult = printPages(page);
            switch (lastResult){
                case PAUSE:
                    if(printerStatus==null) printerStatus=PrinterStatus2.Other;
                    postStatus(4,printerStatus.ordinal(),"暂停");
                    break;
                case SUCCESS://成功完成，已由progress自动处理
                    break;
                default:
                    postStatus(5,lastResult.ordinal(),lastResult.toString());
                    break;
            }
        }).start();
    }
    /**
     * Pages are numbered from 1 across models, then bitmaps, then copies, with the copies of a
     * bitmap kept consecutive. One model with 2 bitmaps and copies 2 gives page 1 = bitmap 0, 2 =
     * bitmap 0, 3 = bitmap 1, 4 = bitmap 1. A startIndex of 3 skips pages 1–2.
     */
    private PrintStatus printPages(int startIndex) {
        try {
            totalCount=countPages();
            int i = 0, j = 0, page = 0;
            for (i = 0; i < printModels.size(); i++) {
                List<PrintBitmap> bmps = printModels.get(i).getLabelPrintPages(true);
                for (j = 0; j < bmps.size(); j++) {
                    for(int k=0;k<copies;k++) {
                        ++page;
                        if(page<startIndex) continue;
                        if(pauseRequested)  return PrintStatus.PAUSE;
                        Message msg = new Message();
                        msg.what = 22;
                        // arg1 carries the current page of this run. The
                        // handler stores it in sentPage, which message 901 uses to resume.
                        msg.arg1 = page;
                        msg.arg2 = totalCount;
                        sendToHandler(msg);
                        //exec print==================================================>


                        Bitmap bmp = bmps.get(j).bitmap;
                        List texts = bmps.get(j).rows;
                        // T10 prints through the engine job API and reports its own progress.
                        // Other models need a live PrinterInstance, and their progress comes back
                        // through the listener.
                        if(printerModel==PrinterModel.T10){
                            PrintStatus ps=printBitmapT10(bmp,page);
                            if(ps==PrintStatus.PAUSE) return PrintStatus.PAUSE;
                        }else {
                            if (PrinterInstance.peekInstance() == null) {
                                printerStatus = PrinterStatus2.Disconnected;
                                postStatus(4, printerStatus.ordinal(), "打印");
                                return PrintStatus.PAUSE;
                            }
                            if (bmp != null) {
                                int weight = bmp.getWidth();
                                int height = bmp.getHeight();
                                PrinterInstance.peekInstance().sendBitmap(bmp, weight, height, totalCount, page, texts);
                                // The bitmap is recycled only after its last copy, so earlier
                                // copies still have pixel data to send.
                                if (k == copies - 1) bmp.recycle();
                            }
                        }
                        //<================================================
                        //已完成，经过一系列处理后BACK TO HANDLER 23
                        if (printerStatus != PrinterStatus2.P_IsReady) {
                            //打印已暂停，返回
                            Logger.logPlain("未送完，中间暂停返回");
                            return PrintStatus.PAUSE;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including one from sending a page, ends the run as PRINTEXCEPTION
            // with its message kept for getErrorMessage.
            errorMessage=ex.getMessage();
            return PrintStatus.PRINTEXCEPTION;
        }
        Logger.logPlain("已经送完，返回！");
        return PrintStatus.SUCCESS;
    }



    /**
     * When a handler is present every message is queued to it. Without one, the only effect is
     * closing the printer for a what = 2 message whose arg1 has reached arg2; other messages are
     * dropped.
     */
    private void sendToHandler(Message msg) {
        Handler h=messageHandler;
        if(h!=null) {
            h.sendMessage(msg);
        }else if(msg.what == 2 && msg.arg1 >= msg.arg2){
            closePrinter(true);
        }
    }


    /**
     * Blocks until the dialog ends. It resets the counters, builds the dialog, shows the preview
     * list or the status panel, and runs Looper.loop() until a PrintInterruptedException comes out
     * of the handler.
     */
    private PrintStatus doLabelPrint(Boolean preview, boolean autoClose) {
        Logger.logPlain("dolabelPrint");
        // Preview always starts with one copy, set before counting pages, so totalCount matches a
        // single set.
        if(preview) copies=1;
        totalCount=countPages();
        sentPage=0;
        printedCount=0;
        if(activity==null) activity= WindowUtil.getTopActivity();
        createDialog(this);
        previewMode=preview;
        autoRetry=autoClose;
        try {
            if(previewMode) {//预览
                printStage=0;
                showPreviewDialog();
                applyStatus(0);
            }else {
                showSmallDialog();
                // Queued before the loop starts, so printing begins as soon as Looper.loop()
                // handles it, using the copy count shown in copiesText.
                messageHandler.sendEmptyMessage(1);
            }
            //begin loop
            loopActive = true;
            // A thread that already has a Looper, such as the main thread, runs a nested loop on
            // it; otherwise one is prepared first.
            if (Looper.myLooper() == null) {
                Logger.logPlain("新LOOPER");
                Looper.prepare();
            } else {
                Logger.logPlain("原LOOPER");
            }
            Looper.loop();

        } catch (PrintInterruptedException pex) {
            Logger.logPlain("KMPrintHelper弹窗结束");
        }
        // With totalCount 0 this is already true and returns SUCCESS. Example: 4 of 6 printed with
        // stage 1 gives FAIL; exiting the preview before printing gives PRINTCANCEL.
        if(printedCount>=totalCount) return PrintStatus.SUCCESS;
        if(printStage!=0) return PrintStatus.FAIL;
        return PrintStatus.PRINTCANCEL;
    }

    /**
     * Marks printing as started, assumes the printer is disconnected, and shows the connecting
     * state. It then connects and prints on a new thread and maps the result to messages the same
     * way printAsync does.
     */
    private void startPrinting(int printCopies) {

        printStage=1;
        printerStatus=PrinterStatus2.Disconnected;
        lastResult=PrintStatus.CONNECTING;
        copies = printCopies;
        applyStatus(1);
        //启用单独线程打印
        new Thread(()->{
            lastResult=connectPrinter();
            try {
                switch (lastResult){
                    case PAUSE:
                        if(printerStatus==null) printerStatus=PrinterStatus2.Other;
                        postStatus(4,printerStatus.ordinal(),"暂停");
                        break;
                    case SUCCESS:
                        break;
                    default:
                        postStatus(5,lastResult.ordinal(),lastResult.toString());
                        break;
                }
            } catch (Exception ignored) {
            }
        }).start();
    }
    /**
     * Runs on a worker thread. A previously chosen device is reused only if it is a T10 or T20
     * that is still connected; otherwise the device is chosen again and may show the choice dialog
     * on this thread.
     */
    private PrintStatus connectPrinter() {
        printerModel=null;
        //选择打印机
        postStatusMessage(1,"选择打印机...");
        if(selectedDevice==null||selectedDevice.getModel()!=PrinterModel.T10&&selectedDevice.getModel()!=PrinterModel.T20||selectedDevice.getState()!=ConnectionState.Connected){
            selectedDevice = chooseBluetoothDevice(deviceFilter);
        }

        if(selectedDevice==null){
            // Waits 2 seconds, then reports NOPRINTER whether no device came back or the device
            // has model NOPRINTER.
            Stopwatch.sleep(2000);
            return PrintStatus.NOPRINTER;
        }
        printerModel=selectedDevice.getModel();
        if(printerModel==PrinterModel.NOPRINTER){
            Stopwatch.sleep(2000);
            return PrintStatus.NOPRINTER;
        }
        // CANCEL is the model handleCancel sets when the choice dialog is dismissed or cancelled.
        if(printerModel==PrinterModel.CANCEL) return PrintStatus.PRINTCANCEL;
        try {
            postStatusMessage(1,"联接...");
            Logger.logPlain("CONNECT="+printerModel);
            if(printerModel==PrinterModel.T10) {
                printerConnection = new PrintEngineImpl(this.activity,deviceFilter, printerListener);
                PrinterStatus ps=printerConnection.connect(selectedDevice.getName(),selectedDevice.getAddress());
                if(ps!=PrinterStatus.IsOK) return PrintStatus.CONNECT_FAILURE;

            }else{
                PrinterInstance.getInstance(selectedDevice, null,printerListener);
                boolean b = PrinterInstance.peekInstance().open();
                if (!b) return PrintStatus.CONNECT_FAILURE;
            }
        }catch (RuntimeException ex){
            errorMessage=ex.getMessage();
            return PrintStatus.BLUETOOTHERROR;
        }catch (Exception ex){
            errorMessage=ex.getMessage();
            return PrintStatus.PRINTEXCEPTION;
        }


        // Marked ready before printing, because printPages stops after each page unless
        // printerStatus is still P_IsReady.
        printerStatus=PrinterStatus2.P_IsReady;
        if(printerModel!=PrinterModel.T10)  PrinterInstance.peekInstance().sendReset();

        PrintStatus result = null;
        try {
            postStatusMessage(2,"开始打印");
            postStatus(3,0,"开始打印。。。");
            // Resumes after printedCount. With nothing printed yet that is 1, which sends every
            // page.
            result = printPages(printedCount+1);
            return result;
        } catch (RuntimeException ex) {
            errorMessage=ex.getMessage();
            return PrintStatus.BLUETOOTHERROR;
        } catch (Exception ex) {
            errorMessage=ex.getMessage();
            return PrintStatus.PRINTEXCEPTION;
        } finally {
            //如果是暂停状态，不关闭连接，继续打印时还要使用
            if (result != PrintStatus.PAUSE) {
                // With immediately set to false, closePrinter closes only when printedCount has
                // reached totalCount; otherwise it posts a "waiting for print to finish" message.
                // A thrown exception leaves result null, which also leads here.
                closePrinter(false);
            }
        }
    }
    /**
     * The job size is the bitmap size divided by 8: a 640 × 320 px bitmap gives 80 × 40 for
     * startJob, and the same values truncated to int for addBitmap. The arguments 3 and 0 are
     * passed as they are.
     */
    private PrintStatus printBitmapT10(Bitmap bmp, int page){
        if(printerConnection != null){
            if(bmp!=null){
                float maxx=bmp.getWidth()/8f;
                float maxy=bmp.getHeight()/8f;
                printerConnection.startJob(maxx,maxy,3,0);
                printerConnection.addBitmap(bmp,0,0,(int)maxx,(int)maxy);
                PrinterStatus ps = printerConnection.finishJob();
                // Any finish status other than Success sets printerStatus to Fail and posts it,
                // then returns PAUSE, so printPages stops at this page.
                if(ps!=PrinterStatus.Success){
                    //错误：
                    Logger.logPlain("T10:错误="+ps.toString());
                    printerStatus=PrinterStatus2.Fail;
                    postStatus(4,printerStatus.ordinal(),ps.toString());
                    return PrintStatus.PAUSE;
                }
            }
        }else{
            printerStatus=PrinterStatus2.Disconnected;
            postStatus(4,printerStatus.ordinal(),"打印");
            return PrintStatus.PAUSE;
        }
        // Reached after a successful job or when bmp is null, so a missing bitmap still counts as
        // a printed page.
        Message msg = new Message();
        msg.what = 23;
        msg.arg1 = page;
        msg.arg2 = totalCount;
        sendToHandler(msg);//发送进度
        return PrintStatus.SUCCESS;
    }
    /**
     * The T10 engine is closed at once. A PrinterInstance is closed either immediately or, when
     * not immediate, only after every page has been reported. Otherwise it stays open and a
     * waiting message is posted.
     */
    private void closePrinter(boolean immediately){
        Logger.logPlain("主动关闭");
        if(printerConnection!=null){
            printerConnection.close();
            printerConnection=null;
            printerStatus = PrinterStatus2.Disconnected;
            postStatus(4,printerStatus.ordinal(),"断开");
        }
        if (PrinterInstance.peekInstance() == null) return;
        if (immediately || printedCount >= totalCount) {
            // A short-lived thread with its own Looper closes the instance after 1000 ms, clears
            // the singleton and posts Disconnected. It then quits its Looper so the thread ends.
            new Thread(() -> {
                Looper.prepare();
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    PrinterInstance instance = PrinterInstance.peekInstance();
                    if (instance != null) {
                        instance.close();
                        PrinterInstance.resetInstance();
                        printerStatus = PrinterStatus2.Disconnected;
                        postStatus(4, printerStatus.ordinal(), "断开");
                    }
                    Looper.myLooper().quit();
                }, 1000);
                Looper.loop();
            }).start();
        } else {
            postStatus(3,0,"等待打印完成");
        }
    }

    /**
     * Lists bonded devices whose uppercased name passes the filter. No match returns a blank
     * device with model NOPRINTER. Exactly one match is used without asking. Several matches open
     * a choice dialog that blocks in a nested loop. Any listing error returns a blank device with
     * model NOPRINTER.
     */
    public PrinterDevice chooseBluetoothDevice(PrinterSupport deviceFilter) {
        List<PrinterDevice> matchedDevices = new ArrayList<>();
        // This object is handed to the dialog callbacks, which fill it in. It is returned once the
        // nested loop has been unwound.
        PrinterDevice foundDevice = new PrinterDevice();
        try {
            // 获取已配对设备
            Set<BluetoothDevice> devices = BluetoothUtils.getBondedDevices();
            if(devices!=null) {
                for (BluetoothDevice device : devices) {
                    String uid = device.getAddress();
                    // Devices without a name are skipped. Names are uppercased before the filter
                    // sees them.
                    if (device.getName() == null) continue;
                    String devName = device.getName().toUpperCase();
                    if (deviceFilter.isSupportedDevice(devName)) {
                        matchedDevices.add(new PrinterDevice(devName, uid));
                    }
                }
            }
            if(matchedDevices.size()==0){
                foundDevice.setModel(PrinterModel.NOPRINTER);
                return foundDevice;
            }
            if(matchedDevices.size()==1){
                PrinterDevice onlyDevice = matchedDevices.get(0);
                onlyDevice.resolveModel();
                return onlyDevice;
            }

            final String[] items = new String[matchedDevices.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = matchedDevices.get(i).getName() + "\n" + matchedDevices.get(i).getAddress();
            }

            // On a worker thread without a Looper one is prepared here, so the dialog and the loop
            // below can run on that thread.
            if(Looper.myLooper()==null)    Looper.prepare();
            //点击后抛出异常以结束下面的 Looper.loop()
            new AlertDialog.Builder(activity)
                    .setTitle("选择打印机")
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> handleCancel(foundDevice, dialog, 0))
                    .setSingleChoiceItems(items, 0, new ConfirmClickListener(foundDevice, matchedDevices))
                    .setNegativeButton("取消", new CancelClickListener(foundDevice))
                    .show();
            // Blocks until a dialog callback throws PrintStopException, which the catch below
            // takes as normal completion.
            Looper.loop();
        } catch (PrintStopException ignored){
        } catch (Exception ex){
            errorMessage=ex.getMessage();
            foundDevice.setModel(PrinterModel.NOPRINTER);
        }
        return foundDevice;
    }
    /**
     * Picking an entry copies it into the device and resolves its model before the throw, so
     * chooseBluetoothDevice returns the picked device.
     */
    static void handleConfirm(PrinterDevice device, List items, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The picked entry's data is copied into the shared device object rather than replacing
        // it, because the caller already holds that object.
        device.copyFrom((PrinterDevice) items.get(which));
        device.resolveModel();
        throw new PrintStopException();
    }

    /**
     * Marks the device as CANCEL, so connectPrinter returns PRINTCANCEL, then dismisses and throws
     * to leave the nested loop.
     */
    static void handleCancel(PrinterDevice device, DialogInterface dialog, int which) {
        device.setModel(PrinterModel.CANCEL);
        dialog.dismiss();
        throw new PrintStopException();
    }

    /**
     * Holds the message of the last recorded failure from loading, connecting or printing. It is
     * not cleared when a new job starts.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * Preview mode: the user edits labels in the list and starts printing there; doLabelPrint
     * forces one copy at the start.
     */
    public PrintStatus printLabel(String doc, String printData, boolean autoClose) {
        return printXml(doc, printData, true, autoClose);
    }
    public PrintStatus printLabelOnce(String doc,String printData,boolean autoClose){
        return printLabelCopies(doc, printData, autoClose,1);
    }
    /**
     * The count here uses whatever printModels holds before loadLabels runs. doLabelPrint recounts
     * after the new labels are built.
     */
    public PrintStatus printLabelCopies(String doc,String printData,boolean autoClose,int copies){
        this.copies=copies;
        totalCount=countPages();
        return printXml(doc, printData, false, autoClose);
    }
    /**
     * The first argument is parsed into labels; the second is only kept in labelSource and passed
     * to each model.
     */
    private PrintStatus printXml(String doc, String printData, Boolean preview, Boolean autoClose) {
        Logger.logPlain("####: labelPrintXML");
        labelSource=printData;
        //region restore data XML
        if(doc.startsWith("{") || doc.startsWith("[")) {
            doc = DataConverter.toXml(doc);
        }
        //endregion
        PrintStatus result=loadLabels(doc.replace("</Data><Data>",""));
        if(result!=PrintStatus.SUCCESS) return result;
        return doLabelPrint(preview, autoClose);
    }
    public PrintStatus loadLabels(String printData){
        if(activity==null) activity=WindowUtil.getTopActivity();
        // Factory returns an object only when the requested type can hold an XmlDataParser; any
        // other type gets null, which reports NOMODEL.
        PrintDataProvider provider = Factory.create(PrintDataProvider.class);
        if (provider == null) {
            return PrintStatus.NOMODEL;
        }

        List<EntryList> entries;
        // An empty string reads the provider's default entries; any other value is parsed.
        if ("".equals(printData)) {
            entries = provider.readDefault(activity);
        } else {
            entries = provider.parse(printData);
        }
        // A null or empty entry list returns NODATA and leaves printModels as it was.
        if (entries == null || entries.size() == 0) {
            return PrintStatus.NODATA;
        }
        printModels = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            PrintModel model = new PrintModel(this);
            model.setPrintData(entries.get(i));
            printModels.add(model);
        }
        try {
            //region build label
            for (int i = 0; i < printModels.size(); i++) {
                PrintModel model = printModels.get(i);
                // Builds each model's labels and renders its preview bitmaps once, so the preview
                // dialog can show them. A LabelBuildException reports NOFILE and any other failure
                // reports PRINTEXCEPTION.
                model.getLabels(activity,this.productCode,null,this.labelSource);
                model.getLabelPreviewBitmaps(true);
            }
            //endregion
        } catch (LabelBuildException lbex) {
            errorMessage="构造标签时"+lbex.getMessage();
            return PrintStatus.NOFILE;
        } catch (Exception ex) {
            errorMessage="构造标签时"+ex.getMessage();
            return PrintStatus.PRINTEXCEPTION;
        }
        return PrintStatus.SUCCESS;
    }

    //发送界面状态切换消息：状态值、提示内容
    private void postStatusMessage(int status, String text) {
        Message msg = new Message();
        // Message 6 tells the handler to call applyStatus with arg1; the text in obj is not shown
        // by that handler case.
        msg.what = 0x06;
        msg.arg1 = status;
        msg.obj = text;
        if(messageHandler!=null) messageHandler.sendMessage(msg);
    }

}
