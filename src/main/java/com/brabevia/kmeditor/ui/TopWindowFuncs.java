/*
 * Shows a draggable floating printer panel above other apps and keeps its text in step with
 * printer broadcasts. Show builds the overlay once, starts a one-second check loop on a shared
 * handler and registers a receiver on the given activity. Hide stops that loop, detaches the
 * overlay and unregisters the receiver. The receiver turns each broadcast's integer "value" extra
 * into an enum constant and sends it to a handler that writes the two text views or updates the
 * KMPrinter page and printing state. All state is static, so there is at most one panel and one
 * registered receiver at a time.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogPrinterSetting;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMContext;
import com.brabevia.kmlib.kmcommon.view.KMWindow;
import com.brabevia.kmlib.kmhelper.KMPrinter;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

import java.util.ArrayList;
import java.util.List;

public class TopWindowFuncs {

    /**
     * Root of the floating panel, inflated once by createFloatView and then attached to or
     * detached from wm as many times as needed.
     */
    private static View vmain = null;
    private static List<String> homeList = null;
    /**
     * True while vmain is attached to wm. Every addView and removeView is guarded by it, because
     * WindowManager throws when a view is added twice or removed when it is not attached.
     */
    private static boolean isAdded = false;
    private static WindowManager wm;
    private static WindowManager.LayoutParams params = null;
    /**
     * Both are null until the first Show builds the panel; the broadcast handlers write to them.
     */
    public static TextView tv_printer,tv_status;
    /**
     * Set by Show and cleared by Hide no matter whether the panel is actually attached at that
     * moment.
     */
    public static boolean bShown = false;
    /**
     * Only the printer icon reacts, by opening the printer settings dialog on the activity
     * currently in front.
     */
    private static View.OnClickListener OnClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_printer) {
                DialogPrinterSetting.show(KMWindow.getActiveActivity());
            }
        }
    };

    /**
     * Message codes for mHandler: one for the repeating attach check and one for a single detach.
     */
    private static final int HANDLE_CHECK_ACTIVITY = 200;
    private static final int HANDLE_REMOVE_ACTIVITY = 201;

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that first
     * initializes this class. All view changes therefore happen on that thread.
     */
    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // isHome always returns true, so each pass re-attaches the panel if it is detached
                // and then schedules the next pass.
                case HANDLE_CHECK_ACTIVITY:
                    if (isHome()) {
                        if (!isAdded) {
                            wm.addView(vmain, params);
                            isAdded = true;
                        }
                    } else {
                        if (isAdded) {
                            wm.removeView(vmain);
                            isAdded = false;
                        }
                    }
                    // Reposts itself every 1000 ms, so the loop runs until Show or Hide removes
                    // the pending check.
                    mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 1000);
                    break;
                // Runs once and does not reschedule. Because Hide clears pending checks first, the
                // loop ends here.
                case HANDLE_REMOVE_ACTIVITY:
                    if (isAdded)
                    {
                        wm.removeView(vmain);
                        isAdded = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The first call builds the panel, which also attaches it. Removing queued checks before
     * posting a new one keeps exactly one check loop alive when Show is called again.
     */
    public final static void Show(Activity a) {

        // homeList doubles as a run-once flag: it is null only before the first Show.
        if (homeList == null) {
            homeList = getHomes();
            createFloatView();
        }

        mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
        mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);
        bShown = true;
        registerBroadcastReceiver(a);
    }

    /**
     * The panel and its views are kept after detaching, so a later Show re-attaches the same
     * objects without inflating again.
     */
    public final static void Hide(Activity a) {

        mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
        mHandler.sendEmptyMessage(HANDLE_REMOVE_ACTIVITY);
        bShown = false;
        unregisterBroadcastReceiver(a);

    }

    /**
     * Inflates with the application context so the panel does not depend on any one activity. It
     * sets up the overlay window parameters and drag handling, then attaches the panel straight
     * away.
     */
    private static void createFloatView() {

        vmain = View.inflate(KMContext.getApplicationContext(), R.layout.layout_floating_printer_main, null);
        tv_printer = vmain.findViewById(R.id.tv_printer);
        tv_status = vmain.findViewById(R.id.tv_status);
        vmain.findViewById(R.id.iv_printer).setOnClickListener(OnClicker);

        wm = (WindowManager) KMContext.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);

        params = new WindowManager.LayoutParams();

        // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }else{
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.format = PixelFormat.RGBA_8888;

        // The panel never takes key focus, and touches outside its bounds go on to the windows
        // below it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // A square of 200 dp, converted to pixels so its size on screen stays the same across
        // screen densities.
        params.width = UnitConvert.dip2px(200);
        params.height = UnitConvert.dip2px(200);

        // Dragging moves the window by the finger's offset from where the touch began. For
        // example, a press at raw (100,300) with the window at (0,0), followed by a move to
        // (130,280), gives params (30,-20).
        vmain.setOnTouchListener(new View.OnTouchListener() {
            int lastX, lastY;
            int paramX, paramY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        params.x = paramX + dx;
                        params.y = paramY + dy;
                        wm.updateViewLayout(vmain, params);
                        break;
                }
                // Consuming every event keeps the MOVE events coming after DOWN.
                return true;
            }
        });

        // Attaching here sets isAdded before the first check message runs, so that check finds the
        // panel already in place.
        wm.addView(vmain, params);
        isAdded = true;
    }

    /**
     * Collects the package names of all activities that answer the HOME intent. The result is kept
     * in homeList, which Show only tests for null.
     */
    private static List<String> getHomes() {

        Context ctx = KMApplication.getApplication().getApplicationContext();

        List<String> names = new ArrayList<>();
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

    public final static boolean isHome() {
        // The floating window is always treated as visible
        return true;
    }

    /**
     * With no device, a fixed message is shown. Otherwise the text is the device description
     * followed by the connection status, or the description alone when the status is null.
     */
    private static void onSetConnStatus(final PrinterDevice device, final PrinterConnStatus conn) {

        if (device == null)
        {
            String result = "";
            result += "未联接打印机";
            tv_printer.setText(result);
            return;
        }

        String result = "";
        result += device.getDesp();
        if (conn != null)
            result += conn.toString();
        tv_printer.setText(result);
    }

    /**
     * Shows every non-null status. When a print job is running and the status is not IsOK, three
     * known statuses map to their own fail reason and any other status falls back to Other.
     */
    private static void onSetStatus(final PrinterStatus status, final Object obj) {
        if (status == null)
            return;
        tv_status.setText(status.toString());
        Clog.v("SSS=" + status.toString()+"->"+KMPrinter.isPrinting);
        if ((status != PrinterStatus.IsOK) && (KMPrinter.isPrinting)) {
            IKMPrinterAsync.PrintFailReason reason = IKMPrinterAsync.PrintFailReason.Other;
            switch (status) {
                case KMIP_COVEROPENED:
                    reason = IKMPrinterAsync.PrintFailReason.CoverOpened;
                    break;
                case KMIP_TPHOPENED:
                    reason = IKMPrinterAsync.PrintFailReason.TphOpened;
                    break;
                case KMIP_NOPAPER:
                    reason = IKMPrinterAsync.PrintFailReason.NoPaper;
                    break;
            }
        }
    }

    /**
     * VERSION replies are ignored; every other reply replaces the status text.
     */
    public static void onSetRespond(final PrinterRespond respond, final Object obj) {
        if (respond == null)
            return;
        if (respond != PrinterRespond.VERSION)
            tv_status.setText(respond.toString());
    }

    /**
     * Prepare and StartCopy only log, adding the page count or page number when one is present.
     * Success treats obj as the page just finished; a non-numeric obj, including null, which
     * becomes the string "null", leaves all state unchanged.
     */
    private static void onSetProgress(final PrintProgress progress, final Object obj) {
        if (progress == null)
            return;
        switch (progress) {
            case Prepare:
                String result = "";
                result += "准备打印";
                if (obj != null)
                    result += "：共" + obj + "页";
                Clog.v(result);
                break;
            case StartCopy:
                result = "";
                result += "正在发送";
                if (obj != null)
                    result += "：第" + obj + "页";
                Clog.v(result);
                break;
            case Success:
                try {
                    KMPrinter.curPageNo=Integer.parseInt(String.valueOf(obj));
                } catch (NumberFormatException e) {
                    break;
                }
                // For a total of 3 pages, obj "3" makes curPageNo 3 and ends the job: the waiting
                // dialog closes, a toast reports the count and isPrinting is cleared.
                if(KMPrinter.curPageNo>=DialogPrintProgress.getInstance().getTotalPage())
                {
                    DialogWaiting.Hide();
                    KMToast.show("打印已经完成,共"+KMPrinter.curPageNo+"页");
                    KMPrinter.isPrinting=false;
                }
                break;
            case Failed:
                IKMPrinterAsync.PrintFailReason reason = obj instanceof IKMPrinterAsync.PrintFailReason
                        ? (IKMPrinterAsync.PrintFailReason) obj : null;
                break;
        }
    }

    /**
     * Turns a broadcast ordinal into an enum constant. An out-of-range index gives null instead of
     * throwing; with four constants, index 4 or -1 gives null.
     */
    private static <T> T valueAt(T[] values, int index) {
        if (index < 0 || index >= values.length)
            return null;
        return values[index];
    }

    /**
     * The single current receiver; each register call replaces it.
     */
    static BroadcastReceiver printerBroadcastReceiver;
    /**
     * The activity the receiver was registered with, kept so a later call can unregister it from
     * the same activity.
     */
    private static Activity receiverActivity;

    private static void registerBroadcastReceiver(Activity a) {
        // A receiver still registered by an earlier Show is released first.
        unregisterBroadcastReceiver(receiverActivity);
        // Each broadcast carries an enum ordinal in the int extra "value", read with a default of
        // 0, and an optional string extra "obj".
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.progresss");
        printerBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                // The device is read for every broadcast but only the connection branch uses it.
                final PrinterDevice device = kmhelperGlobal.getInstance().getDevice();
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    onSetConnStatus(device, valueAt(PrinterConnStatus.values(), intent.getIntExtra("value", 0)));
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    onSetStatus(valueAt(PrinterStatus.values(), intent.getIntExtra("value", 0)), intent.getStringExtra("obj"));
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    onSetRespond(valueAt(PrinterRespond.values(), intent.getIntExtra("value", 0)), intent.getStringExtra("obj"));
                } else if ("com.brabevia.kmlib.kmhelper.printer.progresss".equals(action)) {
                    onSetProgress(valueAt(PrintProgress.values(), intent.getIntExtra("value", 0)), intent.getStringExtra("obj"));
                }
            }
        };
        // With a null activity the receiver is created but not registered, and receiverActivity
        // stays null after the release above.
        if (a != null) {
            a.registerReceiver(printerBroadcastReceiver, filter);
            receiverActivity = a;
        }
    }

    /**
     * Exceptions from unregisterReceiver are ignored, for example when this receiver was never
     * registered on that activity, so calling Hide twice or before Show does not fail.
     * receiverActivity is cleared only when it is the same activity.
     */
    private static void unregisterBroadcastReceiver(Activity a) {
        if (a != null)
        {
            try {
                a.unregisterReceiver(printerBroadcastReceiver);
            }catch(Exception ex)
            {}
            if (a == receiverActivity)
                receiverActivity = null;
        }
    }

}
