/*
 * Shows a bottom-anchored dialog for picking a Bluetooth printer, connecting or disconnecting it,
 * and changing its print settings. show() opens at most one dialog at a time; Show() pauses the
 * printer monitor thread, binds the views, restores the last used page (classic SPP or BLE) from
 * KMini, shows the dialog and registers one broadcast receiver, and Hide() undoes these steps in
 * reverse. The SPP list is filled from bonded devices and ACTION_FOUND broadcasts, and the BLE
 * list from PrinterBLE scan callbacks. Tapping an entry posts a message to the mOnSelected
 * handler, which closes the open printer and installs the chosen one. Printer replies arrive as
 * broadcasts whose enum values are sent as ordinals; they update the labels. The static fields
 * dlg, ccReg, regContext and printerBroadcastReceiver are shared by all instances.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import printer.bluetooth.BleService;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmhelper.ThreadAutoMonitorPrinter;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印机中心设置
 */
public class DialogPrinterSetting {
    /**
     * The one dialog on screen, shared by every instance; show() checks it, and Hide() sets it
     * back to null so the next show() builds a new one.
     */
    private static Dialog dlg;
    private Activity m_context;
    /**
     * The context the receiver was registered on. It is kept here so unregisterBroadcastReceiver
     * calls unregisterReceiver on that same context.
     */
    private static Context regContext;

    /**
     * Current list category: CATEGORY_SPPPRINTER (0) or CATEGORY_BLEPRINTER (1). It is read from
     * KMini in Show, changed by changePage, and written back in Hide.
     */
    private int iPage;

    /**
     * Counts active receiver registrations. registerBroadcastReceiver does nothing when it is
     * nonzero, and unregister only decrements it while it is positive, so at most one receiver is
     * registered at a time.
     */
    private static int ccReg; // 只能注册一次

    /**
     * Returns at once if a dialog is already showing. Otherwise a new instance builds its own
     * views, and only the static fields carry over from earlier instances.
     */
    public static void show(Activity context) {

        if (dlg != null) {
            if (dlg.isShowing()) //如果已经在显示则不用再显示
                return;
        }

        // 做对话框 弹出来
        DialogPrinterSetting dlgCustom = new DialogPrinterSetting();
        dlgCustom.Show(context);
    }

    /**
     * Called from the title icon, from the cancel listener and after starting the scan activity.
     * The receiver is removed and the dialog dismissed only while dlg is non-null. Saving settings
     * and the page, and resuming the monitor thread, run on every call.
     */
    private void Hide() {
        if (dlg != null) {
            unregisterBroadcastReceiver();
            dlg.dismiss();
            dlg = null;
        }
        // Settings changed in this dialog are written straight onto the kmhelperGlobal instance;
        // saveIni is called once here on close, not after each pick.
        kmhelperGlobal.getInstance().saveIni();
        KMini kmini = KMini.getInstance();
        // Stored under CURRENTPAGE, the same key Show reads with getInt, so the next dialog opens
        // on the same SPP or BLE tab.
        kmini.putInt(CURRENTPAGE, iPage);
        kmini.commit();

        // Matches the pauseThread call at the start of Show, so the automatic printer monitor
        // stays paused for as long as the dialog is open.
        ThreadAutoMonitorPrinter.resumeThread();
    }

    private void Show(Activity context) {
        Show(context, null);
    }

