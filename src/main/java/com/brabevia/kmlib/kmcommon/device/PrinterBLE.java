/*
 * Keeps one shared Bluetooth LE printer link for the process: it scans for devices, connects
 * through a bound BleService, finds the write characteristic and sends print data in fixed-size
 * packets. Callers run init to register the broadcast receiver and bind serviceConnection so that
 * gattService is set. They then scan and connect, and the receiver reacts to the GATT connect,
 * disconnect and service-discovery broadcasts by updating connect_state and ble_item. write needs
 * ble_item.write_characteristic to have been filled by service discovery. It also waits for
 * gattService.writeReady to become true again between packets. connect_state, device and the
 * device lists are public fields shared by callers and callbacks.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;

import printer.bluetooth.BleService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE连接类
 */
public class PrinterBLE implements Serializable {
    private static final String TAG = PrinterBLE.class.getSimpleName();
    public static int BLEPRINTDELAY = 20;
    /**
     * MTU size requested from the GATT connection after services are discovered.
     */
    public static int BLEPCKSIZENEED = 128;
    /**
     * Packet size that write splits data into; every packet is this long except the last.
     */
    public static int BLEPCKSIZEUSED = 128;
    public BluetoothDevice device;
    public ScanCallback scanCallback;//大于21
    public BluetoothAdapter.LeScanCallback leScanCallback;
    private Runnable stopBLEScanRunnable;
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public BleService gattService;
    /**
     * Set by the receiver and by disConnect: 2 after a connect broadcast, 0 after a disconnect or
     * adapter state change, 3 while a disconnect is being requested.
     */
    public int connect_state = 0;
    /**
     * Chooses between the with-response characteristic and write_characteristic_NoRe for the last
     * packet of write only; full packets always use the with-response one.
     */
    public boolean isBLEWriteWithResponse = true;
    private Handler mHandler = new Handler(Looper.getMainLooper());   // the first getInstance may come from a worker thread (the printer monitor)
    private IntentFilter intentFilter;
    private Context m_context;
    /**
     * Lazy holder: the single instance is created on the first getInstance call, and class
     * initialization makes that happen once across threads.
     */
    private static class FEShareHolder {
        static final PrinterBLE INSTANCE = new PrinterBLE();
    }
    public static PrinterBLE getInstance()
    {
        return FEShareHolder.INSTANCE;
    }
    private PrinterBLE()
    {
    }
    /**
     * Makes Java deserialization return the singleton rather than a second copy, since the class
     * is Serializable.
     */
    private Object readResolve() {
        return getInstance();
    }

