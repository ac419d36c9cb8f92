/*
 * Holds the app-wide printer state: the selected PrinterDevice, the print settings, the copy count
 * and the receivers for printer and Bluetooth broadcasts. initEnvironmenet loads the device and
 * settings from KMini, saveIni writes them back under the same keys, and getPrintParam turns the
 * settings into the Bundle a print job reads. initServer registers the receivers and starts the
 * async service and the monitor thread; stopServer stops the thread and unregisters the receivers.
 * The KMPrintSync is built lazily with whatever theActivity holds at that moment, and the static
 * senders do nothing while theActivity is null.
 */
package com.brabevia.kmlib.kmhelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.dialog.DialogPrinterSetting;
import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;

/**
 * 打印机的全局设置与状态：当前打印机、打印参数、份数，以及打印机广播的收发
 */
public class kmhelperGlobal {

    public enum PAGERANGE {PAGEALL, PAGECUR, PAGELIST}

    /**
     * Created on the first getInstance call; the static fields below are shared by every caller.
     */
    private static kmhelperGlobal instance;
    /**
     * Built once by getPrintSync. initEnvironmenet points it at a newly loaded device when it
     * already exists.
     */
    private static KMPrintSync printSync;
    private static KMBroadcastReceiver connectReceiver;
    private static ReceiverBluetooth bluetoothReceiver;
    private static ImageView statusView;
    /**
     * The activity the receivers were registered on, kept apart from theActivity so stopServer
     * unregisters from the right one even after theActivity has been replaced.
     */
    private static Activity receiverActivity;

    /**
     * Context for the lazily built print sync and for every broadcast sent by send;
     * initEnvironmenet, initServer and setPrintHandler each replace it.
     */
    public Activity theActivity;
    /**
     * initEnvironmenet replaces this object rather than changing it, so any holder of the old
     * reference has to be handed the new one, as is done for printSync.
     */
    private PrinterDevice device = new PrinterDevice();

    public int printCopy = 1;
    /**
     * incDensity and decDensity keep this within 1 to 15; setDensity stores any value unchecked.
     */
    public int printDensity = 5;
    public int printQuality = 2;
    /**
     * Kept one-based: getPrintParam sends printSpeed - 1, and a value of 0 or less leaves the
     * speed out of the bundle.
     */
    public int printSpeed = 2;
    public int gapType = 2;
    // 打印参数的名称列表，第0项为标题
    public String[] printQualityList = null;
    public String[] printDensityList = null;
    public String[] printSpeedList = null;
    public String[] gapTypeList = null;

    public static kmhelperGlobal getInstance() {
        if (instance == null)
            instance = new kmhelperGlobal();
        return instance;
    }

    public static KMPrintSync getPrintSync() {
        if (printSync == null) {
            // Uses the same static KMBroadcastReceiver callback that initServer hands to the async
            // service, so sync and async printing report to one callback.
            printSync = new KMPrintSync(getInstance().theActivity, KMBroadcastReceiver.mKMPrinterCallback);
            printSync.setPrinter(getInstance().device);
        }
        return printSync;
    }

    /**
     * 读取保存的打印机和打印参数
     */
    public void initEnvironmenet(Activity activity) {
        theActivity = activity;
        KMini ini = KMini.getInstance();
        String name = ini.getString("PREVPrinterName", "");
        String mac = ini.getString("PREVPrinterMac", "");
        // Falls back to SPP when no type was saved; with no saved printer, name and address are
        // empty strings.
        AddressType type = ini.getEnum(AddressType.values(), "PREVAddressType", AddressType.SPP);
        device = new PrinterDevice(name, mac, type);
        device.checkType();
        printQuality = ini.getInt("PrintQuality", printQuality);
        printDensity = ini.getInt("PrintDensity", printDensity);
        printSpeed = ini.getInt("PrintSpeed", printSpeed);
        gapType = ini.getInt("GapType", gapType);
        // These BLE settings are static fields on PrinterBLE, so loading them here changes them
        // for all code that reads them.
        PrinterBLE.BLEPCKSIZENEED = ini.getInt("BlePckSize", PrinterBLE.BLEPCKSIZENEED);
        PrinterBLE.BLEPRINTDELAY = ini.getInt("BleDelay", PrinterBLE.BLEPRINTDELAY);
        // When the sync does not exist yet, getPrintSync attaches the new device as it builds it.
        if (printSync != null) printSync.setPrinter(device);
    }

