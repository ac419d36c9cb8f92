/*
 * Handles the app's printer-connect broadcast and holds the shared Listener that turns printer
 * callbacks into state updates and app broadcasts. A connect request builds a PrinterDevice from
 * the intent extras, copies it into the printer status and routes by the resulting model. T10
 * connects through Connector, UNKNOWN and T20 go first through ConnectCheckTask, which probes and
 * then takes one of the two direct paths, and any other model reconnects the shared
 * PrintEngineImpl on a worker thread. Most callbacks are posted to uiHandler, where they update
 * PrinterManager state and send intents carrying an ordinal under "value" and text under "obj" or
 * "name".
 */
package app.crypto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.kmeditor.R;

import app.state.AdapterState;
import app.bluetooth.printer.BasePrinter;
import app.loader.listener.Listener;
import app.loader.listener.ListenerStub;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus;
import app.print.barcode.PrinterStatus2;
import app.print.progress.PrintProgressDialog;
import app.print.progress.WaitingDialog;
import app.printer.bitmap.AddressTypeMapper;
import app.printer.bitmap.Connector;
import app.printer.engine.PrintEngineImpl;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import printer.bluetooth.NfcPrinterInfo;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

/**
 * 广播接收者：BLUEPRINTER_CONNECT,连接打印机
 */
public class PrinterControlReceiver extends BroadcastReceiver {