    /**
     * Registers the caller's optional receiver on every call. The internal bledefreceiver is
     * registered only once per finish cycle, guarded by bdefRegisted, and the context saved here
     * is the one finish later unregisters from.
     */
    public void init(Context context, BroadcastReceiver broadcastReceiver)
    {
        if(broadcastReceiver !=null)
            context.registerReceiver(broadcastReceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        if (!bdefRegisted)
        {
            m_context = context;
            context.registerReceiver(bledefreceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            Clog.v( "注册BLE顶层服务");
            bdefRegisted = true;
        }
    }
    /**
     * Only records a context when none is saved yet, so that finish has one; no receiver is
     * registered and broadcastReceiver is not used.
     */
    public void reinit(Context context, BroadcastReceiver broadcastReceiver)
    {
        if (m_context == null)
        {
            m_context = context;
        }
    }
    /**
     * Needs a saved context from init or reinit. Clearing bdefRegisted lets a later init register
     * bledefreceiver again.
     */
    public void finish()
    {
        m_context.unregisterReceiver(bledefreceiver);
        bdefRegisted = false;
    }

    private boolean bdefRegisted = false;
    /**
     * Maps ACL and GATT broadcasts onto connect_state and ble_item. On disconnection both write
     * characteristics are cleared, so write returns 0 until services are discovered again.
     */
    private BroadcastReceiver bledefreceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || "com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                connect_state = 2;

            }else	if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                ble_item.write_characteristic = null;
                ble_item.write_characteristic_NoRe = null;
                connect_state = 0;
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                Clog.v("BLE事件: STATE_CHANGED:");
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                {
                    Clog.v("蓝牙关闭");
                }
                connect_state = 0;
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Clog.v("BLE事件: GATT_SERVICES_DISCOVERED");
                // Fills ble_item from the discovered services before the MTU request; this also
                // enables notifications and picks the write characteristics.
                setServiceUUID(gattService.getSupportedServices());
                KMTask.Sleep(300);
                // The loop below calls requestMtu until it returns true. i starts at 10 and drops
                // by one per failure, and the break comes when a call fails at i = 0, so there are
                // at most 11 calls with 100 ms pauses between them.
                Clog.v("SET MTU" + BLEPCKSIZENEED);
                // 请求MTU，失败时最多重试10次
                for(int i=10;!BleService.bluetoothGatt.requestMtu(BLEPCKSIZENEED);i--) {
                    if (i <= 0)
                        break;
                    Clog.v("SET MTU 失败" + (i-1));
                    KMTask.Sleep(100);
                }
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                // 数据到达不在此处理
            }
            else if(action!=null){
                Clog.v("BLE事件:其他-" + action);
            }
        }
    };

    /**
     * Built once and cached, so every registration in init shares the same filter.
     * ACL_DISCONNECT_REQUESTED and CONNECTION_STATE_CHANGED have no branch of their own and only
     * reach the logging branch.
     */
    public IntentFilter getIntentFilter()
    {
        if (intentFilter == null)
        {
            intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        }
        return intentFilter;
    }
    /*************扫描BLE*********************************************************************************/
    public boolean scan()
    {
        // Restarts scanning. A running scan and its pending timeout are stopped first, and only if
        // that stop succeeds are the device lists cleared and a new scan started; with no usable
        // callback, stopSearch returns false and nothing starts.
        boolean bret = false;
        if(bluetoothAdapter == null)
            return bret;
        setupRunnable();
        bret = stopSearch();
        if(bret)
        {
            if(bleDevicelist!=null) {
                bleDevicelist.clear();
                bleDeviceaddrs.clear();
            }
            bret = BLEScan();
        }
        return bret;
    }
    /**
     * Schedules the stop runnable 10 s ahead so each scan ends by itself. scanCallback is used on
     * API 21 and up, otherwise leScanCallback, and the result is true only when a scan was
     * started.
     */
    private boolean BLEScan()
    {
        boolean scanring = false;
        if(stopBLEScanRunnable == null)
            return scanring;

        mHandler.postDelayed(stopBLEScanRunnable, 10000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback!= null){
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                Clog.v( "StartScan");
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                scanring = true;
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && leScanCallback != null){
            Clog.v("StartLeScan");
            scanring = bluetoothAdapter.startLeScan(leScanCallback);
        }
        return scanring;
    }
    /**
     * Creates the timeout runnable once. Below API 18 it stays null, which makes scan and
     * stopSearch return false.
     */
    private void setupRunnable()
    {
        if(stopBLEScanRunnable == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopBLEScanRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback != null) {
                        if (bluetoothAdapter.getBluetoothLeScanner() != null)
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && leScanCallback != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            };
        }
    }
    /**
     * Cancels the pending 10 s timeout before stopping, so an old timeout cannot cut the next scan
     * short.
     */
    public synchronized boolean stopSearch() {
        boolean bret = false;
        if (stopBLEScanRunnable != null) {
            mHandler.removeCallbacks(stopBLEScanRunnable);
            bret = stopBLESearch();
        }
        return bret;
    }
    /**
     * Returns false only when no callback fits this API level; scan uses this case to skip
     * starting a new scan.
     */
    private boolean stopBLESearch()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback != null){
            if (bluetoothAdapter.getBluetoothLeScanner() != null)
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && leScanCallback != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        else
            return false;
        return true;
    }
    /************connect*********************************************************************************/
    public ArrayList<PrinterDevice> bleDevicelist = new ArrayList<>();
    /**
     * Kept index-aligned with bleDevicelist by addDevice, and scan clears both lists together.
     */
    public ArrayList<String> bleDeviceaddrs = new ArrayList<>();
    /**
     * Adds the device and its address at the same index; duplicates are not filtered here.
     */
    public void addDevice(PrinterDevice device)
    {
        bleDevicelist.add(device);
        bleDeviceaddrs.add(device.getAddr());
    }
    public synchronized boolean connect(BluetoothDevice bluetoothDevice)
    {
        return	BLEConnect(bluetoothDevice);
    }
    /**
     * Stores the device even when the service is not bound yet, so onServiceConnected can connect
     * to it later; in that case the result is false.
     */
    private boolean BLEConnect(BluetoothDevice bluetoothDevice)
    {
        boolean bret = false;
        device = bluetoothDevice;
        if (gattService == null)
            return bret;
        bret = gattService.connect(device.getAddress());
        return bret;
    }
    /**
     * Sets state 3 at once and runs gattService.disconnect on a new thread so the caller does not
     * block. State 0 comes from the receiver when the disconnect broadcast arrives.
     */
    public synchronized void disConnect() {
        connect_state = 3;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && gattService!=null) {
                    gattService.disconnect();
                    Clog.v("断开 BLE");
                }
            }
        }).start();
    }

    /**
     * Holds what service discovery found: the two write characteristics used by write, plus the
     * services and their short UUIDs.
     */
    class BLE_item {
        BluetoothGattCharacteristic write_characteristic;
        BluetoothGattCharacteristic write_characteristic_NoRe;

        ArrayList<String>	arr_serviceUUID = new ArrayList<>();
        ArrayList<BluetoothGattService> arr_services = new ArrayList<>();

        /**
         * Takes characters 4 to 8 of each UUID, which in the standard 128-bit Bluetooth form are
         * the 16-bit short UUID. A characteristic with short UUID 2af0 gets notifications enabled,
         * and one with 2af1 becomes write_characteristic.
         */
        void addService(BluetoothGattService service) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();//获取特征值，如下
            arr_services.add(service);
            String str_uuid = service.getUuid().toString();
            arr_serviceUUID.add(str_uuid.substring(4, 8));
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : service.getCharacteristics()) {
                String str = bluetoothGattCharacteristic.getUuid().toString();
                str = str.substring(4, 8);
                if(str.toLowerCase().contains("2af0"))
                    gattService.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                if(str.toLowerCase().contains("2af1"))
                    write_characteristic = bluetoothGattCharacteristic;
            }
        }
    }
    public BLE_item ble_item = new BLE_item();
    /**
     * Sets gattService when the BleService binding comes up and connects at once to a device
     * chosen before binding finished; a failed initialize is only logged. On unbind gattService
     * becomes null, so connect returns false.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Clog.v( "GATT: onBLE---ServiceConnected");
            gattService = ((BleService.LocalBinder) iBinder).getService();
            if (!gattService.initialize())
            {
                Clog.v("Unable to initialize Bluetooth");
            }
            if (device != null)
                gattService.connect(device.getAddress());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            gattService = null;
        }
    };
    /************printer io*********************************************************************************/
    //printer io***************************
    public int write(byte[] data)
    {
        // Returns the number of bytes whose writeCharacteristic call returned true, or 0 when no
        // write characteristic is known.
        int iret = 0;
        // A disconnect clears ble_item's characteristics, possibly mid-write, so they are read once.
        BluetoothGattCharacteristic characteristic = ble_item.write_characteristic;
        BluetoothGattCharacteristic noRe = ble_item.write_characteristic_NoRe;
        if(characteristic == null)
            return iret;

        int datasize = data.length;
        int i=0;
        int blensend = 0;
        int blocksz = BLEPCKSIZEUSED;
        int offset = blocksz;
        byte[] buf = new byte[blocksz];
        int maxwait = 0;
        // Example: with 300 bytes and 128-byte packets, this loop sends two full packets and the
        // last 44 bytes go out in the tail step. Input of exactly 128 bytes skips the loop and is
        // sent entirely as the tail.
        while (datasize > blocksz) {
            // Polls writeReady up to 20 times, 100 ms apart (about 2 s), then sends anyway.
            // writeReady is cleared before each send, so the next packet waits for it to be set
            // again.
            while (!gattService.writeReady) {
                if (maxwait < 20) {
                    KMTask.Sleep(100);
                    maxwait++;
                } else
                    break;
            }
            Clog.v("等待可写！" + maxwait);
            maxwait = 0;
            gattService.writeReady = false;
            System.arraycopy(data, i * blocksz, buf, 0, blocksz);
            characteristic.setValue(buf);
            if (gattService.writeCharacteristic(characteristic))
                blensend += blocksz;
            i++;
            datasize -= offset;
        }
        // The tail waits at most 20 × 20 ms, about 400 ms.
        maxwait = 0;
        while (!gattService.writeReady) {
            if (maxwait < 20) {
                KMTask.Sleep(20);
                maxwait++;
            } else
                break;
        }
        Clog.v("等待可写！" + maxwait);
        gattService.writeReady = false;
        // datasize is 0 only for empty input, and then nothing is sent. In no-response mode
        // nothing is sent either when write_characteristic_NoRe is absent.
        if (datasize > 0) {
            byte[] realData = new byte[datasize];
            System.arraycopy(data, i * blocksz, realData, 0, datasize);
            Clog.v( "BLE-WRITE:" + characteristic.getUuid() + ":" + KMString.bytesToHexStr(data));
            if(isBLEWriteWithResponse) {
                characteristic.setValue(realData);
                if(gattService.writeCharacteristic(characteristic))
                    blensend += datasize;
            }
            else
            {
                if (noRe != null) {
                    noRe.setValue(realData);
                    if(gattService.writeCharacteristic(noRe))
                        blensend += datasize;
                }
            }
        }
        return blensend;
    }
    /**
     * Copies the slice into a new array; offset and count must lie within data, or arraycopy
     * throws.
     */
    public int write(byte[] data, int offset, int count) {
        byte[] realData = new byte[count];
        System.arraycopy(data, offset, realData, 0, count);
        return write(realData);
    }
    /**
     * Empty strings return 0 before any waiting; getBytes uses the platform default charset.
     */
    public int write(String data) {
        if (data.length() < 1)
            return 0;
        return write(data.getBytes());
    }
    /****************************************************************************/
    private void setServiceUUID(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            ble_item.addService(service);
        }
        BluetoothGattCharacteristic preferred = ble_item.write_characteristic;
        for (BluetoothGattService service : services) {
            Clog.v("gatt-service：%s", service.getUuid());
            for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                int charaProp = gattCharacteristic.getProperties();
                String stra = "";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    stra +="|读取";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    stra +="|应答";
                    //设置notify为true，并进入回调方法
                    gattService.setCharacteristicNotification(gattCharacteristic,true);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    stra += "|写";
                    stra +="**";
                    if (preferred == null)
                        ble_item.write_characteristic = gattCharacteristic;
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) > 0) {
                    stra += "|写无应答";
                    stra +="**";
                    ble_item.write_characteristic_NoRe = gattCharacteristic;
                }
                Clog.v("%s-->%s", gattCharacteristic.getUuid(), stra);
            }
        }
    }
}
