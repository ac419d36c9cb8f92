/*
 * Shows a dialog at the bottom center of the screen that searches for a Bluetooth printer by name.
 * It notes any matching paired device, then runs classic discovery. When a non-LE device with
 * exactly that name is found, it cancels discovery, queues the device to the handler, which makes
 * it the current printer in PrinterManager, and closes the dialog. Two image buttons toggle the
 * Bluetooth adapter and the printer connection. A broadcast receiver, registered while the dialog
 * is up, refreshes the status views on printer and adapter events. The dialog, receiver and
 * registration count are static and so shared across instances, and PrinterMonitor checks are
 * paused from showDialog until closeDialog.
 */
package com.brabevia.kmeditor.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.state.AdapterState;
import app.bluetooth.printer.BluetoothUtils;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterSupport;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus;
import app.print.barcode.PrinterStatus2;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.ToastUtil;
import app.print.progress.PrinterItem;
import app.crypto.PrinterManager;

import java.util.List;

/**
 * 搜索指定的打印机
 */
public class PrinterFindDialog {

    /**
     * Static so that show() can see a dialog opened by an earlier instance; closeDialog sets it
     * back to null.
     */
    private static Dialog dialog;                                   // 连接对话框
    /**
     * Context the static receiver was registered with, kept so unregisterReceiver uses that same
     * context.
     */
    private static Context appContext;                              // 创建对象者
    private Activity activity;
    private TextView statusText;                        //打印机名称
    private TextView foundText;                        //打印机找到的新信息
    private ImageView openSwitch;
    private ImageView adapterSwitch;
    private String deviceName;                                      //要寻找的打印机
    /**
     * Registrations of the static receiver: registerReceiver returns early unless it is 0, and
     * unregisterReceiver acts only while it is above 0, so at most one registration is
     * outstanding.
     */
    private static int receiverCount;                              //广播接收器数量
    /**
     * Set true just before a connect thread starts and false at the end of that thread's run, so a
     * tap during a connection only shows a toast.
     */
    private boolean connecting = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared by the adapter and open switches and dispatched by view id; ids not listed are
     * ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_mainicon:
                    closeDialog();
                    break;
                case R.id.switch_adapter:
                    toggleAdapter();
                    break;
                case R.id.switch_open:
                    toggleConnection();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time in milliseconds of the last accepted adapter toggle; toggleAdapter ignores taps within
     * one second of it.
     */
    long lastClickTime = 0;

    /**
     * A second call skips the dismiss because dialog is already null, but still calls
     * PrinterMonitor.resumeCheck.
     */
    private void closeDialog() {
        if (dialog != null) {
            // The cancel listener and the device-found path both end here, so this is where the
            // registration made in showDialog is undone.
            unregisterReceiver();
            dialog.dismiss();               //关闭连接对话框
            dialog = null;
        }
        // Pairs with the pauseCheck in showDialog.
        PrinterMonitor.resumeCheck();
    }