    /**
     * Bound to the main looper, so every post below runs on the main thread whichever thread
     * first loads this class.
     */
    final static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * One listener object serves every call site. Its methods carry these meanings here:
     * onProgress carries connection state, onDetached adapter state, onImageLoaded print steps,
     * onComplete printer status, and onCancelled a discovered printer with its info. onRemoved and
     * onFailed are only logged.
     */
    public static final Listener printerCallback = new Listener(){

        @Override
        public void onPrepared(PrinterDevice device, PrinterProperty property, Object value) {
            uiHandler.post(() -> {
                // With no device, the property is applied to the stored printer status and the
                // description starts empty.
                PrinterDevice target = device == null ? PrinterManager.getInstance().getPrinterStatus() : device;
                String desc = device != null ? "" + device.toString() : "";
                if (property != null) {
                    switch (property) {
                        case BATTERY:
                            desc = desc + "电量：" + value.toString();
                            // The battery value is parsed as an int and stored through
                            // setPageCount. Text such as "85" gives 85; non-numeric text makes
                            // parseInt throw on the main thread.
                            target.setPageCount(Integer.parseInt(value.toString()));
                            break;
                        case VERSION:
                            desc = desc + "版本:" + value.toString();
                            // The version text is stored as the target's label; the other
                            // properties are only logged, except CANCELED.
                            target.setLabel(value.toString());
                            break;
                        case STYLE:
                            desc = desc + "打印机型号：" + value.toString();
                            break;
                        case DENSITY:
                            desc = desc + "浓度:" + value.toString();
                            break;
                        case SPEED:
                            desc = desc + "速度:" + value.toString();
                            break;
                        case GAPTYPE:
                            desc = desc + "纸张类型:" + value.toString();
                            break;
                        case QUALITY:
                            desc = desc + "打印质量:" + value.toString();
                            break;
                        case DATASIZE:
                            desc = desc + "打印字节数:" + value.toString();
                            break;
                        case BUFFERENOUGH:
                            desc = desc + "缓存够否:" + value.toString();
                            break;
                        case BUFFERSIZE:
                            desc = desc + "缓存数:" + value.toString();
                            break;
                        case CANCELED:
                            desc = desc + "打印取消:" + value.toString();
                            // Ends a pending cancel in PrintCancelHelper; if the 15-second timeout
                            // already ran, this does nothing.
                            PrintCancelHelper.cancelDone();
                            break;
                        case ACK:
                            desc = desc + "ACK应答:" + value.toString();
                            break;
                        default:
                            break;
                    }
                }
                Logger.logPlain(desc);
                // The respond broadcast needs both a device and a property; a null value is sent
                // as an empty string.
                if (device != null && property != null) {
                    Intent it = new Intent("com.brabevia.kmlib.kmhelper.printer.respond");
                    it.putExtra("value", property.ordinal());
                    it.putExtra("obj", value != null ? value.toString() : "");
                    PrinterManager.getInstance().activity.sendBroadcast(it);
                }
            });
        }

        @Override
        public void onError(PrinterDevice device, AddressTypeMapper.ErrorInfo type) {
        }

        @Override
        public void onProgress(PrinterDevice device, ConnectionState state,Object arg2) {

                    // Logged on the caller's thread before the work is posted to the main thread.
                    Logger.logVerbose("KMB" , "onConnStateChange：" + state.toString());

                    uiHandler.post(() ->{
                        String desc = (device!=null? "" + device.getDisplayName() : "") + state.toString();
                        if (arg2 != null) {
                            final String obj = arg2.toString();
                            if (obj.length() > 0) {
                                desc = desc + ":" + obj;
                            }
                        }
                        // The engine's own device is logged next to the reported one and attached
                        // to the broadcast below as "dev".
                        PrinterDevice devicelow = PrinterManager.getPrinter().getDevice();
                        Logger.logVerbose("KMB" , "onConnStateChange：设备参数=" + desc
                                        + ",原底层设备=" + devicelow.toString());
                        switch (state){
                            case Connected:
                            case Connected2:
                                WaitingDialog.dismissWaiting();
                                ToastUtil.showResource(R.string.printerconnectsuccess);

                                // The printer is queried on a worker thread, since each query waits
                                // for its reply.
                                BasePrinter conn = PrinterManager.getPrinter().connection;
                                // onConnected runs on a new thread, keeping it off the main thread
                                // this lambda runs on.
                                if(conn!=null)
                                    new Thread(conn::onConnected).start();
                                // The status copies the reported device's fields only when one is
                                // given.
                                if(device != null)
                                    PrinterManager.getInstance().getPrinterStatus().copyFrom(device);
                            break;
                            case Disconnected:
                                WaitingDialog.dismissWaiting();
                                break;
                        }
                        // Every state, including those the switch ignores, is written to both the
                        // printer status and the engine's device before the refresh and the
                        // broadcast.
                        PrinterManager.getInstance().getPrinterStatus().setState(state);
                        PrinterManager.getPrinter().getDevice().setState(state);
                        PrinterManager.refresh();
                        Intent it = new Intent("com.brabevia.kmlib.kmhelper.printer.connection");
                        it.putExtra("value" , state.ordinal());
                        // The "name" extra is present only when a detail object was passed.
                        if(arg2!=null)
                            it.putExtra("name" , arg2.toString());
                        it.putExtra("dev" , devicelow);
                        PrinterManager.getInstance().activity.sendBroadcast(it);
                    });
    }

                    @Override
                    public void  onDetached(AdapterState state,Object arg2){
                        Logger.logPlain("蓝牙-适配器变化：【" + state+"】");
                        PrinterManager.broadcastBluetoothStatus(state);
                        // AdapterEnabled is only logged; nothing reconnects here.
                        if (state == AdapterState.AdapterEnabled) {
                            Logger.logPlain("去联接？");
                        }

                    }

                    @Override
                    public void onRemoved(AddressTypeMapper.ErrorInfo type, Object device){
                        String devStr = device == null ? "所有":device.toString();
                        Logger.logPlain("蓝牙-设备发现：" + type + "->" + devStr );
                        // Only Info with a device casts it to PrinterDevice to log its name.
                        if(device != null && type == AddressTypeMapper.ErrorInfo.Info){
                            Logger.logPlain("打印机" + ((PrinterDevice)device).getName());
                        }
                    }

                    @Override
                    public void onChanged(PrinterDevice device, PrinterParam oldValue, PrinterParam value) {
                        Logger.logPlain("打印机-参数改变了:" + oldValue.toString() + "->" + value.toString());
                    }

                    @Override
                    public void onCancelled(PrinterDevice device, NfcPrinterInfo info) {
                        Logger.logPlain("打印机-发现：" + info.toString());
                        // A discovered printer is connected through broadcastConnect, with the
                        // name from the info, the address from the device, and the type always
                        // SPP.
                        String address = device.getAddress();
                        PrinterManager.broadcastConnect(info.deviceName, address, ConnectionType.SPP);
                    }

                    @Override
                    public void onImageLoaded(PrinterDevice sender, Bitmap bitmap,PrintStep reason,Object err) {
                        uiHandler.post(()-> {
                            String desc = "";
                            if (sender != null) {
                                desc += "" + sender.getDisplayName();
                            }
                            if(reason != null){
                                desc += reason.toString();
                            }
                            desc += err!=null?":" + err.toString():"";

                            Logger.logPlain("KBR:OnPrintProgress" + desc);
                            // For a page success, err holds the page number. For example, err 3
                            // becomes "3", page 3 is broadcast and the progress dialog shows 3
                            // printed pages.
                            if (reason == PrintStep.PrintPageSuccess) {
                                int page = StringUtils.parseIntSafe(String.valueOf(err));
                                Logger.logPlain("广播打印进度");
                                Intent it = new Intent("com.brabevia.kmlib.kmhelper.printer.progress");
                                it.putExtra("value", reason.ordinal());
                                if(err!=null)
                                it.putExtra("obj", err.toString());
                                PrinterManager.getInstance().activity.sendBroadcast(it);
                                //显示进度窗口状况
                                PrintProgressDialog.getInstance().setPrintedPage(page);
                            }else{

                                // Other steps are broadcast only when both sender and reason are
                                // known, and the progress dialog is left unchanged.
                                if(sender!=null && reason!=null) {
                                    Intent it = new Intent("com.brabevia.kmlib.kmhelper.printer.progress");
                                    it.putExtra("value", reason.ordinal());
                                    if (err != null)
                                        it.putExtra("obj", err.toString());
                                    PrinterManager.getInstance().activity.sendBroadcast(it);
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete(PrinterDevice sender, PrinterStatus2 status,Object err) {
                        uiHandler.post(()-> {
                            String condition = "";
                            if(sender!=null)
                                condition += sender.toString();
                            if(status!=null) {
                                condition += "状态:" + status.toString();
                                // The status is stored as the category even without a sender; the
                                // broadcast below also needs a sender.
                                PrinterManager.getInstance().getPrinterStatus().setCategory(status);
                            }

                            PrinterDevice devicelow = PrinterManager.getPrinter().getDevice();
                            PrinterDevice devicehigh  = PrinterManager.getInstance().getPrinterStatus();

                            Logger.logVerbose("KMB" , "On PrinterStatusChange" + condition+",底层=" +  devicelow.toString()+",高层="+devicehigh.toString());
                            if(sender!=null && status!=null) {
                                Intent it = new Intent("com.brabevia.kmlib.kmhelper.printer.status");
                                it.putExtra("value", status.ordinal());
                                it.putExtra("obj", err==null?"":err.toString());
                                PrinterManager.getInstance().activity.sendBroadcast(it);
                            }
                        });
                    }

                    @Override
            public void onFailed(PrinterDevice device,AddressTypeMapper.ErrorInfo type){
                Logger.logPlain("蓝牙-配对变化:"+device.toString() + "->" + type.toString());
            }
        };

    /**
     * 连接打印机
     */
    private void connectPrinter(Context context, Intent intent) {
        // This dialog stays open until onProgress reports Connected, Connected2 or Disconnected,
        // or the adapter turns on or off.
        WaitingDialog.showWaiting(context.getString(R.string.printerconnecting), KMApplication.getCurrentActivity(),
                true);
        String name = intent.getStringExtra("device");
        String addr = intent.getStringExtra("address");
        int type = intent.getIntExtra("type", 0);
        // Both 0 and a missing extra map to SPP; other values index ConnectionType.values()
        // directly. For example, type 2 selects values()[2], so the value must be in range.
        ConnectionType tp = type == 0 ? ConnectionType.SPP : ConnectionType.values()[type];

        PrinterDevice device = new PrinterDevice(name,addr,tp);
        device.resolveModel();
        PrinterManager.getInstance().getPrinterStatus().copyFrom(device);

        Logger.logPlain("试图连接["+device.getDisplayName()+"]");
        // Routing uses the model that the status holds after copyFrom, which is what resolveModel
        // set on the device.
        PrinterModel mode =  PrinterManager.getInstance().getPrinterStatus().getModel();
        if(mode == PrinterModel.UNKNOWN || mode == PrinterModel.T20){
            new Thread(new ConnectCheckTask(this,device)).start();
        }else if(mode == PrinterModel.T10){
            connectT10Printer(device);
        }else{
            connectT20Printer(device);
        }
    }

    private void connectT10Printer(PrinterDevice device){
        // Runs on the main thread after 500 ms and drops any existing Connector link before
        // connecting. A failed connect is reported as Disconnected through printerCallback, which
        // closes the waiting dialog.
        uiHandler.postDelayed(() ->{
            Connector.Companion.getInstance().disconnect();

            if (! Connector.Companion.getInstance().connect(device)) {
                Logger.logPlain("T10类打印机无法联接");
                printerCallback.onProgress(device,ConnectionState.Disconnected,"无法联接");
                return;
            }
            return;
        }, 500);
    }

    private void connectT20Printer(PrinterDevice device){
            //新建线程连接打印机
            new Thread(() -> {
                Logger.logPlain("BEFORE doT20Connect");
                PrintEngineImpl engine = PrinterManager.getPrinter();
                engine.setDevice(device);
                Logger.logPlain("doT20Connect" + device.toString());
                engine.reconnect();
                Logger.logPlain("AFTER doT20Connect");
            }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        Logger.logPlain("接收广播消息:" + action);
        switch (action) {
            // This is the only action acted on; all others are logged and ignored.
            case "com.brabevia.kmeditor.BLUEPRINTER_CONNECT":
                connectPrinter(context, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Probes the printer with a temporary engine. The model defaults to T10 and becomes T20 if
     * that engine reports any completion status within the 700 ms window; the printer is then
     * connected as that model.
     */
    static class ConnectCheckTask implements Runnable {
        /**
         * Kept so the probe can finish by calling the receiver's direct connect methods.
         */
        final PrinterControlReceiver receiver;
        final PrinterDevice device;
        PrinterModel connectMode;

        ConnectCheckTask(PrinterControlReceiver rec , PrinterDevice dev){
            receiver=rec;
            device=dev;
            // Holds the model decided by the probe; ConnectModeListener overwrites it and the
            // delayed task reads it.
            connectMode = PrinterModel.T10;
        }

        /**
         * Used only by the probe engine. Its onComplete ignores the status and err values, so any
         * completion callback at all counts as a T20 reply.
         */
        static class ConnectModeListener extends ListenerStub{
            final ConnectCheckTask ctask;
            ConnectModeListener(ConnectCheckTask h){
                ctask = h;
            }

            @Override
            public void onComplete(PrinterDevice sender, PrinterStatus2 status,Object err) {
                ctask.connectMode = PrinterModel.T20;
            }

            }

            @Override
            public void run() {
                // Gives this worker thread a looper for the probe engine; Looper.loop below keeps
                // the thread alive until the delayed task quits it.
                Looper.prepare();
                PrintEngineImpl engine = new PrintEngineImpl(PrinterManager.getInstance().activity,new ConnectModeListener(this));

                engine.setDevice(device);
                // onConnected is called only when reconnect returns IsOK; otherwise the thread
                // just waits out the window with no query sent.
                PrinterStatus status = engine.reconnect();
                if(status == PrinterStatus.IsOK)
                {
                    engine.connection.onConnected();
                }

                // the delayed task runs on the UI thread, so this thread's looper is quit through a captured reference
                final Looper looper = Looper.myLooper();
                // The 700 ms window starts after reconnect and any onConnected call have returned.
                // If a status reply arrived by then, connectMode is T20 and connectT20Printer
                // runs; otherwise connectT10Printer runs.
                uiHandler.postDelayed(()->{
                    // The model is saved before connecting, so later routing and the T20-only
                    // cancel path see it.
                    PrinterManager.getInstance().getPrinterStatus().setModel(connectMode);
                    if (engine.isConnected()) {
                        engine.close();
                    }
                    // The probe is closed; the printer is now connected by the path of its model.
                    if (connectMode == PrinterModel.T10) receiver.connectT10Printer(device);
                    else receiver.connectT20Printer(device);
                    // quitSafely ends the Looper.loop call below, letting run log and finish.
                    if (looper != null) looper.quitSafely();
                } ,700);

                // Blocks this thread until the delayed task quits its looper.
                Looper.loop();

                Logger.logPlain("After CHECK");
            }
    }
}