    /**
     * 注册打印机和蓝牙的广播接收器，启动异步打印服务和自动重连监视
     */
    public void initServer(Activity activity) {
        theActivity = activity;
        // Drops any earlier registration first, so calling initServer again, for example from a
        // new activity, does not leave a second set of receivers registered.
        stopServer();
        receiverActivity = activity;
        connectReceiver = new KMBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(KMBroadcastReceiver.BROADCAST_BLUEPRINTER_CONNECT);
        filter.addAction(KMBroadcastReceiver.BROADCAST_BLUEPRINTER_DISCONNECT);
        filter.addAction(KMBroadcastReceiver.BROADCAST_GOTOACTIVITY);
        filter.addAction(KMBroadcastReceiver.BROADCAST_RECVNETWORKMSG);
        filter.addAction(KMBroadcastReceiver.BORADCAST_ADAPTERSTATUS);
        activity.registerReceiver(connectReceiver, filter);

        bluetoothReceiver = new ReceiverBluetooth(null);
        IntentFilter btfilter = new IntentFilter();
        btfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        btfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        btfilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        activity.registerReceiver(bluetoothReceiver, btfilter);

        IKMPrinterAsync.Factory.getInstance().do_init(activity, KMBroadcastReceiver.mKMPrinterCallback);
        ThreadAutoMonitorPrinter.startThread();
    }

    public static void stopServer() {
        ThreadAutoMonitorPrinter.stopThread();
        Activity act = receiverActivity;
        // If the first unregister throws, the second one is skipped, but all three fields are
        // still cleared below.
        try {
            if (act != null && connectReceiver != null) act.unregisterReceiver(connectReceiver);
            if (act != null && bluetoothReceiver != null) act.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            Clog.v(e.getMessage());
        }
        connectReceiver = null;
        bluetoothReceiver = null;
        receiverActivity = null;
    }

    public void saveIni() {
        KMini ini = KMini.getInstance();
        ini.putInt("PrintQuality", printQuality);
        ini.putInt("PrintDensity", printDensity);
        ini.putInt("PrintSpeed", printSpeed);
        ini.putInt("GapType", gapType);
        ini.putInt("BlePckSize", PrinterBLE.BLEPCKSIZENEED);
        ini.putInt("BleDelay", PrinterBLE.BLEPRINTDELAY);
        // Saved under the PREV keys that initEnvironmenet reads, so the same printer is selected
        // on the next start.
        ini.putStr("PREVPrinterName", device.getName());
        ini.putStr("PREVPrinterMac", device.getAddr());
        ini.putEnum("PREVAddressType", device.getAddressType());
        ini.commit();
    }

    public PrinterDevice getDevice() {
        return device;
    }

    public PrinterBaseSync getPrinter() {
        return getPrintSync().m_printer;
    }

    public boolean isConnected() {
        return getPrintSync().isPrinterOpen();
    }

    public void setConnectType(AddressType type) {
        device.setAddressType(type);
    }

    public String getPrinterConnInfo() {
        String s = device.getName() + "(" + device.getAddr() + ")\n" + device.getAddressType();
        return s + (isConnected() ? "已连接" : "未连接");
    }

    /**
     * 打印参数：总页数，打印方向，缓存序号
     */
    public Bundle getPrintParam(int pages, int direction, int buffer) {
        // A key is written only when its value is set, so the encoder's own defaults apply to
        // missing keys; printCopy never goes into the bundle and copies is always 1. Example:
        // pages 1, direction 0, buffer -1 with the default settings gives PRINT_DENSITY 5,
        // PRINT_QUALITY 2, PRINT_SPEED 1, GAP_TYPE 2 and PRINT_COPIES 1.
        Bundle pb = new Bundle();
        if (buffer >= 0) pb.putInt("BUFFER_INDEX", buffer);
        if (printDensity >= 0) pb.putInt("PRINT_DENSITY", printDensity);
        if (printQuality >= 0) pb.putInt("PRINT_QUALITY", printQuality);
        if (printSpeed > 0) pb.putInt("PRINT_SPEED", printSpeed - 1);
        if (gapType >= 0) pb.putInt("GAP_TYPE", gapType);
        if (direction != 0) pb.putInt("PRINT_DIRECTION", direction);
        if (pages > 1) pb.putInt("PRINT_PAGES", pages);
        pb.putInt("PRINT_COPIES", 1);
        return pb;
    }