    /**
     * Steps run in order: pause monitoring, bind views, show the dialog, register the receiver,
     * refresh status, enable the adapter if it is off, report paired matches, then start
     * discovery. The receiver is registered before discovery so that ACTION_FOUND broadcasts are
     * caught.
     */
    private void showDialog(Activity activity, String p_deviceName) {
        Logger.logPlain("进入打印机查找");
        PrinterMonitor.pauseCheck();
        //初始化当前对象类型
        this.activity = activity;
        deviceName = p_deviceName;
        // Null where the device has no Bluetooth; refreshStatus, toggleAdapter and
        // startSppDiscovery check for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //创建dialog 和其样式
        //加载自定义视窗
        final LayoutInflater viewinflater = LayoutInflater.from(this.activity);
        // Inflated with no parent because it becomes the dialog's content view.
        final View layout = viewinflater.inflate(R.layout.dialog_printerfind, null);
        openSwitch = layout.findViewById(R.id.switch_open);
        adapterSwitch = layout.findViewById(R.id.switch_adapter);


        adapterSwitch.setOnClickListener(clickListener);
        openSwitch.setOnClickListener(clickListener);

        statusText = layout.findViewById(R.id.tv_printer);
        foundText = layout.findViewById(R.id.tv_printernew);
        // Stays until a paired or discovered match replaces it with the found address.
        foundText.setText("正在搜索" + deviceName);
        //初始化dialog对象
        dialog = new Dialog(activity, R.style.RoundCornerDialog);
        //将视图加入Dialog
        dialog.setContentView(layout);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            //dialog的位置
            window.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            //dialog的横向和纵向的位置偏移值
            params.x = 0;
            params.y = 0;
            //dialog的尺寸
            params.width = 1024;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            //dialog的透明度
            params.alpha = 0.89F;//0（全透明） ~ 1（不透明）

            window.setAttributes(params);
        }
        //显示dialog
        dialog.show();                        //显示连接对话框
        dialog.setCancelable(true);                  //点系统后退按钮或屏幕其余部分都可以关闭对话框
        dialog.setCanceledOnTouchOutside(true);
        // A back press or outside tap runs closeDialog, so the receiver is unregistered and
        // monitoring resumed as on any other close.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                closeDialog();
            }
        });
        // Must come after this.activity is set, because registration uses the activity.
        PrinterFindDialog.this.registerReceiver();
        //刷新状态行和开关按钮
        PrinterFindDialog.this.refreshStatus();
        if (bluetoothAdapter != null) {
            //如果蓝牙适配器没打开，打开蓝牙适配器
            if (!bluetoothAdapter.isEnabled()) {
                // enable() only starts turning the adapter on; the receiver's AdapterEnabled
                // branch calls startSppDiscovery again when that state is broadcast.
                bluetoothAdapter.enable();
            }
        }
        // Its result is ignored; it only updates foundText.
        checkSavedPrinters();
        startSppDiscovery();
    }

    /**
     * Uses the looper of the thread that builds this instance. A message with what 0 asks for a
     * status refresh; any other what must carry a PrinterDevice to switch to.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                PrinterFindDialog.this.refreshStatus();
            } else {
                // Sent with what 1 by onDeviceFound.
                PrinterDevice busDevice = (PrinterDevice) msg.obj;
                PrinterDevice tmpdevicename;
                // The same copy of name, address and connection type goes into both the status
                // record and the printer.
                tmpdevicename = new PrinterDevice(busDevice.getName(), busDevice.getAddress(), busDevice.getConnectionType());
                Logger.logPlain("更换打印机" + tmpdevicename.getName());
                // An open connection is closed before the device is replaced.
                if (PrinterManager.getPrinter().isConnected()) {
                    PrinterManager.getPrinter().close();
                }
                PrinterManager.getInstance().getPrinterStatus().copyFrom(tmpdevicename);
                //新建打印机
                PrinterManager.getPrinter().setDevice(tmpdevicename);
                PrinterManager.getInstance();
                // Announces the switch using the new device's name.
                PrinterManager.broadcastRespond(tmpdevicename.getName());
            }
        }
    };

    /**
     * Does the work on a new thread. With no stored printer status it lets the printer choose a
     * device and reconnects; otherwise it connects to the stored device and then posts a refresh.
     * Each branch reports the outcome in a toast and clears connecting.
     */
    private void connect() {
        if (connecting) {
            ToastUtil.showText("正在联接中!");
            return;
        }
        Thread thread;
        if (PrinterManager.getInstance().getPrinterStatus() == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logPlain("选择常规打印机");
                    // An empty name is passed; if the returned model is not a known one, no
                    // connection is tried and the model is shown in the toast.
                    PrinterModel printerModel = PrinterManager.getPrinter().chooseDevice("", true);
                    String status = "";
                    if (!PrinterSupport.isKnownModel(printerModel)) {
                        status = "未选择打印机：" + printerModel.toString();
                    } else {
                        Logger.logPlain("连接打印机");
                        if (PrinterManager.getPrinter().reconnect() != PrinterStatus.IsOK) {
                            status = "打印机联接未成功";
                        } else {
                            status = "打印机联接成功";
                        }
                    }
                    ToastUtil.showText(status);
                    connecting = false;
                }
            });
        } else {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logPlain("同步联接");
                    PrinterDevice device = PrinterManager.getInstance().getPrinterStatus();
                    String status = PrinterManager.getPrinter().connectPrinter(device) == PrinterStatus.IsOK ? "打印机联接成功" : "打印机联接未成功";
                    ToastUtil.showText(status);
                    // Runs on the worker thread, so the refresh is posted as what 0 to the handler
                    // rather than touching views here.
                    handler.sendEmptyMessage(0);
                    connecting = false;
                }
            });
        }
        // Set before start, so the thread cannot clear the flag before it is set.
        connecting = true;
        thread.start();
    }

    private void toggleAdapter() {
        // Example: last click at 5000 ms and a tap at 5600 ms gives 600 < 1000, so the tap is
        // ignored; a tap at 6000 ms gives 1000, which passes.
        if (System.currentTimeMillis() - lastClickTime < 1000) {                       //1秒内不重复处理
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                // Asks the user to enable Bluetooth, with request code 201; the adapter comes on
                // later, if at all.
                BluetoothUtils.requestEnable(activity, 201);
            } else {
                bluetoothAdapter.disable();
            }
        }
        // Runs right after the request, so the images may still show the old state; the
        // AdapterEnabled and AdapterDisabled branches refresh again.
        refreshStatus();
    }

    /**
     * Set and cleared within one toggleConnection call. Because connect() returns once its thread
     * starts, the connection itself is guarded by connecting, not by this flag.
     */
    private boolean busy = false;           //点按钮时候可能的操作正忙

    private void toggleConnection() {
        if (busy) {
            ToastUtil.showText("正在处理中");
            return;
        }
        busy = true;
        if (PrinterManager.getPrinter().isConnected()) {

            ToastUtil.showText("正在关闭打印机");
            PrinterManager.getPrinter().close();
        } else {
            connect();
        }
        busy = false;
    }

    /**
     * Handles one ACTION_FOUND result. It drops devices with no name and LE-only devices, then
     * compares the name exactly, case included, with deviceName.
     */
    private void onDeviceFound(Intent intent) {
        Logger.logPlain("............搜素到PP");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) return;
        String name = device.getName();
        if (name == null) {
            return;
        }

        // Only DEVICE_TYPE_LE is dropped; classic and dual-mode devices go on.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {               //低功耗设备不要
            return;
        }
        Logger.logPlain("............搜素到PP" + name);
        if (name.equals(deviceName)) {
            foundText.setText("已找到" + deviceName + "-->" + device.getAddress());
            // Discovery stops at the first match. The dialog is then closed through closeDialog,
            // which unregisters the receiver.
            bluetoothAdapter.cancelDiscovery();
            PrinterDevice tmpdevicename = new PrinterDevice(name,device.getAddress(),ConnectionType.SPP);
            if (handler != null) {
                // sendMessage only queues the message, so the printer switch runs on the handler
                // after this method and closeDialog have returned.
                final Message msg = new Message();
                msg.what = 1;
                msg.obj = tmpdevicename;
                handler.sendMessage(msg);
                // Unregistering here means later ACTION_FOUND results, even for the same name, are
                // not handled.
                closeDialog();
            }
        }
    }

    /**
     * Reports paired devices whose name equals deviceName; with several matches, the last one's
     * address is shown. Always returns true.
     */
    private boolean checkSavedPrinters() {
        List<PrinterItem> pairedlist = BluetoothUtils.getAvailableDevices();                       // 获得蓝牙已配对打印机的列表
        for (int i = 0; i < pairedlist.size(); i++) {
            PrinterItem printer = pairedlist.get(i);
            String name = printer.name;
            if (name.equals(deviceName)) {
                foundText.setText("已找到" + deviceName + "-->" + printer.address);
            }
        }
        return true;
    }


    /**
     * Static so that a later instance can unregister a receiver registered by an earlier one.
     */
    static BroadcastReceiver receiver;


    private void registerReceiver() {
        // While a registration is outstanding, nothing changes and receiver and appContext keep
        // the values set by whichever instance registered them.
        if(receiverCount!=0) return;
        //应用内广播接收器
        IntentFilter filter = new IntentFilter();
        // Four printer actions plus the app's adapter-state action; each carries an int "value"
        // that is read as an enum ordinal.
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.progress");
        filter.addAction("com.brabevia.kmeditor.adapterstatus");

        // Delivers discovery results to onDeviceFound.
        filter.addAction(BluetoothDevice.ACTION_FOUND);             // 用BroadcastReceiver接收搜索到设备的广播信息
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    // A missing "value" extra reads as 0, the first ConnectionState constant.
                    ConnectionState value = ConnectionState.values()[intent.getIntExtra("value", 0)];
                    onConnectionChanged(dev, value);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterStatus2 value = PrinterStatus2.values()[intent.getIntExtra("value", 0)];
                    String obj = intent.getStringExtra("obj");
                    onStatus(value, obj);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterProperty value = PrinterProperty.values()[intent.getIntExtra("value", 0)];
                    String obj = intent.getStringExtra("obj");
                    onRespond(value, obj);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrintStep value = PrintStep.values()[intent.getIntExtra("value", 0)];
                    String obj = intent.getStringExtra("obj");
                    onProgress(value, obj);
                } else if ("com.brabevia.kmeditor.adapterstatus".equals(action)) {
                    // Only Disabling and Enabling set msg for the toast after the switch; Enabled
                    // and Disabled show their own toasts and refresh the views.
                    AdapterState value = AdapterState.values()[intent.getIntExtra("value", 0)];
                    String msg = null;
                    switch (value) {
                        case AdapterDisabling:
                            msg = "--蓝牙正在关闭中";
                            break;
                        case AdapterEnabling:
                            msg = "--UU蓝牙正在打开中";
                            break;
                        case AdapterEnabled:
                            msg = null;//不显示提示
                            Logger.logPlain("UUUUUUU----- 蓝夜适配器打开了！！");
                            ToastUtil.showText("蓝牙被打开了");
                            // When the adapter comes on, status is refreshed, discovery restarts
                            // and the stored printer status is reset.
                            PrinterFindDialog.this.refreshStatus();
                            PrinterFindDialog.this.startSppDiscovery();
                            PrinterManager.getInstance().getPrinterStatus().reset();
                            break;
                        case AdapterDisabled:
                            Logger.logPlain("UUUUUUU----- 蓝夜适配器关闭了！！");
                            ToastUtil.showText("--蓝牙被关闭");
                            PrinterManager.getInstance().getPrinterStatus().reset();
                            PrinterFindDialog.this.refreshStatus();
                            break;
                        default:
                            break;
                    }
                    if (msg != null) {
                        ToastUtil.showText(msg);
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    PrinterFindDialog.this.onDeviceFound(intent);
                }
            }
        };
        // Registered on the activity; appContext keeps that context for unregisterReceiver.
        activity.registerReceiver(receiver,filter);
        receiverCount++;
        appContext = this.activity;
        Logger.logPlain("注册打印机设置广播服务");
    }

    /**
     * Cancels any running scan before starting a new one; results arrive as ACTION_FOUND
     * broadcasts to the receiver.
     */
    private void startSppDiscovery() {
        Logger.logPlain("............开始搜索SPP");
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();//寻找打印机设备//得到相近的设备列表
        }
    }


    /**
     * 显示打印机查找对话框，对话框已显示时不重复打开
     *
     * @param activity     显示对话框的活动
     * @param p_deviceName 要寻找的打印机名称
     */
    public static void show(Activity activity, String p_deviceName) {
        // Only a showing dialog blocks a new one.
        if (dialog != null) {
            // A dialog that is set but no longer showing does not block, and the new instance
            // replaces it.
            if (dialog.isShowing()) {
                return;
            }
        }
        // Each call builds a new instance; the static dialog and receiver fields carry state
        // across instances.
        new PrinterFindDialog().showDialog(activity,p_deviceName);

    }


    //改变状态栏信息
    private void refreshStatus() {
        // Both switches show teal when on and white when off; the adapter switch is disabled when
        // there is no adapter.
        String printerInfo = PrinterManager.getInstance().getPrinterInfo();
        statusText.setText(printerInfo);
        Bitmap switchImage;
        if (PrinterManager.getInstance().isConnected()) {
            switchImage = BitmapUtils.decodeResource(R.drawable.pcircle_teal);
        } else {
            switchImage = BitmapUtils.decodeResource(R.drawable.pcircle_white);
        }
        openSwitch.setImageBitmap(switchImage);
        if (bluetoothAdapter == null) {
            adapterSwitch.setEnabled(false);
        } else {
            adapterSwitch.setEnabled(true);
            if (bluetoothAdapter.isEnabled()) {
                switchImage = BitmapUtils.decodeResource(R.drawable.pcircle_teal);
            } else {
                switchImage = BitmapUtils.decodeResource(R.drawable.pcircle_white);
            }
            adapterSwitch.setImageBitmap(switchImage);
        }

    }

    /**
     * Unregisters through appContext, the context used to register, and decrements only above 0 so
     * repeated calls cannot push the count below 0.
     */
    private void unregisterReceiver() {
        if (receiverCount > 0) {
            appContext.unregisterReceiver(receiver);
            Logger.logPlain("注销打印机设置广播服务");
            receiverCount--;
        }
    }

    public void onProgress(PrintStep step, Object obj) {
    }

    /**
     * Sets the status text, then refreshStatus sets it again along with both switch images.
     */
    public void onConnectionChanged(PrinterDevice device, ConnectionState connectionState) {
        String printerInfo = PrinterManager.getInstance().getPrinterInfo();
        statusText.setText(printerInfo);

        PrinterFindDialog.this.refreshStatus();
    }

    public void onStatus(PrinterStatus2 status, Object obj) {
    }

    /**
     * A null property is ignored, and only NAME updates the views.
     */
    public void onRespond(PrinterProperty property, Object obj) {
        if (property == null) return;
        PrinterManager.getInstance();
        switch (property) {
            case NAME: {
                String printerInfo = PrinterManager.getInstance().getPrinterInfo();
                statusText.setText(printerInfo);

                PrinterFindDialog.this.refreshStatus();
                break;
            }
            default:
                break;
        }
    }

}
