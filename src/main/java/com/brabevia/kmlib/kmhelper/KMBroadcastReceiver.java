/*
 * Turns printer-library callbacks into shared state updates and outgoing broadcasts, and handles
 * incoming broadcasts that ask for a printer connection. A static callback object receives
 * connection, status, response, progress, discovery and adapter events. Its connection, status,
 * response and progress handlers post their work to a static Handler, update the device record
 * held by kmhelperGlobal, and send an Intent through the activity stored there. onReceive
 * dispatches on the action string, and only the connect action does work. It builds a
 * PrinterDevice from the extras, copies it into the global device, then chooses a probing thread,
 * a delayed async connect or a sync open according to the printer type.
 */
package com.brabevia.kmlib.kmhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.brabevia.kmlib.kmprinter.KMTestStatusCallback;

/**
 * Intents sent by this class carry an enum ordinal in the "value" extra, so receivers must decode
 * it with the same enum's values() order. Reordering PrinterConnStatus, PrinterStatus,
 * PrinterRespond or PrintProgress changes what existing receivers read.
 */
public class KMBroadcastReceiver extends BroadcastReceiver {

    /*本广播接收器接收的消息。静态字符串
    * */
    public final static String BROADCAST_BLUEPRINTER_CONNECT = "com.brabevia.kmeditor.BLUEPRINTER_CONNECT";
    public final static String BROADCAST_BLUEPRINTER_DISCONNECT = "com.brabevia.kmeditor.BLUEPRINTER_DISCONNECT";
    public final static String BROADCAST_GOTOACTIVITY = "com.brabevia.kmeditor.gotoactivity";
    public final static String BROADCAST_RECVNETWORKMSG = "com.brabevia.kmeditor.recvnetworkmsg";

    public static final String BORADCAST_ADAPTERSTATUS = "com.brabevia.kmeditor.adapterstatus";
    public static final String BORADCAST_REFRESH_PAGE = "com.brabevia.kmeditor.refreshpage";

    /*
    本类发送的消息。静态字符串。
    * */
    public final static String actionPrinterRespond = "com.brabevia.kmlib.kmhelper.printer.respond";
    public final static String actionPrinterProgress = "com.brabevia.kmlib.kmhelper.printer.progresss";
    public final static String actionPrinterConnection = "com.brabevia.kmlib.kmhelper.printer.connection";
    public final static String actionPrinterStatus = "com.brabevia.kmlib.kmhelper.printer.status";
    public final static String actionImportFile = "com.brabevia.kmeditor.importfile";
    public final static String actionImportStringValue = "com.brabevia.kmeditor.importstring";
    public final static String actionImportImageValue = "com.brabevia.kmeditor.importimage";
    public final static String actionAdapterStatus = "com.brabevia.kmeditor.adapter.status";



    private static final String Tag = "KMB";

