/*
 * A bound Android service that owns one BLE GATT connection, kept in a static field, and turns
 * GATT callbacks into broadcast intents. Clients bind, get the service via LocalBinder, call
 * initialize() to obtain the adapter, then connect(address). The callback sets BlePrinterManager's
 * connectionState (1 connecting, 2 connected, 0 disconnected) and chunkSize, and starts service
 * discovery once connected. Writes go through writeCharacteristic, and onCharacteristicWrite sets
 * writeReady back to true. Reads and notifications are rebroadcast with their data in an extra,
 * and unbinding closes the GATT.
 */
package printer.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util.Logger;
import app.util.MessageLog;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleService extends Service {
    /**
     * Static, so it is shared with every instance and read inside the callback; closeGatt sets it
     * back to null.
     */
    public static BluetoothGatt bluetoothGatt;
    /**
     * onCharacteristicWrite sets this to true whatever the write status.
     */
    public boolean writeReady = true;
    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;

    /**
     * Built from GattUuids when the class loads; broadcastCharacteristic compares against it to
     * choose heart-rate parsing.
     */
    public static final UUID heartRateMeasurementUuid = UUID.fromString(GattUuids.heartRateMeasurement);

    static {
        UUID.fromString("00001803-494c-4f47-4943-544543480000");
        UUID.fromString("00001805-494c-4f47-4943-544543480000");
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returned by onBind so in-process clients can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * One callback instance passed to every connectGatt call; it writes the outer writeReady, the
     * static bluetoothGatt's discovery and BlePrinterManager's singleton state.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {     //注意，这里有状态的
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MessageLog.logPlain("onConnectionStateChange");
            switch (newState) {
                // Only CONNECTED and DISCONNECTED change connectionState; the transitional states
                // are just logged.
                case BluetoothProfile.STATE_CONNECTED:
                    BlePrinterManager.getInstance().connectionState = 2;   //已连接到GATT Server
                    broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                    MessageLog.logPlain("GATT已联接,接着去发现所有的服务与通道:");

                    bluetoothGatt.discoverServices();   //完成后回调onServicesDiscovered()

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The GATT object is kept on disconnect, so connect() with the same address
                    // can reuse it via bluetoothGatt.connect().
                    BlePrinterManager.getInstance().connectionState = 0;
                    broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    MessageLog.logPlain("GATT已断开.");
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    MessageLog.logPlain("GATT正在连接中.");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    MessageLog.logPlain("GATT正在断开中.");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Stored as reported, whatever the status value.
            BlePrinterManager.chunkSize = mtu;   //新的MTU
            MessageLog.logPlain("MTU CHANGED = " + mtu + ":" + status);
        }

        @Override // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MessageLog.logPlain("onServicesDiscovered received: " + status);

            // On failure nothing is broadcast, so clients waiting for the discovered action hear
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //告知前台并等待应答
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                MessageLog.logPlain("onServicesDiscovered received: " + status);
            }
        }

        /**
         * @param gatt           GATT client invoked {@link BluetoothGatt#readCharacteristic}
         * @param characteristic Characteristic that was read from the associated remote device.
         * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation
         *                       was completed successfully.
         */
        @Override // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MessageLog.logPlain("onCharacteristicRead数据接收");
            // Failed reads produce no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reset before the status check, so a failed write also lets the next write go ahead.
            writeReady = true; //可以写了

            Logger logger = Logger.getLogger("onCharacteristicWrite");
            logger.debug("数据:" + StringUtils.bytesToHex(characteristic.getValue()));

            // Other status codes get only the hex dump logged above.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("写成功");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                logger.warn("!写失败");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                logger.warn("!没权限");
            }
        }

        @Override   // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications use the same action as reads, so receivers handle both alike.
            broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Heart-rate data travels as a String extra and all other data as a byte[] under the same key,
     * so receivers must read with the matching type.
     */
    private void broadcastCharacteristic(final String action,
                                         final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is carried out as per profile specifications.
        if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Bit 0 of the flag byte picks the value width at offset 1. Example: bytes 00 48 give
            // 72 as UINT8; bytes 01 48 00 give 72 as little-endian UINT16.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                MessageLog.logPlain("Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                MessageLog.logPlain("Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            MessageLog.logFormatted("Received heart rate: %d", heartRate);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            // For all other profiles, passes the raw data on.
            final byte[] data = characteristic.getValue();
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT when the last client unbinds.
        closeGatt();  //不再绑定了就关闭
        return super.onUnbind(intent);
    }

    /**
     * deviceAddress is kept, but with the GATT null, the next connect() to the same address takes
     * the new-connection path.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Needs initialize() first. Returns true when a connection attempt has started, not when it is
     * up; the outcome arrives in onConnectionStateChange. The same address with a live GATT object
     * reconnects it; otherwise any old GATT is closed and a new direct one is opened.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            MessageLog.logPlain("BluetoothAdapter未初始化或未指定地址.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            MessageLog.logPlain("原有GATT重新连接.");
            if (bluetoothGatt.connect()) {  //重新连接
                BlePrinterManager.getInstance().connectionState = 1;  //连接中
                return true;
            } else {
                return false;
            }
        }

        if (bluetoothGatt != null) {
            bluetoothGatt.close();  //多次连接需要先关闭
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which this
        // method does not catch.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            MessageLog.logPlain("Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect  parameter to false.
        MessageLog.logPlain("新建GATT联接.");
        deviceAddress = address;

        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        BlePrinterManager.getInstance().connectionState = 1;  //连接中

        return true;
    }

    /**
     * Asynchronous: the result comes as STATE_DISCONNECTED in the callback, and the GATT object
     * stays for a later reconnect.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MessageLog.logPlain("BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * 一般用于发现服务后
     */

    public List<BluetoothGattService> getSupportedServices() {
        // Null without a GATT; the list holds services only after the services-discovered
        // broadcast.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                MessageLog.logPlain("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            MessageLog.logPlain("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }


    //不是写属性，是启用对应特征的通知(监听。比轮询要好)，设置特征
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MessageLog.logPlain("BluetoothAdapter not initialized");
            return;
        }

        this.bluetoothGatt.setCharacteristicNotification(characteristic, enabled);  //准备监听

        //设置描述符Descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(GattUuids.clientConfig));  //监听所需要的描述符
        // Without the client configuration descriptor, notifications are enabled only locally.
        // ENABLE_NOTIFICATION_VALUE asks for notifications, not indications.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);  //在setCharacteristicNotification()后，如果不设置了这个描述符就不能生效
        }
    }

    // 我们需要发送数据时
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MessageLog.logPlain("BluetoothAdapter not initialized");
            return false;
        }
        // The caller must set the characteristic's value first. True only means the write was
        // queued; completion comes in onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    public static class GattUuids {
        /**
         * Maps UUID strings to readable names; the outer class reads heartRateMeasurement and
         * clientConfig through nested-class access to these private fields.
         */
        private static HashMap<String, String> serviceNames = new HashMap<String, String>();
        private static String heartRateMeasurement = "00002a37-0000-1000-8000-00805f9b34fb";
        private static String clientConfig = "00002902-0000-1000-8000-00805f9b34fb"; //标准的客户端特征配置描述符UUID

        static {
            serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
            serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
            serviceNames.put(heartRateMeasurement, "Heart Rate Measurement");
            serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        }

    }

}
