package api;

import android.bluetooth.BluetoothDevice;

/**
 * rssi arrives here as an int, while TagData keeps RSSI as formatted text.
 */
public interface ScanCallback2 {
    /** 扫描到设备时的回调方法
     * @param device 扫描到的蓝牙设备
     * @param rssi 信号强度
     * @param scanRecord 扫描记录
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
