/*
 * Maps a numeric device type to a connection type and looks up a printer by name. The shared
 * instance comes from the Connector singleton through Holder.
 */
package app.printer.bitmap;

import app.print.barcode.ConnectionType;

/**
 * 打印机服务接口：地址类型转换，按名称查找打印机
 */
public interface AddressTypeMapper {

    AddressTypeMapper instance = Holder.getInstance();

    /**
     * 一般进度事件
     */
    enum ErrorInfo {
        Start,      //开始
        Success,    //成功，打印机返回了结果
        Success2,   //成功，打印机未返回实际结果
        Failed,     //失败
        Cancelled,  //被取消
        Timeout,    //超时
        Info        //一般信息
    }

    /**
     * 设备地址类型转换：高4位全1为WiFi，0x04位为BLE，其余为SPP
     */
    default ConnectionType toConnectionType(int deviceType) {
        // The WiFi test runs first. Example: 0xF4 is WiFi even though bit 0x04 is set, 0x14 is
        // BLE, and 0x10 is SPP.
        if ((deviceType & 0xF0) == 0xF0) return ConnectionType.WiFi;
        return (deviceType & 0x04) == 0x04 ? ConnectionType.BLE : ConnectionType.SPP;
    }

    /**
     * 在已配对及搜索到的设备中查找名称为name的打印机，找到后联接
     */
    boolean map(ConnectionType type, String name);

    class Holder {
        public static AddressTypeMapper getInstance() {
            return Connector.Companion.getInstance();
        }
    }
}