    /**
     * The steps run in order: pause the monitor, inflate and bind views, fill labels, build the
     * first list page, create and show the dialog, register the receiver, draw the switches, then
     * enable Bluetooth if it is off.
     */
    private void Show(Activity context, String oldName) {
        Clog.v("进入打印机设置");

        ThreadAutoMonitorPrinter.pauseThread();

        m_context = context;

        // Returns null on hardware without Bluetooth. In that case showSwitchStatus disables
        // switch_adapter, and changeBluetooth and searchSPPdevices do nothing.
        blueadapter = BluetoothAdapter.getDefaultAdapter();
        View v = LayoutInflater.from(m_context).inflate(R.layout.dialog_printersetting, null);

        tv_Printer = (TextView) v.findViewById(R.id.tv_printer);
        tv_status = (TextView) v.findViewById(R.id.tv_status);
        tv_battery = (TextView) v.findViewById(R.id.tv_battery);
        tv_version = (TextView) v.findViewById(R.id.tv_version);
        tv_datasize = (TextView) v.findViewById(R.id.tv_datasize);
        tv_buffersize = (TextView) v.findViewById(R.id.tv_buffersize);
        tv_bufferenough = (TextView) v.findViewById(R.id.tv_bufferenough);
        tv_canceled = (TextView) v.findViewById(R.id.tv_canceled);
        tv_ack = (TextView) v.findViewById(R.id.tv_ack);

        switch_adapter = (ImageView) v.findViewById(R.id.switch_adapter);

        btnPrintQuality = (Button) v.findViewById(R.id.btn_printquality);
        btnGapType = (Button) v.findViewById(R.id.btn_gaptype);
        btnPrintDensity = (Button) v.findViewById(R.id.btn_printdensity);
        btnPrintSpeed = (Button) v.findViewById(R.id.btn_printspeed);
        btnBlePckSize = (Button) v.findViewById(R.id.btn_blepcksize);
        btnPrintDelay = (Button) v.findViewById(R.id.btn_printdelay);

        switch_open = (ImageView) v.findViewById(R.id.switch_open);

        // Every clickable view goes to the single onClicker, which dispatches on the view id.
        KMView.setOnclicker(v, R.id.switch_open, onClicker);
        KMView.setOnclicker(v, R.id.title_mainicon, onClicker);
        KMView.setOnclicker(v, R.id.img_spp, onClicker);
        KMView.setOnclicker(v, R.id.img_ble, onClicker);
        KMView.setOnclicker(v, R.id.img_scan, onClicker);

        KMView.setOnclicker(v, R.id.btn_printquality, onClicker);
        KMView.setOnclicker(v, R.id.btn_gaptype, onClicker);
        KMView.setOnclicker(v, R.id.btn_printdensity, onClicker);
        KMView.setOnclicker(v, R.id.btn_printspeed, onClicker);
        KMView.setOnclicker(v, R.id.btn_blepcksize, onClicker);
        KMView.setOnclicker(v, R.id.btn_printdelay, onClicker);
        KMView.setOnclicker(v, R.id.btnGetBuffer, onClicker);
        KMView.setOnclicker(v, R.id.btnPrintCancel, onClicker);

        KMView.setOnclicker(v, R.id.btn_getVersion, onClicker);
        KMView.setOnclicker(v, R.id.btn_getStatus, onClicker);
        KMView.setOnclicker(v, R.id.btn_getParam, onClicker);
        KMView.setOnclicker(v, R.id.btn_getBattery, onClicker);
        KMView.setOnclicker(v, R.id.btn_setMtu, onClicker);
        KMView.setOnclicker(v, R.id.btn_getDatasize, onClicker);

        KMView.setOnclicker(v, R.id.btn_upgrade, onClicker);
        KMView.setOnclicker(v, R.id.imgUpgrade, onClicker);

        // 填写固定写入打印机的属性
        kmhelperGlobal instance = kmhelperGlobal.getInstance();
        // The pick lists opened by printQualityOnClick, gapTypeOnClick, printDensityOnClick and
        // printSpeedOnClick read these arrays from the global instance, so they are stored before
        // any list can open.
        instance.printQualityList = m_context.getResources().getStringArray(R.array.print_quality);
        instance.printDensityList = m_context.getResources().getStringArray(R.array.print_density);
        instance.printSpeedList = m_context.getResources().getStringArray(R.array.print_speed);
        instance.gapTypeList = m_context.getResources().getStringArray(R.array.gap_type);
        btnPrintQuality.setText(instance.getPrintQualityStr());
        btnPrintDensity.setText(instance.getPrintDensityStr());
        btnGapType.setText(instance.getPrintGaptypeStr());
        btnPrintSpeed.setText(instance.getPrintSpeedStr());
        // The label shows BLEPCKSIZEUSED, while blePckSizeOnClick edits BLEPCKSIZENEED, the value
        // btn_setMtu requests.
        btnBlePckSize.setText("BLE包长=" + PrinterBLE.BLEPCKSIZEUSED);
        btnPrintDelay.setText("BLE延时=" + PrinterBLE.BLEPRINTDELAY);

        // 状态 和 电量 版本
        PrinterDevice device = instance.getDevice();
        tv_status.setText(device.getstatus().toString());
        tv_battery.setText(String.valueOf(device.getbattery()));
        tv_version.setText(device.getVersion());

        LinearLayout ll_base = (LinearLayout) v.findViewById(R.id.ll_base);
        ll_extend = (LinearLayout) v.findViewById(R.id.ll_extend);
        // The diagnostic sections show only when KMConfig.bDEBUG is set. Otherwise a click on
        // imgUpgrade can still reveal ll_extend.
        if (KMConfig.bDEBUG) {
            ll_base.setVisibility(View.VISIBLE);
            ll_extend.setVisibility(View.VISIBLE);
        } else {
            ll_base.setVisibility(View.GONE);
            ll_extend.setVisibility(View.GONE);
        }
        pr_list = v.findViewById(R.id.pr_list);
        // Both pages share the same item listener, so it is set once here.
        pr_list.setOnItemClickListener(onItemClicker);

        // Falls back to the SPP page when no page was saved. changePage needs pr_list bound first,
        // and it starts discovery or a BLE scan right away.
        iPage = KMini.getInstance().getInt(CURRENTPAGE, CATEGORY_SPPPRINTER); // 当前是第几页
        changePage(iPage);

        // The window is bottom-centred, 1024 pixels wide, as tall as its content and 0.89 opaque.
        dlg = new Dialog(m_context, R.style.RoundCornerDialog);
        dlg.setContentView(v);

        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.x = 0;            // 设置x坐标
            params.y = 0;            // 设置y坐标
            params.width = 1024;   // 设置窗口宽度
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;  // 设置窗口高度
            params.alpha = 0.89f;       // 设置窗口透明度

            window.setAttributes(params);
        }