    /**
     * Status seen by the previous onConnStateChange run. It is null until the first non-null
     * status arrives. It is static, so every receiver instance shares it. It lets a Connected
     * report that follows Printing be told apart from a fresh connection.
     */
    private static PrinterConnStatus lastConnStatus;
    /**
     * The no-argument constructor binds to the looper of the thread that first loads this class.
     * Runnables posted by the callbacks below run on that looper, whatever thread the printer
     * library calls from.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Single static callback shared by the printer layer and doT10Connect. Each posted handler
     * follows the same order: log, update kmhelperGlobal state, then broadcast.
     */
    public static final IKMPrinterCallback mKMPrinterCallback = new IKMPrinterCallback() {

        @Override
        public void onConnStateChange(final PrinterDevice pdev, final PrinterConnStatus connstatus, final Object obj) {
            Clog.V(Tag, "OnConnStateChange：" + connstatus.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The log text is built from whichever of device, status and extra object are
                    // non-null, so any of them may be absent.
                    String strConn = "";
                    if (pdev != null) strConn = strConn + pdev.getDesp();
                    if (connstatus != null) strConn = strConn + connstatus.toString();
                    if (obj != null) strConn = strConn + ":" + obj.toString();

                    Clog.V(Tag, "onConnStateChange：设备参数=" + strConn + ",原底层设备=" + kmhelperGlobal.getPrintSync().getPrinter().toString());
                    // A null status stops here, before any shared state is changed or a broadcast
                    // is sent.
                    if (connstatus == null) return;
                    switch (connstatus) {
                        case Connected:
                        case Connected2:
                            DialogWaiting.Hide();
                            // When the previous status was Printing, a Connected report is treated
                            // as the printer returning from a job. The toast, status query and
                            // device reassignment are skipped. After any other previous status,
                            // all three run.
                            if (lastConnStatus != PrinterConnStatus.Printing) {
                                KMToast.show(R.string.printerconnectsuccess);
                                if (kmhelperGlobal.getPrintSync().m_printer != null) {
                                    // Asks the newly connected printer for a status report, but
                                    // only if the sync helper already holds a printer object.
                                    kmhelperGlobal.getPrintSync().m_printer.QueryStatus();
                                }
                                if (pdev != null) kmhelperGlobal.getInstance().getDevice().assign(pdev);
                            }
                            break;
                        case Disconnected:
                            DialogWaiting.Hide();
                            break;


                    }
                    // Recorded for every non-null status, including ones the switch does not
                    // handle, so the Printing check above always compares against the latest
                    // report.
                    lastConnStatus = connstatus;
                    // The status goes into both the high-level device record and the sync helper's
                    // printer, so both agree before _showPrinterStatus reads them.
                    kmhelperGlobal.getInstance().getDevice().setConnStatus(connstatus);
                    kmhelperGlobal.getPrintSync().getPrinter().setConnStatus(connstatus);
                    kmhelperGlobal._showPrinterStatus();

                    // Connection broadcast: "value" holds the PrinterConnStatus ordinal, and
                    // "name" holds the extra object's text, only when one was given.
                    Intent intent = new Intent(actionPrinterConnection);
                    intent.putExtra("value", connstatus.ordinal());
                    if (obj != null) {
                        intent.putExtra("name", obj.toString());
                    }
                    kmhelperGlobal.getInstance().theActivity.sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onPrinterStateChange(final PrinterDevice pdev, final PrinterStatus status, final Object obj) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The status is stored into the global device even when pdev is null. The
                    // broadcast below still needs both pdev and status.
                    String strStatus = "";
                    if (pdev != null) strStatus = strStatus + pdev.toString();
                    if (status != null) {
                        strStatus = strStatus + "状态:" + status.toString();
                        kmhelperGlobal.getInstance().getDevice().setstatus(status);
                    }

                    Clog.V(Tag, "On PrinterStatusChange" + strStatus);
                    Clog.V(Tag, "底层设备=" + kmhelperGlobal.getPrintSync().getPrinter().toString());
                    Clog.V(Tag, "高层设备=" + kmhelperGlobal.getInstance().getDevice().toString());

                    if (pdev == null || status == null) return;

                    // Status broadcast: "value" holds the PrinterStatus ordinal, and "obj" holds
                    // the extra text, or an empty string when there is none.
                    Intent intent = new Intent(actionPrinterStatus);
                    intent.putExtra("value", status.ordinal());
                    intent.putExtra("obj", obj != null ? obj.toString() : "");
                    kmhelperGlobal.getInstance().theActivity.sendBroadcast(intent);
                }
            });
        }


        @Override
        public void onPrinterRespond(final PrinterDevice pdev, final PrinterRespond respond, final Object obj) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    String strRe = "";
                    // With no device in the callback, VERSION and BATTERY updates go to the global
                    // device record instead.
                    PrinterDevice device = null;
                    if (pdev != null) {
                        strRe = strRe + pdev.toString();
                        device = pdev;
                    }else {
                        device = kmhelperGlobal.getInstance().getDevice();
                    }
                    if (respond != null) {
                        switch (respond) {
                            case VERSION:
                                // Every listed response reads obj.toString(), so these cases
                                // expect a non-null obj. For BATTERY, Integer.parseInt throws
                                // NumberFormatException unless the text is a plain integer such as
                                // "85".
                                strRe = strRe + "版本:" + obj.toString();
                                device.setVersion(obj.toString());
                                break;
                            case BATTERY:
                                strRe = strRe + "电量：" + obj.toString();
                                device.setbattery(Integer.parseInt(obj.toString()));
                                break;
                            // Apart from VERSION and BATTERY, responses are only logged here.
                            // Receivers get their values through the broadcast below.
                            case DENSITY:
                                strRe = strRe + "浓度:" + obj.toString();
                                break;
                            case SPEED:
                                strRe = strRe + "速度:" + obj.toString();
                                break;
                            case GAPTYPE:
                                strRe = strRe + "纸张类型:" + obj.toString();
                                break;
                            case STYLE:
                                strRe = strRe + "打印机型号：" + obj.toString();
                                break;
                            case QUALITY:
                                strRe = strRe + "打印质量:" + obj.toString();
                                break;
                            case BUFFERENOUGH:
                                strRe = strRe + "缓存够否:" + obj.toString();
                                break;
                            case DATASIZE:
                                strRe = strRe + "打印字节数:" + obj.toString();
                                break;
                            case BUFFERSIZE:
                                strRe = strRe + "缓存数:" + obj.toString();
                                break;
                            case CANCELED:
                                strRe = strRe + "打印取消:" + obj.toString();
                                break;
                            case ACK:
                                strRe = strRe + "ACK应答:" + obj.toString();
                                break;
                        }
                    }
                    Clog.v(strRe);
                    // The broadcast needs the callback's own device. A response handled with the
                    // global fallback device updates state but sends nothing.
                    if (pdev == null || respond == null)
                        return;

                    Intent intent = new Intent(actionPrinterRespond);
                    intent.putExtra("value", respond.ordinal());
                    intent.putExtra("obj", obj != null ? obj.toString() : "");
                    kmhelperGlobal.getInstance().theActivity.sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onPrintProgress(final PrinterDevice pdev, final Bitmap bitmap, final PrintProgress printProgress, final Object obj) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String strProgress = "";
                    if(pdev!=null) strProgress = strProgress+pdev.getDesp();
                    if (printProgress!=null) strProgress = strProgress+printProgress.toString();
                    if(obj!=null) strProgress = strProgress+":"+obj.toString();
                    Clog.v("KBR:OnPrintProgress" + strProgress);
                    // On Success, obj is read as the count of pages printed so far. Example: with
                    // a total of 3 pages, obj "2" records page 2 and broadcasts but keeps
                    // printing. Then obj "3" meets 3 >= 3, clears the printing flag and sends
                    // sendBroadcastProgress(false).
                    if (printProgress==PrintProgress.Success) {
                        int pPage = KMString.parseStringToInt(String.valueOf(obj));
                        DialogPrintProgress.getInstance().setSuccessPage(pPage);
                            Clog.v("广播打印进度");
                            // The success broadcast is sent without the pdev null check used in
                            // the other branch.
                            Intent intent = new Intent(actionPrinterProgress);
                            intent.putExtra("value",printProgress.ordinal());
                            if (obj != null) {
                                intent.putExtra("obj", obj.toString());
                            }
                            kmhelperGlobal.getInstance().theActivity.sendBroadcast(intent);
                        if (pPage >= DialogPrintProgress.getInstance().getTotalPage()) {
                            Clog.v("KBR:打印完成");
                            DialogPrintProgress.getInstance().setPrinting(false);
                            kmhelperGlobal.sendBroadcastProgress(false);
                        }
                    }else {
                        // Any other progress value, including null, is logged as a fault together
                        // with the current success and total page counts.
                        Clog.v("KBR-打印故障" + String.valueOf(obj) + ":"+DialogPrintProgress.getInstance().getSuccessPage() + "/" + DialogPrintProgress.getInstance().getTotalPage());
                        // A fault is broadcast only when both the device and the progress value
                        // are present.
                        if (pdev == null || printProgress == null)
                            return;
                        Intent intent = new Intent(actionPrinterProgress);
                        intent.putExtra("value",printProgress.ordinal());
                        if (obj != null) {
                            intent.putExtra("obj", obj.toString());
                        }
                        kmhelperGlobal.getInstance().theActivity.sendBroadcast(intent);
                    }

                }
            });

        }

        // This handler and all the ones after it run directly on the caller's thread, without
        // going through mHandler.
        @Override
        public void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldParam, PrinterParam newParam) {
            Clog.v("打印机-参数改变了:" + oldParam.toString() + "->" + newParam.toString() );
        }

        @Override
        public void onPrinterDiscovery(PrinterDevice pdev, KMPrinterInfo printerInfo) {
            Clog.v("打印机-发现：" + printerInfo.toString());
            String addr = pdev.getAddr();
            String name = printerInfo.deviceName;
            // While the async printer reports Printing, a discovered printer is only logged.
            // Otherwise it is forwarded as a connect broadcast with the name from printerInfo and
            // the address from pdev.
            if (!IKMPrinterAsync.Factory.getInstance().getPrinterConnStatus().equals(PrinterConnStatus.Printing)){
                // The address type is always SPP here, whatever the discovered device uses.
                kmhelperGlobal.sendBroadcastConnect(name,addr, AddressType.SPP);
            }
        }

        @Override
        public void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress obj) {

        }

        @Override
        public void onBondProgress(PrinterDevice device, IKMPrinterAsync.GeneralProgress generalProgress) {
            Clog.v("蓝牙-配对变化:" + device.toString() + "->" + generalProgress.toString());
        }

        @Override
        public void onAdapterProgress(AdapterInfo obj, Object param) {
            Clog.v("蓝牙-适配器变化：【" + obj + "】");
            // Each adapter change is re-broadcast as-is through kmhelperGlobal.
            kmhelperGlobal.sendBroadcastApapterStatus(obj);
        }

        @Override
        public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress obj, Object param) {
            String strName = "所有";
            if (param!=null) {
                strName = param.toString();
            }
            Clog.v("蓝牙-设备发现：" + obj + "->" + strName );
            // param is cast to PrinterDevice only for Info progress. Without a param, the log
            // shows the default label instead of a name.
            if (param!=null) {
                if (obj == IKMPrinterAsync.GeneralProgress.Info)
                    Clog.v("打印机" + ((PrinterDevice)param).getName());
            }
        }
    };




    /**
     * A null action is ignored. Only the connect action leads to a connection attempt, and the
     * other known actions are only logged or read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) return;
        Clog.v("PRINTER MSG=" + action);
        switch (action) {
            case BROADCAST_BLUEPRINTER_CONNECT:
                doProcessBLUEPRINTER__CONNECT(context,intent);
                break;
            case BROADCAST_BLUEPRINTER_DISCONNECT:
                Clog.v("BROADCAST_BLUEPRINTER_DISCONNECT");
                break;
            case BROADCAST_GOTOACTIVITY:
                String FULLCLASSNAME = intent.getStringExtra("name");
               break;
            case BROADCAST_RECVNETWORKMSG:
                Clog.v("BROADCAST_RECVNETWORKMSG");
                break;
            case BORADCAST_ADAPTERSTATUS:
                Clog.v("BORADCAST_ADAPTERSTATUS");
                break;
            default:
                break;
        }

    }

    /**
     * Shows a waiting dialog first. onConnStateChange hides it on Connected, Connected2 or
     * Disconnected, including the Disconnected that doT10Connect reports on failure.
     */
    private void doProcessBLUEPRINTER__CONNECT(Context context, Intent intent) {
        String msg = context.getString(R.string.printerconnecting);
        KMApplication theApp = (KMApplication) KMApplication.getApplication();
        DialogWaiting.Show(msg,KMApplication.getCurrentActivity(),true);
        String strDevice = intent.getStringExtra("device");
        String strAddress = intent.getStringExtra("address");
        int iType = intent.getIntExtra("type", 0);
        AddressType[] addressTypes = AddressType.values();
        // The "type" extra indexes AddressType.values(). Index 0, negatives, a missing extra and
        // out-of-range values all fall back to SPP. Example: with three values, 2 selects
        // addressTypes[2], and 0 or 3 give SPP.
        AddressType type = (iType<=0 || iType>=addressTypes.length?AddressType.SPP:addressTypes[iType]);
        final PrinterDevice pdev = new PrinterDevice(strDevice,strAddress,type);
        pdev.checkType();
        // The new device is copied into the global device record before branching, so the type
        // read next comes from that record after checkType has run on pdev.
        kmhelperGlobal.getInstance().getDevice().assign(pdev);
        Clog.v("试图连接[" + pdev.getDesp() + "]");

        PrinterType printerType = kmhelperGlobal.getInstance().getDevice().getType();
        // Both UNKNOWN and T20 are probed. The probe runs on its own thread with its own looper
        // and records the detected type; the printer monitor then connects the device.
        if (printerType==PrinterType.UNKNOWN || printerType==PrinterType.T20) {

            // 类型未定时先试探：收到状态回应即视为T20，否则按T10处理
            new Thread(new Runnable() {
                // Result of the probe. It stays T10 unless the status callback fires before the
                // 700 ms delay runs.
                PrinterType printtype= PrinterType.T10;
                @Override
                public void run() {
                    // This worker thread has no looper of its own. Looper.prepare is needed before
                    // the Handler below is created, or its constructor throws.
                    Looper.prepare();
                    final KMTestStatusCallback statusCallback = new KMTestStatusCallback(){
                        @Override
                        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus status, Object obj) {
                            printtype = PrinterType.T20;
                        }
                    };
                    // The probe uses its own KMPrintSync instance, separate from the global
                    // helper, so its connection can be opened and closed without touching the
                    // global printer object.
                    final KMPrintSync pSync = new KMPrintSync(kmhelperGlobal.getInstance().theActivity, statusCallback );
                    pSync.setPrinter(pdev);
                    PrintResult pr = pSync.openPrinter();
                    // The status query is sent only if the probe connection opened. If it fails to
                    // open, the delayed step still runs and stores T10.
                    if (pr==PrintResult.IsOK) {
                        pSync.m_printer.QueryStatus();
                    }
                    // After 700 ms the detected type is stored, the probe connection is closed and
                    // the monitor is woken to connect. The looper is then quit so that
                    // Looper.loop() returns and the thread ends.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            kmhelperGlobal.getInstance().getDevice().setType(printtype);
                            if (pSync.isPrinterOpen())
                                pSync.closePrinter();
                            ThreadAutoMonitorPrinter.notifyThread();
                            Looper myLooper = Looper.myLooper();
                            if (myLooper!=null) {
                                myLooper.quitSafely();
                            }
                        }
                    },700);
                    // Blocks this thread until quitSafely is called in the delayed step. Only then
                    // is "After CHECK" logged and the thread ends.
                    Looper.loop();
                    Clog.v("After CHECK");
                }
            }).start();
        }else if (printerType==PrinterType.T10){
            // T10 printers connect through the async factory, and every other known type goes
            // through the sync helper.
            doT10Connect(pdev);
        } else {
            doT20Connect(pdev);
        }

    }

    /**
     * The Handler binds to the calling thread's looper, so the connect runs 500 ms later on that
     * thread. Any current async connection is dropped first. A failed connect is reported through
     * the shared callback as Disconnected with a message, which hides the waiting dialog and sends
     * a connection broadcast.
     */
    private void doT10Connect(final PrinterDevice pdev) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IKMPrinterAsync.Factory.getInstance().do_disconnect();
                if (!IKMPrinterAsync.Factory.getInstance().do_connect(pdev)) {
                    Clog.v("T10类打印机无法联接");
                    mKMPrinterCallback.onConnStateChange(pdev,PrinterConnStatus.Disconnected,"无法联接");
                }
            }
        },500);
    }

    /**
     * Opens the printer through the global sync helper on a new thread rather than on the
     * receiver's thread. This method does not act on the result of openPrinter.
     */
    private void doT20Connect(final PrinterDevice pdev) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Clog.v("BEFORE doT20Connect");
                final KMPrintSync pSync = kmhelperGlobal.getPrintSync();
                pSync.setPrinter(pdev);
                Clog.v("doT20Connect" + pdev.toString());
                pSync.openPrinter();
                Clog.v("AFTER doT20Connect");

            }
        }
        ).start();
    }

}
