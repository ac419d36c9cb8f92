package com.brabevia.kmlib.kmprintAsync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmapi.IKMDrawBase;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

/**
 * 本类为:打印服务接口
 */
public interface IKMPrinterAsync {

    String DEFAULT_BOND_PASSWORD = "0000";

    /**
     * 打印机内发送进度枚举
     */
    enum GeneralProgress {
        Start,//开始打印,原始数据已被打印机接收,打印机正在处理
        Success,//打印成功,打印机返回了打印成功完成
        Success2,//打印成功,打印机未返回实际结果, 根据一方的实际计算得知
        Failed,//打印失败,因为各种原因未打印成功
        Cancelled,//操作被取消
        Timeout,//操作超时
        Info//一般信息
        ;
    }

    /**
     * 打印失败枚举
     */
    enum PrintFailReason {
        OK("正常"),//正常
        IsPrinting("正在打印"),//正在打印
        IsRotating("正在旋转"),//正在旋转
        VolTooLow("电量太低"),
        VolTooHigh("电量太高"),
        TphNotFound("打印头未找到"),
        TphTooHot("打印头发热"),
        TphOpened("打印头打开了"),
        CoverOpened("盖子打开"),
        NoPaper("缺纸"),
        Cancelled("已取消"),//用户取消
        Timeout("超时"),//超时取消
        Other("其他状况");

        /**
         * toString returns description, so logs and string concatenation show the Chinese text.
         * name() still gives the constant name.
         */
        PrintFailReason(String _description) {
            description = _description;
        }

        @Override
        public String toString() {
            return description;
        }

        private String description;
    }

    /**
     * AddressType和DeviceAddrType的转换
     */
    abstract class DeviceAddrTypeConverter {
        public static AddressType type(byte deviceType) {
            // Widened with KMInteger.toInteger before the bit tests.
            return type(KMInteger.toInteger(deviceType));
        }

        public static AddressType type(int deviceType) {
            // A full high nibble means WiFi and is checked first, so 0xF4 is WiFi, not BLE.
            if ((deviceType & Command.DEVICE_ADDRTYPE_WIFI_MASK) == Command.DEVICE_ADDRTYPE_WIFI_TYPE) {
                return AddressType.WiFi;
            }
            // Otherwise bit 0x04 alone decides, so 0x14 is BLE and 0x10 is SPP.
            return (deviceType & 0x04) == 0x04 ? AddressType.BLE : AddressType.SPP;
        }

        /**
         * Inverse of type(int) for BLE, WiFi and SPP. Any other type, including Unknown, maps to
         * 0x10 and reads back as SPP.
         */
        public static int type(AddressType addrType) {
            switch (addrType) {
                case BLE:
                    return Command.DEVICE_ADDRTYPE_BOLU_BLE;
                case WiFi:
                    return Command.DEVICE_ADDRTYPE_WIFI_TYPE;
                case SPP:
                    return Command.DEVICE_ADDRTYPE_BOLU_2_0;
                default:
                    return Command.DEVICE_ADDRTYPE_BOLU_2_0;
            }
        }
    }

    /**
     * 创建接口
     */
    class Factory {

        /**
         * Delegates to KMPrinterAsync.getInstance.
         */
        public static IKMPrinterAsync getInstance() {
            return KMPrinterAsync.getInstance();
        }

        /**
         * 该BuletoothDevice是否为本类支持的打印机
         *
         * @param device BuletoothDevice
         * @return boolean
         */
        public static boolean isPrinterSupported(final BluetoothDevice device) {
            // Any result other than AddressType.Unknown counts as supported.
            return BluetoothUtils.getPrinterType(device) != AddressType.Unknown;
        }

        /**
         * 该蓝牙地址的是否为本类支持的打印机
         *
         * @param address mac地址
         * @return boolean
         */
        public static boolean isPrinterSupported(final String address) {
            return BluetoothUtils.getPrinterType(address) != AddressType.Unknown;
        }
    }

    /**
     * 初始化服务
     *
     * @param context  上下文
     * @param callback 回调接口
     * @return 是否成功
     */
    boolean do_init(Context context, final IKMPrinterCallback callback);

    /**
     * 结束服务,释放资源
     */
    void do_quit();

    /**
     * 异步连接打印机
     * 同步连接请使用 do_connectSync
     *
     * @param bleAddress 打印机的MAC地址
     * @return 是否发起连接请求
     */
    boolean do_connect(String bleAddress);

    /**
     * 尝试连接打印机
     * 同步连接请使用 do_connectSync
     *
     * @param printerDevice PrinterDevice
     * @return boolean
     */
    boolean do_connect(PrinterDevice printerDevice);

    /**
     * 同步连接蓝牙
     * 异步连接请使用 do_connect
     *
     * @param bleAddress 打印机的MAC地址
     * @return 是否连接
     */
    boolean do_connectSync(String bleAddress);

    /**
     * 尝试连接蓝牙
     * 异步连接请使用 do_connect
     *
     * @param printerDevice printerDevice
     * @return boolean
     */
    boolean do_connectSync(PrinterDevice printerDevice);

    /**
     * 重连打印机
     *
     * @return boolean
     */
    boolean do_reconnectSync();

    /**
     * 重连打印机
     *
     * @return boolean
     */
    boolean do_reconnect();

    /**
     * 断开连接
     */
    void do_disconnect();

    /**
     * 刷新扫描设备状态
     *
     * @return 是否刷新成功
     */
    boolean do_refresh();

    /**
     * 扫描设备
     *
     * @param addrType WiFi为打印机WLAN的ip地址，BLE 和SPP 为蓝牙地址
     * @param addrs    蓝牙地址
     * @return 是否成功触发
     */
    boolean do_startDeviceDiscovery(AddressType addrType, String addrs);

    /**
     * 根据图片, 打印一张纸
     *
     * @param bitmap   图片
     * @param extraOpt 可选参数
     * @return 是否打印开始
     */
    boolean do_print(final Bitmap bitmap, final Bundle extraOpt);

    /**
     * 根据内容, 打印一张纸
     *
     * @param draw     IKMDrawBase
     * @param extraOpt Bundle
     * @return boolean
     */
    boolean do_print(final IKMDrawBase draw, final Bundle extraOpt);

    /**
     * 控制打印机绑定
     *
     * @return 是否成功触发
     */
    boolean do_bond(String bleAddress);

    /**
     * 控制打印机绑定
     *
     * @return 是否成功触发
     */
    boolean do_bond(String bleAddress, String defaultPassword);

    /**
     * 取消打印
     */
    void do_cancel();

    /**
     * 根据返回码取消打印
     */
    void do_cancel(int code);

    /**
     * 处理Nfc intent
     *
     * @param intent intent
     * @return ret
     */
    boolean onNfcDiscovery(final Intent intent);

    //获取打印机信息
    KMPrinterInfo getPrinterInfo();

    //获取打印机名称
    String getPrinterName();

    //获取打印机参数
    PrinterParam getPrinterParam();

    //获取打印机状态
    PrinterConnStatus getPrinterConnStatus();

    /**
     * 设置打印机参数
     *参数
     *PRINT_DENSITY	    int	打印浓度
     *PRINT_SPEED   	int	打印速度
     *GAP_TYPE   	int	间隙类型
     */
    boolean setPrinterParam(final Bundle params);

    /** 等待打印机连接状态 */
    boolean do_waitPrinterConnStatus(PrinterConnStatus status, long millisecond);
}