        // Back or a touch outside the dialog triggers onCancel, which calls Hide; the title icon
        // calls Hide directly without cancelling.
        dlg.show();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Hide();
            }
        });

        // Registers only when ccReg is zero; otherwise the receiver already registered stays in
        // place.
        registerBroadcastReceiver();

        switch_adapter.setOnClickListener(onClicker);
        switch_open.setOnClickListener(onClicker);
        // Needs switch_open, switch_adapter, tv_Printer and blueadapter to be set, which the lines
        // above have done.
        showSwitchStatus();

        // enable() is asynchronous, so the switch drawn just above can still show "off" until a
        // later showSwitchStatus call, for example from the AdapterEnabled branch of the receiver.
        if (blueadapter != null) {
            if (!blueadapter.isEnabled()) {
                blueadapter.enable();
            }
        }
    }

    private ImageView switch_adapter;
    private ImageView switch_open;

    private TextView tv_Printer;
    private TextView tv_status;
    private TextView tv_battery;
    private TextView tv_version;
    private TextView tv_datasize;
    private TextView tv_buffersize; // 还有多大空间
    private TextView tv_bufferenough; // 缓冲是否足够了
    private TextView tv_canceled; // 是否取消打印
    private TextView tv_ack; // 打印机应答
    private LinearLayout ll_extend;

    private ListView pr_list; // 显示的内容

    private Button btnPrintQuality;
    private Button btnPrintDensity;
    private Button btnGapType;
    private Button btnPrintSpeed;
    private Button btnBlePckSize;
    private Button btnPrintDelay;

    /**
     * A single listener for all buttons, chosen by view id. Printer queries go to the global print
     * sync object, and settings go to the pick-list or edit-text helpers below.
     */
    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.title_mainicon) {
                Hide();
            } else if (viewId == R.id.switch_adapter) {
                changeBluetooth();
            } else if (viewId == R.id.switch_open) {
                changeConnection();
            } else if (viewId == R.id.imgUpgrade) {
                if (ll_extend != null) ll_extend.setVisibility(View.VISIBLE);
            } else if (viewId == R.id.btn_upgrade) {
                Intent mIntent = new Intent();
            } else if (viewId == R.id.img_scan) {
                Intent openCameraIntent = new Intent();
                openCameraIntent.putExtra("from", "KMEditorMainActivity");
                openCameraIntent.putExtra("action", "edit");

                openCameraIntent.setClass(m_context, MipcaActivityCapture.class);

                // The scan result is delivered to m_context's onActivityResult with request code
                // VV_SCANCODE, not to this dialog, which is hidden right after.
                m_context.startActivityForResult(openCameraIntent, KMConfig.VV_SCANCODE);
                Hide();
            } else if (viewId == R.id.img_ble) {
                changePage(CATEGORY_BLEPRINTER);
            } else if (viewId == R.id.img_spp) {
                changePage(CATEGORY_SPPPRINTER);
            } else if (viewId == R.id.btnGetBuffer) {
                // Buffer and cancel requests go to the printer without the NoConnected check.
                // tv_buffersize, tv_bufferenough and tv_canceled are only filled by onSetRespond.
                kmhelperGlobal.getPrintSync().m_printer.QueryBuffer();
            } else if (viewId == R.id.btnPrintCancel) {
                kmhelperGlobal.getPrintSync().m_printer.CanelPrint();
            } else if (viewId == R.id.btn_printquality) {
                printQualityOnClick();
            } else if (viewId == R.id.btn_gaptype) {
                gapTypeOnClick();
            } else if (viewId == R.id.btn_printdensity) {
                printDensityOnClick();
            } else if (viewId == R.id.btn_printspeed) {
                printSpeedOnClick();
            } else if (viewId == R.id.btn_blepcksize) {
                blePckSizeOnClick();
            } else if (viewId == R.id.btn_printdelay) {
                bleDelayOnClick();
            } else if (viewId == R.id.btn_getVersion) {
                btnVersionOnClick();
            } else if (viewId == R.id.btn_getStatus) {
                btnStatusOnClick();
            } else if (viewId == R.id.btn_getDatasize) {
                // Only sent while isConnected is true. The answer is shown by the DATASIZE case of
                // onSetRespond.
                if (kmhelperGlobal.getInstance().isConnected()) {
                    kmhelperGlobal.getPrintSync().m_printer.QueryDatasize();
                }
            } else if (viewId == R.id.btn_getParam) {
                btnPrinterParamOnClick();
            } else if (viewId == R.id.btn_getBattery) {
                btnBatteryOnClick();
            } else if (viewId == R.id.btn_setMtu) {
                // Requests the BLE MTU set in blePckSizeOnClick (20 to 512), but only when a GATT
                // connection exists.
                if (BleService.bluetoothGatt != null)
                    BleService.bluetoothGatt.requestMtu(PrinterBLE.BLEPCKSIZENEED);
            }
        }
    };

    /**
     * Time of the last accepted press for each switch, in milliseconds, used to ignore quick
     * repeat taps.
     */
    long lastBluePressTime = 0;
    long lastConnectPressTime = 0;

    /**
     * 切换蓝牙状态
     */
    private void changeBluetooth() {
        // A press within 1000 ms of the last accepted one is dropped. Example: accepted at t=5000,
        // dropped at t=5600, accepted at t=6100. Only accepted presses update the timestamp.
        if (System.currentTimeMillis() - lastBluePressTime < 1000)
            return;
        lastBluePressTime = System.currentTimeMillis();

        if (blueadapter != null) {
            // Any state other than STATE_ON, including STATE_TURNING_ON, asks BluetoothUtils to
            // open the adapter with request code VV_OPENADAPTER; STATE_ON turns it off.
            if (blueadapter.getState() != BluetoothAdapter.STATE_ON) {
                BluetoothUtils.bluetoothAdapterOpen(m_context, KMConfig.VV_OPENADAPTER);
            } else {
                blueadapter.disable();
            }
        }
        // Redraws at once, but enable and disable finish later. The final state is drawn when the
        // adapterstatus broadcast reaches the receiver.
        showSwitchStatus();
    }

    private boolean bChangeClick = false;
    private void changeConnection() {

        if (bChangeClick){
            KMToast.show("正在处理中");
            return;
        }
        bChangeClick = true;

        // Closes an open printer. Otherwise it calls SyncOpenPrinter, which returns as soon as its
        // worker thread starts.
        if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
            KMToast.show("正在关闭打印机");

            kmhelperGlobal.getPrintSync().closePrinter();
        } else {
            SyncOpenPrinter();
        }
        bChangeClick = false;
    }

    /**
     * Set on the UI thread and cleared by the worker thread at the end of each connect path, so a
     * tap during a connect only shows a toast.
     */
    private boolean m_doconnecting = false;

    private void SyncOpenPrinter() {

        if (m_doconnecting) {
            KMToast.show("正在联接中!");
            return;
        }
        m_doconnecting = true;

        PrinterDevice p = kmhelperGlobal.getInstance().getDevice();
        // With no device saved, selectPrinter("", true) chooses one and the no-argument
        // openPrinter connects it. An unsupported result ends early and clears the flag.
        if (p == null) { // 没有设置过打印机，出现选择界面
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Clog.v("选择常规打印机");
                    PrinterType pt = kmhelperGlobal
                            .getPrintSync().selectPrinter("", true);
                    if (!SupportedPrinters.isPrinter(pt)) {
                        KMToast.show("未选择打印机：" + pt.toString());
                        m_doconnecting = false;
                        return;
                    }
                    Clog.v("连接打印机");
                    PrintResult r = kmhelperGlobal
                            .getPrintSync().openPrinter();
                    if (r != PrintResult.IsOK) {
                        KMToast.show("打印机联接未成功");
                    } else {
                        KMToast.show("打印机联接成功");
                    }

                    m_doconnecting = false;
                }
            }).start();
        } else {
            // With a saved device, the device is read again on the worker thread and opened
            // directly.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Clog.v("同步联接");
                    PrinterDevice p = kmhelperGlobal
                            .getInstance().getDevice();
                    PrintResult r = kmhelperGlobal
                            .getPrintSync().openPrinter(p);
                    if (r != PrintResult.IsOK) {
                        KMToast.show("打印机联接未成功");
                    } else {
                        KMToast.show("打印机联接成功");
                    }
                    // what = 0 makes mOnSelected only call showSwitchStatus on its own thread. The
                    // no-device path sends no such message, so its display updates depend on the
                    // connection broadcast.
                    mOnSelected.sendEmptyMessage(0);

                    m_doconnecting = false;
                }
            }).start();
        }
    }

    /**
     * 去设置打印质量
     */
    private void printQualityOnClick() {
        // Opens a list of printQualityList entries; the chosen position goes to
        // PrintQualityItemClicker.
        kmhelperGlobal kmcfg = kmhelperGlobal.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context); // 定义个弹出框
        builder.setTitle(R.string.printersetquality)
                .setAdapter(new ParamAdapter(kmcfg.printQualityList), new PrintQualityItemClicker())
                .show();
    }

    /**
     * Adapts a string array to the AlertDialog item list and reuses convertView when one is given.
     * A position past the end of the array gets an empty label instead of throwing.
     */
    private class ParamAdapter extends BaseAdapter {
        private String[] paramArray;

        private ParamAdapter(String[] paramArray) {
            this.paramArray = paramArray;
        }

        @Override
        public int getCount() {
            return paramArray.length;
        }

        @Override
        public Object getItem(int i) {
            return paramArray[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Inflated with a null parent, so no layout params from the list are applied.
                view = LayoutInflater.from(m_context).inflate(R.layout.dialog_printersetting_listitem_param, null);
            }
            TextView tvParam = view.findViewById(R.id.tv_param);
            String param = "";
            if (paramArray != null && paramArray.length > i) {
                param = paramArray[i];
            }
            tvParam.setText(param);
            return view;
        }
    }

    private class PrintQualityItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 0 是无
            kmhelperGlobal.getInstance().printQuality = which - 1;
            btnPrintQuality.setText(kmhelperGlobal.getInstance().getPrintQualityStr());
        }
    }

    /**
     * 去设置自动打印机标签出纸类型
     */
    private void gapTypeOnClick() {
        kmhelperGlobal kmcfg = kmhelperGlobal.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context); // 定义个弹出框
        builder.setTitle(R.string.printersetgaptype)
                .setAdapter(new ParamAdapter(kmcfg.gapTypeList), new GapTypeItemClicker())
                .show();
    }

    private class GapTypeItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            kmhelperGlobal kmcfg = kmhelperGlobal.getInstance();
            // Same offset as quality: list position 0 is stored as -1.
            kmcfg.gapType = which - 1;
            btnGapType.setText(kmcfg.getPrintGaptypeStr());
        }
    }

    /**
     * 打印深浅
     */
    private void printDensityOnClick() {
        kmhelperGlobal kmcfg = kmhelperGlobal.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context); // 定义个弹出框
        builder.setTitle(R.string.printersetdensity)
                .setAdapter(new ParamAdapter(kmcfg.printDensityList), new PrintDensityItemClicker())
                .show();
    }

    private class PrintDensityItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            kmhelperGlobal instance = kmhelperGlobal.getInstance();

            // Density goes through setDensity rather than a direct field write, still with the
            // minus-one offset.
            instance.setDensity(which - 1);

            btnPrintDensity.setText(instance.getPrintDensityStr());
        }
    }

    /**
     * 打印速度
     */
    private void printSpeedOnClick() {
        kmhelperGlobal kmcfg = kmhelperGlobal.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context); // 定义个弹出框
        builder.setTitle(R.string.printersetspeed)
                .setAdapter(new ParamAdapter(kmcfg.printSpeedList), new PrintSpeedItemClicker())
                .show();
    }

    private class PrintSpeedItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            kmhelperGlobal instance = kmhelperGlobal.getInstance();

            // Same minus-one offset: position 1 stores 0.
            instance.printSpeed = which - 1;

            btnPrintSpeed.setText(instance.getPrintSpeedStr());
        }
    }
    /**
     * 获取打印机参数
     */
    private void btnPrinterParamOnClick() {
        // NoConnected shows a toast and returns true when no printer is open.
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        // The four queries run one after another on a worker thread, off the UI thread. The
        // DENSITY, GAPTYPE and SPEED cases of onSetRespond refresh the buttons from the global
        // instance.
        new Thread(new Runnable() {

            @Override
            public void run() {
                PrinterBaseSync printerbase = kmhelperGlobal.getInstance().getPrinter();
                if (printerbase != null) {
                    printerbase.QueryParams();
                    printerbase.QueryDensity();
                    printerbase.QueryGaptype();
                    printerbase.QuerySpeed();
                }
            }
        }).start();
    }

    private void blePckSizeOnClick() {
        // Accepts only whole numbers from 20 to 512. Example: "600" gets a range toast and "abc"
        // is caught as a NumberFormatException; both return false. Only valid input changes
        // BLEPCKSIZENEED and the label.
        String pcksize = PrinterBLE.BLEPCKSIZENEED + "";
        new DialogEditText(m_context, "设置BLE包长", pcksize, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String retstr) {
                try {
                    int ij = Integer.parseInt(retstr);
                    if (ij >= 20 && ij <= 512) {
                        PrinterBLE.BLEPCKSIZENEED = ij;
                        btnBlePckSize.setText("BLE包长=" + retstr);

                        return true;
                    }
                    KMToast.show("包长不合法");
                } catch (Exception e) {
                    KMToast.show("包长不合法");
                }

                return false;
            }
        }).show();
    }

    private void bleDelayOnClick() {
        String printdelay = PrinterBLE.BLEPRINTDELAY + "";
        new DialogEditText(m_context, "设置BLE延时", printdelay, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String retstr) {
                try {
                    int ij = Integer.parseInt(retstr);
                    // Accepts 10 to 1000 inclusive. Example: "5" and "2000" are rejected and
                    // BLEPRINTDELAY keeps its old value.
                    if (ij >= 10 && ij <= 1000) {
                        PrinterBLE.BLEPRINTDELAY = ij;
                        btnPrintDelay.setText("BLE延时=" + retstr);

                        return true;
                    }
                    KMToast.show("延时不合法【10~1000】");
                } catch (Exception e) {
                    KMToast.show("延时不合法");
                }

                return false;
            }
        }).show();
    }

    private void btnVersionOnClick() {
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The synchronous query result is only logged. tv_version changes only through the
                // VERSION case of onSetRespond.
                Clog.v("询问打印机版本：[%s]", kmhelperGlobal.getInstance().getPrinter().QueryVersionSync());
            }
        }).start();
    }

    private void btnBatteryOnClick() {
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Two synchronous queries in a row on the worker thread; both results are only
                // logged.
                Clog.v("打印机电量：" + kmhelperGlobal.getInstance().getPrinter().QueryBatterySync());
                Clog.v("打印机浓度："+ kmhelperGlobal.getInstance().getPrinter().QueryDensitySync());
            }
        }).start();
    }

    private void btnStatusOnClick() {
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                PrinterStatus status = kmhelperGlobal.getInstance()
                        .getPrinter().QueryStatusSync();
                Clog.v("询问打印机状态应答：" + status.toString());
            }
        }).start();
    }

    /**
     * Returns true, after showing a "please connect" toast, when the printer is not open. Callers
     * stop on true.
     */
    private boolean NoConnected() {
        if (!kmhelperGlobal.getPrintSync().isPrinterOpen()) {
            KMToast.show(R.string.pleaseconnectprinter);
            return true;
        }
        return false;
    }

    /**
     * Any nonzero what means "switch printer" and 0 means "refresh switches"; the item listener
     * sends this value, the connect thread sends 0.
     */
    private static final int MSG_CHANGEPRINTER = 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * handleMessage runs there even for messages sent from the connect worker thread.
     */
    private Handler mOnSelected = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 0) {
                Clog.v("关闭原打印机，切换新打印机");
                PrinterDevice pdold = (PrinterDevice) msg.obj;
                // Copies the chosen name, address and address type. The old connection is closed
                // before the global device and the print sync printer are replaced; the new
                // printer is not opened here.
                PrinterDevice pdnew = new PrinterDevice(pdold.getName(), pdold.getAddr(), pdold.getAddressType());
                // 关闭原先打印机的连接
                if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
                    kmhelperGlobal.getPrintSync().closePrinter();
                }
                kmhelperGlobal.getInstance().getDevice().assign(pdnew);
                kmhelperGlobal.getPrintSync().setPrinter(pdnew);
                Clog.v("更换打印机" + pdnew.getName());

                kmhelperGlobal.getInstance();
                kmhelperGlobal.sendBroadcastNewName(pdnew.getName());
            } else {
                showSwitchStatus();
            }
        }
    };

    /**
     * 刷新打印机连接信息及连接、蓝牙开关的显示
     */
    private void showSwitchStatus() {
        // Teal means connected, or adapter enabled; white means the opposite. Without an adapter,
        // switch_adapter is disabled and keeps its current image.
        String pn = kmhelperGlobal.getInstance().getPrinterConnInfo();
        tv_Printer.setText(pn);
        Bitmap bmpLine;
        if (kmhelperGlobal.getInstance().isConnected()) {
            bmpLine = KMBitmap.loadBmpFromResource(R.drawable.pcircle_teal);
        } else
            bmpLine = KMBitmap.loadBmpFromResource(R.drawable.pcircle_white);
        switch_open.setImageBitmap(bmpLine);

        if (blueadapter == null) {
            switch_adapter.setEnabled(false);
        } else {
            switch_adapter.setEnabled(true);
            if (blueadapter.isEnabled()) {
                bmpLine = KMBitmap.loadBmpFromResource(R.drawable.pcircle_teal);
            } else {
                bmpLine = KMBitmap.loadBmpFromResource(R.drawable.pcircle_white);
            }
            switch_adapter.setImageBitmap(bmpLine);
        }
    }

