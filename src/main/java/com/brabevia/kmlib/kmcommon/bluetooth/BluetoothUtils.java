/*
 * Static helpers wrap the default Android Bluetooth adapter: checking and enabling it, listing
 * bonded devices, resolving addresses, driving pairing through reflection and closing sockets.
 * Bonded devices are sorted into printers by parsing their Bluetooth names: getPrinterType reads a
 * digit serial after the last '-', checks it with a weighted sum, and decodes the link type, Wi-Fi
 * flag and DPI into a PrinterCapability. getMarkCapability and isNameMatched compare that decoding
 * with a six-character mark code, and decodeScannedURL splits scanned QR URLs for one host.
 * getPrinterByName, getFirstPrinter and getAllPrinters build PrinterDevice objects from the bonded
 * printers. A private instance section keeps a context and a receiver between StartSearchPrinter
 * and StopSearchPrinter for a five-second discovery scan.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.brabevia.kmlib.dialog.BeanPrinter;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintAsync.CommandT20;
import com.brabevia.kmlib.kmprintAsync.KMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;
import com.brabevia.kmlib.kmprinter.KMTestStatusCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
    /**
     * Shared logger for this class; createBond writes its failures here, while the other helpers
     * log through Clog.
     */
    public final static KMLog Log = KMLog.getLog("kmlib.BluetoothUtils");

    public static final int BOND_PAIRING_REQUEST = 10000;

    //SPP的UUID，蓝牙连接都必须的
    public static final UUID BLUETOOTH_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //旧版打印机
    private static String LegacyPrinterNames = "";

    /**
     * Returns false when there is no adapter, when it is off, or when any Throwable is raised
     * while asking, so callers never get an exception from this check.
     */
    public static boolean bluetoothAdapterEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Throwable e) {
            Clog.v("BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
        }
        return false;
    }

    /**
     * Launches the system enable-Bluetooth prompt; the user's answer arrives in the activity's
     * onActivityResult under requestCode, so the adapter is not yet on when this returns.
     */
    public static void bluetoothAdapterOpen(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
    }

    /**
     * Returns null in three cases: no adapter, adapter off, or an exception. The first two also
     * leave a message in Utils.g_error for the caller to show, while the exception case only logs.
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Utils.g_error = "无蓝牙设备";
                return null;
            } else if (!adapter.isEnabled()) {
                Utils.g_error = "未开启蓝牙";
                return null;
            }
            return adapter.getBondedDevices();
        } catch (Throwable e) {
            Clog.v("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
            return null;
        }
    }

    /**
     * Never returns null, since a missing or disabled adapter gives an empty set. Any device whose
     * name makes getPrinterType return something other than None is kept, including names with no
     * serial (SPP), checksum failures (Unknown) and legacy names (LSPP).
     */
    public static Set<BluetoothDevice> getBondedPrinters() {
        Set<BluetoothDevice> printers = new HashSet<>();
        Set<BluetoothDevice> devices = getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (isPrinterDevice(device)) {
                    printers.add(device);
                }
            }
        }
        return printers;
    }

    /**
     * Uses the adapter the caller passes and does not check that it is enabled. Devices with an
     * empty name are skipped, and printer.cls keeps its default when the device has no
     * BluetoothClass. No printer filtering is applied here.
     */
    public static List<BeanPrinter> ListBondedDevices(BluetoothAdapter Btadapter) {
        List<BeanPrinter> dataset = new ArrayList<>();
        if (Btadapter == null) {
            return dataset;
        }
        Set<BluetoothDevice> set = Btadapter.getBondedDevices();
        Iterator<BluetoothDevice> iter = set.iterator();
        while (iter.hasNext()) {
            BluetoothDevice device = iter.next();
            String name = device.getName();
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            BeanPrinter printer = new BeanPrinter();
            printer.name = name;
            printer.address = device.getAddress();
            if (device.getBluetoothClass() != null) {
                printer.cls = device.getBluetoothClass().getDeviceClass();
            }

            dataset.add(printer);
        }
        return dataset;
    }

    /**
     * Resolves against the default adapter; a missing adapter and any Throwable while getting it
     * both give null.
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null ? getRemoteDevice(adapter, address) : null;
        } catch (Throwable e) {
            Clog.v("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
            return null;
        }
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter curAdapter, String address) {
        if (curAdapter == null) {
            return null;
        }
        try {
            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
            // address such as "12:34"; the catch turns that into null.
            return curAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            Clog.v("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
        }
        return null;
    }

    public static String getDeviceName(String address) {
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Returns "" when the address cannot be resolved or anything throws; for a resolved device,
     * the result of its own getName() is passed through unchanged.
     */
    public static String getDeviceName(BluetoothAdapter curAdapter, String address) {
        try {
            BluetoothDevice device = BluetoothUtils.getRemoteDevice(curAdapter, address);
            return device != null ? device.getName() : "";
        } catch (Throwable ignored) {

        }
        return "";
    }

    public static int getDeviceBondState(String address) {
        return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * A missing adapter, an unparsable address and any exception all report BOND_NONE, so callers
     * cannot tell "not bonded" from "lookup failed".
     */
    public static int getDeviceBondState(BluetoothAdapter curAdapter, String address) {
        try {
            BluetoothDevice device = BluetoothUtils.getRemoteDevice(curAdapter, address);
            return device != null ? device.getBondState() : BluetoothDevice.BOND_NONE;
        } catch (Throwable ignored) {

        }
        return BluetoothDevice.BOND_NONE;
    }

    /**
     * 配对
     */
    public static boolean createBond(BluetoothDevice device) {
        boolean ret = false;
        try {
            // The method is looked up by name on the device's runtime class and invoked. Any
            // reflective failure is logged and leaves the result false, so false means either
            // refused or never invoked.
            Method createBondMethod = device.getClass().getMethod("createBond");
            ret = (Boolean) createBondMethod.invoke(device);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException |
                 SecurityException | NoSuchMethodException e) {
            Log.d("配对时：" + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean removeBond(BluetoothDevice device) {
        boolean ret = false;
        try {
            // Follows the same reflective pattern as createBond: the result is true only when the
            // invoked removeBond reports success, and failures are logged through Clog and return
            // false.
            Method createBondMethod = device.getClass().getMethod("removeBond");
            ret = (Boolean) createBondMethod.invoke(device);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException |
                 SecurityException | NoSuchMethodException e) {
            Clog.v(e.getMessage());
        }
        return ret;
    }

    public static boolean setPin(BluetoothDevice device, String pin) {
        // Encodes the PIN text as UTF-8 bytes (for example "0000" becomes four 0x30 bytes) before
        // the byte[] overload invokes setPin reflectively.
        return setPin(device, pin.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean setPin(BluetoothDevice device, byte[] pinCode) {
        boolean result = false;

        try {
            // The parameter type byte[].class is needed for getMethod to find the one-argument
            // setPin; if no such method exists, NoSuchMethodException leads to a false result.
            Method setPinMethod = device.getClass().getMethod(
                    "setPin", byte[].class);
            result = (Boolean) setPinMethod.invoke(device, pinCode);

        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException |
                 SecurityException | NoSuchMethodException e) {
            Clog.v(e.getMessage());
        }
        return result;
    }

    public static boolean cancelPairingUserInput(BluetoothDevice device) {
        boolean result = false;
        try {
            // Returns the boolean from the device's cancelPairingUserInput, or false if the lookup
            // or the call fails.
            Method create = device.getClass().getMethod("cancelPairingUserInput");
            result = (Boolean) create.invoke(device);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException |
                 SecurityException | NoSuchMethodException e) {
            Clog.v(e.getMessage());
        }
        return result;
    }

    public static void setPairingConfirmation(BluetoothDevice device, boolean isConfirm) {
        try {
            // getDeclaredMethod searches only the methods declared on the device's exact runtime
            // class, not inherited ones. Every exception, including a missing method, is swallowed
            // and no result is reported.
            Method setPairingConfirmation = device.getClass().getDeclaredMethod("setPairingConfirmation", boolean.class);
            setPairingConfirmation.invoke(device, isConfirm);
        } catch (Exception e) {
        }
    }

    public static boolean cancelBondProcess(BluetoothDevice device) {
        boolean result = false;
        try {
            // Returns the boolean from cancelBondProcess, or false if the reflective lookup or the
            // call fails.
            Method create = device.getClass().getMethod("cancelBondProcess");
            result = (Boolean) create.invoke(device);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException |
                 SecurityException | NoSuchMethodException e) {
            Clog.v(e.getMessage());
        }
        return result;
    }

    /**
     * Closes the input stream, then the output stream, then the socket, each in its own try so
     * that a failure on one still lets the rest close; a null socket is ignored.
     */
    public static void closeSocket(BluetoothSocket sock) {
        if (sock != null) {
            try {
                sock.getInputStream().close();
            } catch (Throwable ignored) {

            }

            try {
                sock.getOutputStream().close();
            } catch (Throwable ignored) {

            }

            try {
                sock.close();
            } catch (Throwable ignored) {

            }
        }
    }


    /*******************************************************************************************************************************************************/
    /***************************************************PrinterType自动搜索**********************************************************************************/
    /*******************************************************************************************************************************************************/
    private Context mContext;
    /**
     * Registered by StartSearchPrinter and unregistered by StopSearchPrinter. Together with
     * mContext it is the only instance state, so a second start before the stop overwrites both.
     */
    private BroadcastReceiver sppReceiver = null;

    /**
     * Runs a Bluetooth discovery on the default adapter and reacts to the first device found. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the main thread.
     */
    private void StartSearchPrinter(Context context) {
        mContext = context;
        // A one-element array lets the anonymous receiver and the timeout runnable share one
        // mutable flag; it becomes false on the first found device and stays false.
        final boolean[] nofound = {true};
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        sppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (nofound[0]) {
                        // The flag is cleared before the probe, so every later ACTION_FOUND
                        // broadcast in this search is ignored.
                        nofound[0] = false;

                        // checkPrinterType opens a connection to the device to classify it, so
                        // discovery is cancelled only after that probe returns.
                        PrinterType printerType = checkPrinterType(device.getName(), device.getAddress());
                        PrinterDevice printer = new PrinterDevice(device.getName(), device.getAddress(), printerType, AddressType.SPP);


                        //停止搜索
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        };
        //注册服务，和广播接收者
        IntentFilter pairFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so that the first ACTION_FOUND cannot
        // arrive unheard.
        mContext.registerReceiver(sppReceiver, pairFilter);
        // Cancelling first stops any scan that is already running, so startDiscovery begins a
        // fresh one.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
        // After 5000 ms, if no device has been found, the scan is stopped, the receiver is removed
        // and a toast is shown; when a device was found, this runnable does nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (nofound[0]) {
                    StopSearchPrinter();
                    KMToast.show("未搜索到附近设备");
                }
            }
        }, 5000);
    }

    /**
     * Must follow StartSearchPrinter, because it uses the context and receiver saved there;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private void StopSearchPrinter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.cancelDiscovery();
        mContext.unregisterReceiver(sppReceiver);
    }

    //停止进行中的搜索
    public static void cancelDiscovery() {
        // Cancels only when a scan is actually running; a missing adapter and any Throwable are
        // ignored.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chooses T10 or T20 for a device. With an open connection the type starts at T10 and switches
     * to T20 if the status callback fires, but the value is read right after the status command is
     * sent, so only a callback that fires before this method returns changes it. Without a
     * connection it falls back to SupportedPrinters.isT10Printer on the name and address.
     */
    private PrinterType checkPrinterType(String printerName, String printerAddress) {
        final PrinterType[] printerType = {PrinterType.T10};
        KMTestStatusCallback stateCallback = new KMTestStatusCallback() {
            @Override
            public void onPrinterStateChange(PrinterDevice device, PrinterStatus event, Object msgObject) {
                printerType[0] = PrinterType.T20;
            }
        };

        PrinterDevice printerDevice = new PrinterDevice(printerName, printerAddress);
        // Sets up the shared PrinterInstance singleton for this device; openConnection,
        // sendBytesData and the delayed close all act on that same instance.
        PrinterInstance.getBluetoothInstance(printerDevice, null, stateCallback);
        boolean isOpenSuccess = PrinterInstance.getInstance().openConnection();
        if (isOpenSuccess) {
            PrinterInstance.getInstance().sendBytesData(CommandT20.CMD_ASK_STATUS);
            //1秒后关闭
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (PrinterInstance.getInstance() != null) {
                        PrinterInstance.getInstance().closeConnection();
                        PrinterInstance.freeInstance();
                    }
                }
            }, 1000);
        } else {
            if (SupportedPrinters.isT10Printer(printerName, printerAddress)) {
                printerType[0] = PrinterType.T10;
            } else {
                printerType[0] = PrinterType.T20;
            }
        }
        return printerType[0];
    }

    /**
     * Maps the major device class to a display label; a class with no case gets the generic
     * unknown label rather than null.
     */
    private String getDevStyle(BluetoothDevice device) {
        String deviceStyle = "";

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        int classType = bluetoothClass.getMajorDeviceClass();
        switch (classType) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                deviceStyle = "音配设备";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                deviceStyle = "电脑";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                deviceStyle = "健康状况";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                deviceStyle = "镜像";
                break;
            case BluetoothClass.Device.Major.MISC:
                deviceStyle = "麦克风";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                deviceStyle = "网络";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                deviceStyle = "外部设备";
                break;
            case BluetoothClass.Device.Major.PHONE:
                deviceStyle = "电话";
                break;
            case BluetoothClass.Device.Major.TOY:
                deviceStyle = "玩具";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                deviceStyle = "穿戴设备";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                deviceStyle = "未知的";
                break;
            default:
                deviceStyle = "未知....";
                break;
        }
        return deviceStyle;
    }

    //没有用
    private String getDevClassName(BluetoothDevice device) {
        String className = "";

        // Uses the full device class (major and minor bits), not just the major class as
        // getDevStyle does; a value with no case returns null.
        int devclass = device.getBluetoothClass().getDeviceClass();
        switch (devclass) {
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                className = "车载设备";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                className = "录像机";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                className = "蓝牙耳机";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                className = "扬声器";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                className = "麦克风";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                className = "打印机";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                className = "BOX";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                className = "未知的";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                className = "录像机";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                className = "照相机录像机";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                className = "conferencing";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                className = "显示器和扬声器";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                className = "游戏";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                className = "显示器";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                className = "可穿戴设备";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                className = "电脑桌面";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                className = "手提电脑或Pad";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                className = "便携式电脑";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                className = "微型电脑";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                className = "电脑服务";
                break;
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                className = "未知的电脑设备";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                className = "可穿戴的电脑";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                className = "健康状态-血压";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                className = "健康状态数据";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                className = "健康状态葡萄糖";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                className = "健康状态脉搏血氧计";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                className = "健康状态脉搏速率";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                className = "健康状态体温计";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                className = "未知健康状态设备";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                className = "健康状态体重";
                break;
            case BluetoothClass.Device.PHONE_CELLULAR:
                className = "手机";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                className = "无线电设备";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                className = "手机服务数据网";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                className = "手机调节器";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                className = "手机卫星";
                break;
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                className = "未知手机";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                className = "可穿戴设备";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                className = "玩具doll_action_figure";
                break;
            case BluetoothClass.Device.TOY_GAME:
                className = "游戏";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                className = "玩具遥控器";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                className = "玩具未知设备";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                className = "vehicle";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                className = "可穿戴眼镜";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                className = "可穿戴头盔";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                className = "可穿戴上衣";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                className = "客串点寻呼机";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                className = "未知的可穿戴设备";
                break;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                className = "手腕监听设备";
                break;
            default:
                className = null;
                break;
        }
        return className;
    }


    /**********************************************************************************************/
    /**********************************************************************************************/
    /*******************以下内容表示 蓝牙名 的解释逻辑 **********************************************/
    /**********************************************************************************************/
    /**********************************************************************************************/

    /**
     * 取蓝牙名中最后一个 '-' 之前的型号部分
     */
    public static String getPrinterModel(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Only a '-' after the first character splits the name: "KM-202-12345" gives "KM-202",
            // while "KM202" and "-12345" come back unchanged, as do null and empty names.
            int index = name.lastIndexOf('-');
            if (index > 0) {
                return name.substring(0, index);
            }
        }
        return name;
    }

    /**
     * 蓝牙名校验，意思是这个字符串能不能作为打印机的名去进行连接
     *
     * @param btDevice 蓝牙设备
     * @return 打印机的类型，None 表示不是打印机
     */
    public static AddressType getPrinterType(BluetoothDevice btDevice) {
        // A null device is None; otherwise the name is checked with legacy names allowed and no
        // capability to fill.
        return btDevice == null ? AddressType.None : getPrinterType(btDevice.getName(), true, null);
    }

    public static AddressType getPrinterType(BluetoothDevice btDevice, PrinterCapability capability) {
        return btDevice == null ? AddressType.None : getPrinterType(btDevice.getName(), true, capability);
    }

    /**
     * 蓝牙名校验
     *
     * @param btName 蓝牙名
     * @return 打印机的类型，None 表示不是打印机
     */
    public static AddressType getPrinterType(String btName) {
        return getPrinterType(btName, true, null);
    }

    /**
     * Passing isConnected as false skips the legacy-name check, so only the serial rules decide.
     */
    public static AddressType getPrinterType(String btName, boolean isConnected) {
        return getPrinterType(btName, isConnected, null);
    }

    public static AddressType getPrinterType(String btName, PrinterCapability capability) {
        return getPrinterType(btName, true, capability);
    }

    /**
     * 蓝牙名校验
     *
     * @param isConnected 为 true 时兼容旧产品名称
     * @return 打印机的类型，None 表示不是打印机
     */
    public static AddressType getPrinterType(String btName, boolean isConnected, PrinterCapability capability) {
        // Checks run in a fixed order: legacy name, serial shape, checksum, then model range. Each
        // early exit returns before capability is touched.
        if (TextUtils.isEmpty(btName)) {
            return AddressType.None;
        }

        /*****************************************************/
        // 兼容旧的厂商名称
        if (isConnected && KMPrinterAsync.getSupportOldPackage()) {
            // Legacy names come from LegacyPrinterNames split by KMString.split and are compared
            // trimmed and case-insensitively. A match returns LSPP before any serial parsing, and
            // the check runs only when isConnected and KMPrinterAsync.getSupportOldPackage() are
            // both true.
            String[] oldNames = KMString.split(LegacyPrinterNames);
            if (oldNames != null && oldNames.length > 0) {
                for (String name : oldNames) {
                    if (btName.equalsIgnoreCase(name.trim())) {
                        return AddressType.LSPP;
                    }
                }
            }
        }

        /*****************************************************/
        int runIndex = btName.lastIndexOf('-');
        // The serial after the last dash must have at least 8 characters: for "KM-12345678"
        // (length 11) the dash is at 2, and 2 + 8 < 11 passes, while "KM-1234567" fails. A name
        // with no dash, a leading dash or a shorter serial counts as a plain SPP printer.
        if (runIndex <= 0 || runIndex + 8 >= btName.length()) {
            return AddressType.SPP;
        }

        String runName = btName.substring(runIndex + 1);
        // A serial with anything other than digits also returns SPP, with capability untouched.
        if (!TextUtils.isDigitsOnly(runName)) {
            return AddressType.SPP;
        }

        // 短串号且第4位为 '0' 时不做校验
        if (runName.length() >= 9 || runName.charAt(3) != '0') {
            // Digits 0 to 2 are weighted 2, 3 and 5; from index 4 on, even indexes are weighted 7
            // and odd ones 9; the check digit at index 3 is left out. For "123456789": 2 + 6 + 15
            // = 23, then 5*7 + 6*9 + 7*7 + 8*9 + 9*7 = 273, so the sum is 296.
            int sum = (runName.charAt(0) - '0') * 2 + (runName.charAt(1) - '0') * 3 + (runName.charAt(2) - '0') * 5;
            for (int i = 4; i < runName.length(); i++) {
                sum += (runName.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
            }

            String checkLength = "5682904137";
            // The table character at sum % 10 (position 6 for 296) must equal the check digit. A
            // mismatch returns Unknown before capability is set; Unknown is not None, so such
            // names still count as printers elsewhere.
            if (checkLength.charAt(sum % 10) != runName.charAt(3)) {
                return AddressType.Unknown;
            }
        }

        AddressType resType;
        // Digits 1 and 2 form the model number: 00 to 19 is SPP, 20 to 39 is Dual, 40 to 59 is
        // BLE, and 60 to 99 is None, i.e. not a printer. For "123456789" the model is 23, so Dual.
        int modelValue = Integer.parseInt(runName.substring(1, 3));
        switch (modelValue / 20) {
            default:
                return AddressType.None;
            case 0:
                resType = AddressType.SPP;
                break;
            case 1:
                resType = AddressType.Dual;
                break;
            case 2:
                resType = AddressType.BLE;
                break;
        }

        // capability is filled only when the full path is reached; the earlier SPP, LSPP and
        // Unknown returns leave its fields as they were.
        if (capability != null) {
            capability.Bluetooth = resType;

            if (runName.length() >= 9) {
                // A serial of 9 or more digits carries options in its fifth digit: 5 to 9 mean
                // Wi-Fi, and the digit mod 5 selects 305, 180, 203, 300 or 600 DPI. In "123456789"
                // that digit is 5, so Wi-Fi is on and 5 % 5 = 0 gives 305. Eight-digit serials
                // have no such digit and get no Wi-Fi at 203 DPI.
                int typeValue = runName.charAt(4) - '0';
                capability.WiFi = typeValue >= 5;
                switch (typeValue % 5) {
                    default:
                    case 0:
                        capability.DPI = 305;
                        break;
                    case 1:
                        capability.DPI = 180;
                        break;
                    case 2:
                        capability.DPI = 203;
                        break;
                    case 3:
                        capability.DPI = 300;
                        break;
                    case 4:
                        capability.DPI = 600;
                        break;
                }
            } else {
                capability.WiFi = false;
                capability.DPI = 203;
            }
        }
        return resType;
    }

    public static boolean isPrinterDevice(BluetoothDevice btDevice) {
        return getPrinterType(btDevice) != AddressType.None;
    }

    public static boolean isPrinterDevice(String btName) {
        return getPrinterType(btName) != AddressType.None;
    }

    public static boolean isPrinterDevice(String btName, boolean isConnected) {
        return getPrinterType(btName, isConnected) != AddressType.None;
    }

    /**
     * Holds the link type, Wi-Fi flag and DPI, decoded either from a name serial or from a mark
     * code. A fresh object that getPrinterType returns early on keeps these defaults: None, no
     * Wi-Fi, 203.
     */
    public static class PrinterCapability {
        public AddressType Bluetooth = AddressType.None;
        public boolean WiFi = false;
        public int DPI = 203;

        /**
         * Overloads rather than overrides Object.equals, so it runs only when the argument's
         * static type is PrinterCapability, as in isNameMatched; all three fields must match.
         */
        public boolean equals(PrinterCapability another) {
            if (another == null) {
                return false;
            }
            return Bluetooth == another.Bluetooth && WiFi == another.WiFi && DPI == another.DPI;
        }
    }

    /**
     * Character 1 of the code gives the link type and Wi-Fi, and character 2 gives the DPI. Null
     * means the code is empty, has the wrong length, fails KMString.isHex36, or has an unsupported
     * link type.
     */
    public static PrinterCapability getMarkCapability(String markName) {
        if (TextUtils.isEmpty(markName)) {
            return null;
        }

        // DWWFIY
        // 1234 56   6
        if (markName.length() != 6) {
            return null;
        }

        markName = KMString.toUpperCase(markName);
        if (!KMString.isHex36(markName)) {
            return null;
        }

        PrinterCapability capability = new PrinterCapability();

        // Converts a base-36 character to its value: '0' to '9' give 0 to 9, and 'A' - '0' is 17,
        // minus 7 gives 10, so 'A' to 'Z' give 10 to 35. The mask then keeps only the low four
        // bits.
        int typeValue = markName.charAt(1) - '0';
        if (typeValue >= 10) {
            typeValue -= 7;
        }
        typeValue &= 0x0F;

        // Low three bits of 5, 6 and 7 select SPP, BLE and Dual; any other value rejects the code.
        // Bit 3 is the Wi-Fi flag, so 'D' (13, binary 1101) gives SPP with Wi-Fi.
        switch (typeValue & 0x07) {
            case 5:
                capability.Bluetooth = AddressType.SPP;
                break;
            case 6:
                capability.Bluetooth = AddressType.BLE;
                break;
            case 7:
                capability.Bluetooth = AddressType.Dual;
                break;
            default:
                return null;
        }
        capability.WiFi = (typeValue & 0x08) != 0;


        // Uses the same base-36 conversion without the four-bit mask. The value mod 5 selects the
        // DPI in the same order as getPrinterType, so '2', '7' and 'C' (12) all give 203.
        typeValue = markName.charAt(2) - '0';
        if (typeValue >= 10) {
            typeValue -= 7;
        }
        switch (typeValue % 5) {
            case 0:
                capability.DPI = 305;
                break;
            case 1:
                capability.DPI = 180;
                break;
            case 2:
                capability.DPI = 203;
                break;
            case 3:
                capability.DPI = 300;
                break;
            case 4:
                capability.DPI = 600;
                break;
            default:
                return null;
        }

        return capability;
    }

    /**
     * 蓝牙名和内部个别点的认证
     *
     * @param deviceName 蓝牙名
     * @param markName   内部码
     */
    public static boolean isNameMatched(String deviceName, String markName) {
        // Passes only when every check holds, in this order: name at least 10 characters, mark
        // exactly 6, matching trailing pair, equal decoded capabilities, mark character 3 agreeing
        // with a position-weighted sum of the name, and mark character 2 divided by 5 equal to
        // that sum mod 7.
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }

        // KM-DWWRFY-0000000000 -- 22 =》 12 + 10 =》 只能10个数字
        if (deviceName.length() < 10) {
            return false;
        }

        if (TextUtils.isEmpty(markName)) {
            return false;
        }

        // CWBRFY
        // 123456   6
        if (markName.length() != 6) {
            return false;
        }

        markName = KMString.toUpperCase(markName);
        // The name's last two characters must equal mark characters 4 and 5 exactly; only the mark
        // is upper-cased before the comparison.
        if (!deviceName.substring(deviceName.length() - 2).equals(markName.substring(4))) {
            return false;
        }

        {
            PrinterCapability capability = new PrinterCapability();
            // A name on an early-return path leaves this capability at its defaults with Bluetooth
            // None, and a checksum failure returns Unknown before filling it, so either kind of
            // name fails the equals check below against any accepted mark.
            if (getPrinterType(deviceName, capability) == AddressType.None) {
                return false;
            }

            // A mark whose link type cannot be decoded comes back null and fails here.
            PrinterCapability mark = getMarkCapability(markName);
            if (mark == null || mark.Bluetooth == AddressType.None) {
                return false;
            }

            if (!capability.equals(mark)) {
                return false;
            }
        }

        // Adds each character code times its 1-based position over the whole name, prefix
        // included; a name starting "KM" gets 75*1 + 77*2 = 229 from those two characters.
        int sum = 0;
        for (int i = 0; i < deviceName.length(); i++) {
            sum += deviceName.charAt(i) * (i + 1);
        }

        // KMString.toHex36 turns sum % 36 into one character, which must equal mark character 3.
        if (KMString.toHex36(sum % 36).charAt(0) != markName.charAt(3)) {
            return false;
        }

        // The DPI character's base-36 value divided by 5 (0 to 7) must equal sum % 7 (0 to 6).
        // With a sum of 300, sum % 7 is 6, so the character's value must be 30 to 34.
        int typeValue = markName.charAt(2) - '0';
        if (typeValue >= 10) {
            typeValue -= 7;
        }

        return (typeValue / 5) == (sum % 7);
    }

    /**
     * 解析二维码
     *
     * @return 返回的数组 index=0 目前只能 P or C ；如果为空就返回 null
     */
    public static String[] decodeScannedURL(String scannedURL) {
        return decodeScannedURL(scannedURL, null);
    }

    /**
     * 解析二维码
     *
     * @param scannedURL   扫描到的二维码
     * @param onlyMarkHost 每次只能处理一个品牌的二维码
     * @return 返回的数组 index=0 目前只能 P or C ；如果为空就返回 null
     */
    public static String[] decodeScannedURL(String scannedURL, String onlyMarkHost) {
        // Returns null for an empty input, a URL that cannot be parsed, a host other than
        // onlyMarkHost (or the built-in host when none is given), or a path that does not fit the
        // accepted shapes.
        if (TextUtils.isEmpty(scannedURL)) {
            return null;
        }

        // The whole URL is upper-cased before parsing, so the host match ignores case and every
        // returned piece is upper-case.
        scannedURL = KMString.toUpperCase(scannedURL.trim());
        if (TextUtils.isEmpty(onlyMarkHost)) {
            onlyMarkHost = "LABEL.EXAMPLE";
        }

        try {
            // new URL throws for a malformed string or an unknown scheme; the catch below turns
            // that into null, the same result as a host mismatch.
            URL url = new URL(scannedURL);
            if (!KMString.equalsIgnoreCase(onlyMarkHost, url.getHost())) {
                return null;
            }

            /**
             * 0         1           2              3
             * --------------------------------------------------------
             * /C          /01011211       /019Y01061AA00001
             * /C          /01011211
             * /P          /**
             */
            String[] paths = KMString.split(url.getFile(), '/');
            // url.getFile() is the path plus any query string, split on '/'. A single piece
            // becomes {"P", piece}; otherwise the pieces are returned as they are only when the
            // first is non-empty and at most two characters long and the second is non-empty.
            if (paths != null && paths.length > 0) {
                if (paths.length == 1) {
                    return TextUtils.isEmpty(paths[0]) ? null : new String[]{"P", paths[0]};
                }

                return !TextUtils.isEmpty(paths[0]) && paths[0].length() <= 2 && !TextUtils.isEmpty(paths[1]) ? paths : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 根据打印机的名，选择连接的打印机，前提是这个打印在、并已配对
     */
    public static PrinterDevice getPrinterByName(String multiModels) {
        // Searches through getAllPrinters, so only bonded devices that pass the printer name check
        // can be found.
        if (TextUtils.isEmpty(multiModels)) {
            return null;
        }

        List<PrinterDevice> printers = BluetoothUtils.getAllPrinters();
        if (printers == null) {
            return null;
        }

        PrinterDevice result = null;
        // A '*' anywhere after the first character makes the whole argument an address pattern,
        // matched against each printer's address with each '*' standing for any run of characters.
        // Otherwise the argument is a list of names or models.
        if (multiModels.indexOf('*') > 0) {
            for (PrinterDevice item : printers) {
                if (KMString.matchesGlobIgnoreCase(multiModels, item.getAddr())) {
                    result = item;
                    break;
                }
            }
        } else {
            // Each listed entry is tried against every printer's full name and its getPrinterModel
            // value, ignoring case. The break leaves only the inner loop, so later entries keep
            // searching: for a list naming two bonded printers, the printer matching the second
            // entry is returned.
            for (String item : KMString.split(multiModels)) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                for (PrinterDevice it : printers) {
                    if (item.equalsIgnoreCase(it.getName()) || item.equalsIgnoreCase(getPrinterModel(it.getName()))) {
                        result = it;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static PrinterDevice getFirstPrinter() {
        Set<BluetoothDevice> btDevices = BluetoothUtils.getBondedPrinters();
        // getBondedPrinters builds a HashSet, so which printer comes "first" follows hash
        // iteration order, not bonding order; the loop returns on its first pass.
        if (btDevices != null && btDevices.size() > 0) {
            for (BluetoothDevice dev : btDevices) {
                return new PrinterDevice(dev.getName(), dev.getAddress(), AddressType.SPP);
            }
        }
        return null;
    }

    public static PrinterDevice getFirstPrinter(String multiModels) {
        // When splitUnique yields no entries, any bonded printer is returned. Otherwise devices
        // are scanned in set order, and the first whose name or model equals any entry wins, so
        // list order sets no priority.
        List<String> printers = KMString.splitUnique(multiModels);
        if (printers != null && printers.size() > 0) {
            Set<BluetoothDevice> btDevices = BluetoothUtils.getBondedPrinters();
            if (btDevices != null && btDevices.size() > 0) {
                for (BluetoothDevice btDevice : btDevices) {
                    String model = BluetoothUtils.getPrinterModel(btDevice.getName());
                    for (String printerName : printers) {
                        if (printerName.equalsIgnoreCase(model) || printerName.equalsIgnoreCase(btDevice.getName())) {
                            return new PrinterDevice(btDevice.getName(), btDevice.getAddress(), AddressType.SPP);
                        }
                    }
                }
            }
        } else {
            return BluetoothUtils.getFirstPrinter();
        }
        return null;
    }

    public static List<PrinterDevice> getAllPrinters() {
        return getAllPrinters(null);
    }

    public static List<PrinterDevice> getAllPrinters(String multiModels) {
        // With no entries, every bonded printer is returned. Otherwise a device is kept if its
        // full name or model matches any entry, ignoring case, and the break keeps a device from
        // being added twice. The result is never null.
        List<String> printers = KMString.splitUnique(multiModels);
        Set<BluetoothDevice> btDevices = BluetoothUtils.getBondedPrinters();
        List<PrinterDevice> result = new ArrayList<PrinterDevice>();
        if (btDevices == null) {
            return result;
        }

        for (BluetoothDevice btDevice : btDevices) {
            if (printers == null || printers.size() <= 0) {
                // Every returned device is tagged AddressType.SPP, whatever type getPrinterType
                // decoded from its name.
                result.add(new PrinterDevice(btDevice.getName(), btDevice.getAddress(), AddressType.SPP));
                continue;
            }

            String model = BluetoothUtils.getPrinterModel(btDevice.getName());
            for (String printerName : printers) {
                if (printerName.equalsIgnoreCase(model) || printerName.equalsIgnoreCase(btDevice.getName())) {
                    result.add(new PrinterDevice(btDevice.getName(), btDevice.getAddress(), AddressType.SPP));
                    break;
                }
            }
        }
        return result;
    }
}
