package app.printer.engine;

import android.graphics.Bitmap;

import app.print.barcode.PrinterStatus;

/**
 * 印刷エンジンのインターフェース
 */
public interface PrintEngine {
    /**
     * 打印机初始化，spp协议用
     * @param name 名称
     * @param address 指定蓝牙地址，可空。
     * @return 状态
     */
    PrinterStatus connect(String name, String address);

    /**
     * 启动并初始化一个任务
     * @param wInch 宽度
     * @param hInch 高度
     * @param margin  页边距
     * @param orientation  方向，0-3 或 90,180,270
     * @return 状态
     */
    PrinterStatus startJob(float wInch, float hInch, float margin, int orientation);

    /**
     * 添加位图
     * @param image 图像
     * @param x 横向坐标
     * @param y 纵坐标
     * @param w 图片宽度
     * @param h 图片高度
     * @return 状态
     */
    PrinterStatus addBitmap(Bitmap image, int x, int y, int w, int h);

    /**
     * 提交任务
     * @return 状态
     */
    PrinterStatus finishJob();

    /**
     * 关闭打印机
     * @return 状态
     */
    int close();

}