//////////////////////// 以下是广播获取///////////////////////////////////////////////

    public void onSetProgress(PrintProgress prog, Object obj) {
    }

    /**
     * Only the status text is shown; obj is ignored.
     */
    public void onSetStatus(PrinterStatus status, Object obj) {
        if (status == null) return;
        tv_status.setText(status.toString());
    }

    /**
     * BATTERY, VERSION, DATASIZE and the buffer, cancel and ack cases show obj as text. The
     * setting cases ignore obj and read the current value from the global instance.
     */
    public void onSetRespond(PrinterRespond resp, Object obj) {
        if (resp == null) return;

        kmhelperGlobal instance = kmhelperGlobal.getInstance();
        switch (resp) {
            case BATTERY:
                tv_battery.setText(String.valueOf(obj));
                break;
            case DENSITY:
                btnPrintDensity.setText(instance.getPrintDensityStr());
                break;
            case SPEED:
                btnPrintSpeed.setText(instance.getPrintSpeedStr());
                break;
            case QUALITY:
                btnPrintQuality.setText(instance.getPrintQualityStr());
                break;
            case GAPTYPE:
                btnGapType.setText(instance.getPrintGaptypeStr());
                break;
            case VERSION:
                tv_version.setText(String.valueOf(obj));
                break;
            case DATASIZE:
                tv_datasize.setText(String.valueOf(obj));
                break;
            case BUFFERSIZE:
                tv_buffersize.setText(String.valueOf(obj));
                break;
            case BUFFERENOUGH:
                tv_bufferenough.setText(String.valueOf(obj));
                break;
            case CANCELED:
                tv_canceled.setText(String.valueOf(obj));
                break;
            case ACK:
                tv_ack.setText(String.valueOf(obj));
                break;
            // Sets tv_Printer, then showSwitchStatus sets the same text again and redraws both
            // switches.
            case NAME: {
                String pn = kmhelperGlobal.getInstance().getPrinterConnInfo();
                tv_Printer.setText(pn);
                showSwitchStatus();
            }
        }
    }

    /**
     * Ignores dev and status and redraws from the global connection info.
     */
    public void onSetConnStatus(PrinterDevice dev, PrinterConnStatus status) {
        String pn = kmhelperGlobal.getInstance().getPrinterConnInfo();
        tv_Printer.setText(pn);
        showSwitchStatus();
    }

    /**
     * Static so that unregisterBroadcastReceiver can reach the registered receiver whichever
     * instance registered it.
     */
    static BroadcastReceiver printerBroadcastReceiver;

    private void registerBroadcastReceiver() {
        if (ccReg != 0) return;

        IntentFilter bfilter = new IntentFilter();
        // Five custom actions plus ACTION_FOUND; the last feeds SPP discovery results into
        // listSPP.
        bfilter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        bfilter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        bfilter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        bfilter.addAction("com.brabevia.kmlib.kmhelper.printer.progresss");
        bfilter.addAction("com.brabevia.kmeditor.adapterstatus");
        // 注册广播
        bfilter.addAction(BluetoothDevice.ACTION_FOUND);

        printerBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    PrinterDevice pi = (PrinterDevice) intent.getParcelableExtra("dev");
                    // Each enum is rebuilt from the ordinal in "value"; a missing extra gives
                    // ordinal 0, the first constant, and an ordinal past the end throws
                    // ArrayIndexOutOfBoundsException.
                    PrinterConnStatus status = PrinterConnStatus.values()[intent.getIntExtra("value", 0)];

                    onSetConnStatus(pi, status);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    PrinterDevice pi = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterStatus status = PrinterStatus.values()[intent.getIntExtra("value", 0)];
                    // The payload is read as a String extra named "obj" and passed on as the
                    // handler's obj.
                    String strstatus = intent.getStringExtra("obj");
                    onSetStatus(status, strstatus);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    PrinterDevice pi = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterRespond resp = PrinterRespond.values()[intent.getIntExtra("value", 0)];
                    String respstr = intent.getStringExtra("obj");
                    onSetRespond(resp, respstr);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progresss".equals(action)) {
                    PrinterDevice pi =(PrinterDevice)intent.getParcelableExtra("dev");
                    PrintProgress status = PrintProgress.values()[intent.getIntExtra("value", 0)];
                    String progstr = intent.getStringExtra("obj");
                    onSetProgress(status, progstr);
                } else if ("com.brabevia.kmeditor.adapterstatus".equals(action)) {
                    // Adapter state changes: enabled or disabled closes DialogWaiting and redraws;
                    // the in-between states only show a toast.
                    AdapterInfo info = AdapterInfo.values()[intent.getIntExtra("value", 0)];
                    switch (info) {
                        case AdapterEnabled:
                            Clog.v("UUUUUUU----- 蓝夜适配器打开了！！");
                            KMToast.show("蓝牙被打开了");

                            showSwitchStatus();
                            DialogWaiting.Hide();
                            try {
                                // Rebuilds the current page, which reloads bonded devices and
                                // restarts discovery or a BLE scan; any exception is caught and
                                // ignored.
                                changePage(iPage); // 需要显示已打开的SPP或BLE
                            } catch (Exception e){ }

                            break;
                        case AdapterDisabled:
                            Clog.v("UUUUUUU----- 蓝夜适配器关闭了！！");
                            KMToast.show("--蓝牙被关闭");
                            DialogWaiting.Hide();
                            showSwitchStatus();
                            break;
                        case AdapterEnabling:
                            KMToast.show("--UU蓝牙正在打开中");
                            break;
                        case AdapterDisabling:
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    doFindedSppDevice(intent);
                }
            }
        };

        // Registered on m_context; regContext keeps it so a later instance unregisters from the
        // same context.
        m_context.registerReceiver(printerBroadcastReceiver, bfilter);

        ccReg++;
        regContext = m_context;
        Clog.v("注册打印机设置广播服务");
    }

    /**
     * Does nothing when ccReg is zero, so an extra call after the dialog is gone cannot unregister
     * twice.
     */
    private void unregisterBroadcastReceiver() {
        if (ccReg > 0) {
            regContext.unregisterReceiver(printerBroadcastReceiver);
            Clog.v("注销打印机设置广播服务");
            ccReg--;
        }
    }

    private BluetoothAdapter blueadapter;
    /**
     * 当前页码
     */
    private static final String CURRENTPAGE = "CURRENTPRINTERCATEGORY";
    /**
     * 标志各种类别打印机
     */
    private static final int CATEGORY_SPPPRINTER = 0;
    private static final int CATEGORY_BLEPRINTER = 1;

    List<BeanPrinter> listSPP = null;
    List<BeanPrinter> listBLE = null;
    private KMPrinterAdapter listAdapter;
    private DialogPrinterAdapter printerAdapter;

    /**
     * Creates the lists on first use. Each call clears the chosen page's list, builds a new
     * KMPrinterAdapter for it and starts the search for that page. Any other value only changes
     * iPage.
     */
    private void changePage(int iCategory) {
        if (listSPP == null) listSPP = new ArrayList<BeanPrinter>();
        if (listBLE == null) listBLE = new ArrayList<BeanPrinter>();

        if (printerAdapter == null) printerAdapter = new DialogPrinterAdapter();

        iPage = iCategory;

        switch (iCategory) {
            case CATEGORY_SPPPRINTER: {
                // 显示在列表中
                listSPP.clear();
                listAdapter = new KMPrinterAdapter(m_context);
                listAdapter.setData(listSPP);
                pr_list.setAdapter(listAdapter);
                // Bonded devices are added first, so discovery results that match one by name and
                // address are skipped in doFindedSppDevice.
                loadBondedDevice();
                searchSPPdevices();
            }
            break;
            case CATEGORY_BLEPRINTER: {
                // 显示在列表中
                listBLE.clear();
                listAdapter = new KMPrinterAdapter(m_context);
                listAdapter.setData(listBLE);
                pr_list.setAdapter(listAdapter);
                searchBleDevice();
            }
            break;
            default:
                break;
        }
    }

    // 加载已绑定的设备
    private boolean loadBondedDevice() {
        // Runs right after listSPP.clear(), so the list starts with exactly the bonded set.
        listSPP.addAll(BluetoothUtils.ListBondedDevices(blueadapter));
        listAdapter.setData(listSPP);
        listAdapter.notifyDataSetInvalidated();
        pr_list.setDividerHeight(0);

        return true;
    }

    /**
     * 查找BLUETOOTH打印机
     */
    private void searchSPPdevices() {

        if (blueadapter != null) {
            // Cancelling first restarts discovery even if a scan was already running; each device
            // found comes back as an ACTION_FOUND broadcast.
            blueadapter.cancelDiscovery();
            blueadapter.startDiscovery();
        }
    }

    /**
     * Stops discovery before connecting. The address type comes from the page: BLE on the BLE
     * page, SPP otherwise.
     */
    private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            blueadapter.cancelDiscovery();

            BeanPrinter pb = (BeanPrinter) ((ListView) parent).getItemAtPosition(position);
            PrinterDevice pd = new PrinterDevice(pb.name, pb.address, iPage == CATEGORY_BLEPRINTER ? AddressType.BLE : AddressType.SPP);

            Clog.v("选择=" + pd.toString());

            if (mOnSelected != null) {

                // Sent as MSG_CHANGEPRINTER, so handleMessage takes the switch-printer branch with
                // pd in obj.
                Message msg = new Message();
                msg.what = MSG_CHANGEPRINTER;
                msg.obj = pd;
                mOnSelected.sendMessage(msg);
            }
        }
    };

    /**
     * Skips devices with no name, LE-only devices, and any name and address pair already listed;
     * dual-mode devices are kept.
     */
    private void doFindedSppDevice(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device == null) return;
        if (device.getName() == null) return;
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
            return; // 低功耗不能再加入到SPP里
        // Linear scan for an entry with the same name and address; one match ends the method
        // without adding.
        for (int i = 0; i < listSPP.size(); i++) {

            if (device.getName().equals(listSPP.get(i).name)
                    && device.getAddress().equals(listSPP.get(i).address)) {
                return;
            }
        }
        BeanPrinter printBean = new BeanPrinter();
        printBean.name = device.getName();
        printBean.address = device.getAddress();
        printBean.img = R.drawable.printer2;
        listSPP.add(printBean);
        // Only new SPP entries reach this line; bonded entries stay in place.
        listAdapter.notifyDataSetInvalidated(); // 更新原来的绑定了的
    }

    /**
     * Turns each JSON object's name and address into a map with the printer1 image. A missing key
     * makes getString throw JSONException, and the whole call fails.
     */
    static List<Map<String, Object>> getData(JSONArray arr) throws JSONException {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        int len = arr.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = arr.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", item.getString("name"));
            map.put("address", item.getString("address"));
            map.put("img", R.drawable.printer1);
            data.add(map);
        }
        return data;
    }

    /**
     * The PrinterBLE instance is fetched once. The callback must be set before scan() so results
     * reach BLEdeviceFound.
     */
    private void searchBleDevice() {
        if (share == null) {
            share = PrinterBLE.getInstance();
        }
        setBLECallBack();
        share.scan();
    }

    private void setBLECallBack() {
        // API 21 and up use ScanCallback, and API 18 to 20 use LeScanCallback. Below API 18 no
        // callback is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            share.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    BLEdeviceFound(device, rssi);
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    BLEdeviceFound(device, rssi);
                }
            };
        }
    }

    /**
     * One counter shared by all repeat sightings of already listed devices, whichever device they
     * come from.
     */
    int theSameCount;
    private PrinterBLE share;

    private void BLEdeviceFound(BluetoothDevice device, int rssi) {

        // A device is new when the list is empty or its address is not yet known. Adding to
        // PrinterBLE and listBLE happens on the UI thread.
        if (share.bleDevicelist.size() <= 0 || !share.bleDeviceaddrs.contains(device.getAddress())) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrinterDevice bleDevice = new PrinterDevice(device, rssi);
                    share.addDevice(bleDevice);

                    BeanPrinter printB = new BeanPrinter();
                    printB.name = device.getName();
                    printB.address = device.getAddress();
                    // The name can be null for devices that report none; the address is always
                    // set.
                    listBLE.add(printB);

                    listAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // Only every 31st repeat sighting updates the entry. Example: the counter goes from 30
            // to 31, passes the limit, resets to 0, and that device's RSSI is refreshed.
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                // The index is looked up on the callback thread and reused in bleDevicelist, so
                // the two lists must hold matching entries at the same positions.
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //有的话还要设置一下Rssi
                        PrinterDevice bleDevice = share.bleDevicelist.get(index);
                        bleDevice.setDetail(device, rssi);

                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