    public int getCopy() {
        return printCopy;
    }

    public void setCopy(int copy) {
        // Values below 1 become 1. Unlike incCopy, which stops at 99, there is no upper limit
        // here.
        printCopy = copy < 1 ? 1 : copy;
    }

    public void incCopy() {
        if (++printCopy > 99) printCopy = 99;
    }

    public void decCopy() {
        if (--printCopy < 1) printCopy = 1;
    }

    public int getDensity() {
        return printDensity;
    }

    public void setDensity(int density) {
        printDensity = density;
    }

    public void incDensity() {
        if (++printDensity > 15) printDensity = 15;
    }

    public void decDensity() {
        if (--printDensity < 1) printDensity = 1;
    }

    /**
     * Returns the plain number, whereas getPrintDensityStr looks the value up in printDensityList.
     */
    public String getDensityName() {
        return String.valueOf(printDensity);
    }

    public String getPrintQualityStr() {
        return nameOf(printQualityList, printQuality);
    }

    public String getPrintDensityStr() {
        return nameOf(printDensityList, printDensity);
    }

    public String getPrintSpeedStr() {
        return nameOf(printSpeedList, printSpeed);
    }

    public String getPrintGaptypeStr() {
        return nameOf(gapTypeList, gapType);
    }

    private static String nameOf(String[] list, int value) {
        // The index is value + 1 because entry 0 of each list is the title. A missing list or an
        // index out of range falls back to the number: printQuality 2 with a 4-entry list returns
        // list[3], but with 3 entries it returns "2".
        if (list != null && value + 1 >= 0 && value + 1 < list.length) return list[value + 1];
        return String.valueOf(value);
    }

    public void showPrinterSetting(Activity activity) {
        DialogPrinterSetting.show(activity);
    }

    /**
     * 在状态栏的图标上显示打印机连接状态
     */
    public void setPrintHandler(Activity activity, ImageView imageView) {
        theActivity = activity;
        // Kept in a static field so the static _showPrinterStatus can refresh it later without
        // being handed the view.
        statusView = imageView;
        _showPrinterStatus();
    }

    public static void _showPrinterStatus() {
        // Shows teal while the print sync reports the printer open and white otherwise. Does
        // nothing until setPrintHandler supplies a view, and may build the print sync on first
        // use.
        if (statusView != null)
            statusView.setImageResource(getInstance().isConnected() ? R.drawable.pcircle_teal : R.drawable.pcircle_white);
    }

    public static void sendBroadcastConnect(String name, String address, AddressType type) {
        Intent intent = new Intent(KMBroadcastReceiver.BROADCAST_BLUEPRINTER_CONNECT);
        intent.putExtra("device", name);
        intent.putExtra("address", address);
        // The type travels as its ordinal, so the receiving side has to map it back with the same
        // AddressType order.
        intent.putExtra("type", type.ordinal());
        send(intent);
    }

    public static void sendBroadcastProgress() {
        sendProgress(PrintProgress.RefreshProgress);
    }

    public static void sendBroadcastProgress(boolean printing) {
        sendProgress(printing ? PrintProgress.StartPrint : PrintProgress.EndPrint);
    }

    private static void sendProgress(PrintProgress progress) {
        Intent intent = new Intent(KMBroadcastReceiver.actionPrinterProgress);
        intent.putExtra("value", progress.ordinal());
        // Progress and name broadcasts share the value/obj extras layout; progress sends an empty
        // obj.
        intent.putExtra("obj", "");
        send(intent);
    }

    public static void sendBroadcastNewName(String name) {
        Intent intent = new Intent(KMBroadcastReceiver.actionPrinterRespond);
        intent.putExtra("value", PrinterRespond.NAME.ordinal());
        intent.putExtra("obj", name);
        send(intent);
    }

    public static void sendBroadcastApapterStatus(AdapterInfo info) {
        Intent intent = new Intent(KMBroadcastReceiver.BORADCAST_ADAPTERSTATUS);
        intent.putExtra("value", info.ordinal());
        send(intent);
    }

    private static void send(Intent intent) {
        Activity act = getInstance().theActivity;
        if (act != null) act.sendBroadcast(intent);
    }
}
