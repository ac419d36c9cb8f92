package com.brabevia.kmlib.kmprinter;

import android.graphics.Bitmap;

import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

/**
 * 打印机回调接口
 *
 */
public interface IKMPrinterCallback {

    /**
     * 回调打印机连接状态
     *
     * @param printer 打印机
     * @param status  打印机连接状态
     * @param data    附加数据
     */
    void onConnStateChange(PrinterDevice printer, PrinterConnStatus status, Object data);

    /**
     * 回调打印机状态（定时查询打印机状态后回调）
     *
     * @param printer 打印机
     * @param status  打印机状态
     * @param data    附加数据
     */
    void onPrinterStateChange(PrinterDevice printer, PrinterStatus status, Object data);


    /**
     * 回调打印机指令查询响应
     *
     * @param printer 打印机
     * @param respond 打印机响应内容
     * @param data    附加数据
     */
    void onPrinterRespond(PrinterDevice printer, PrinterRespond respond, Object data);


    /**
     * 回调打印机的打印进度
     *
     * @param printer   打印机
     * @param bitmap    标签数据
     * @param printInfo 打印进度详情
     * @param data      自定义数据
     */
    void onPrintProgress(PrinterDevice printer, Bitmap bitmap, PrintProgress printInfo, Object data);

    /**
     * 回调打印机扫描结果
     *
     * @param printer 扫描进度
     * @param result  扫描结果
     */
    void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress printer, Object result);


    /**
     * 回调打印机扫描结果（对接自定义打印机）
     *
     * @param printer 扫描到的打印机
     * @param info    打印机信息
     */
    void onPrinterDiscovery(PrinterDevice printer, KMPrinterInfo info);

    /**
     * 回调打印机配对结果
     *
     * @param printer 配对对象
     * @param result  配对结果
     */
    void onBondProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result);

    /**
     * 回调蓝牙模块状态
     *
     * @param adapter 适配器
     * @param data    数据
     */
    void onAdapterProgress(AdapterInfo adapter, Object data);

    /**
     * 回调打印机参数设置结果
     *
     * @param printer 设置的打印机
     * @param result  设置结果
     */
    void onSetParamProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result);

    /**
     * 回调打印机参数变化
     *
     * @param printer  打印机
     * @param newParam 当前打印机参数
     * @param oldParam 保存的打印机的参数
     */
    void onPrinterParamChanged(PrinterDevice printer, PrinterParam newParam, PrinterParam oldParam);

}
