/*
 * Declares the synchronous printing API: opening and closing a printer, setting up a job and its
 * pages, drawing lines, shapes, bitmaps, drawables, text, images and barcodes, and reading or
 * setting default item attributes. Calls on the device, the job and the drawing items report a
 * PrintResult. closePrinter, the parameter accessors and the item-attribute getters return plain
 * values instead.
 */
package com.brabevia.kmlib.kmprintSync;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brabevia.kmlib.kmcommon.helper.PrintResult;

import java.io.InputStream;

//开放接口函数声明
public interface IKMPrintSync {
    //版本信息
    public String getVersion();

    //获取/设置  一些参数
    public int getParam(int paraCode);
    /**
     * Takes the same paraCode as getParam, and returns an int rather than a PrintResult.
     */
    public int setParam(int paraCode, int paraValue);

    /**************************************************
     * 跟打印机有关的操作 */
    //打印机设备操作
    PrintResult openPrinter();
    /**
     * This overload names the printer type and address explicitly; the no-argument form leaves the
     * choice to the implementation.
     */
    PrintResult openPrinter(String printerType, String address);
    /**
     * Unlike openPrinter, this reports its outcome as a plain int.
     */
    int closePrinter();
    boolean isPrinterOpen();

    /**************************************************
     * 跟打印有关的操作 */
    //启动打印作业
    PrintResult startJob(float width, float height, int unitType);
    /**
     * The first startJob takes a unitType for width and height. These overloads take a gap and
     * topOffset instead, and the last one adds a printMode string.
     */
    PrintResult startJob(float width, float height, float gap, int topOffset);
    PrintResult startJob(float width, float height, float gap, int topOffset, String printMode);

    /**
     * Job and page control take no arguments and report through PrintResult.
     */
    PrintResult commitJob();
    PrintResult abortJob();
    PrintResult endPage();
    PrintResult startPage();

    //line draw
    PrintResult drawLine(int sX, int sY, int eX, int eY, int width);
    /**
     * The three drawDashLine overloads differ only in how the dash pattern is given: one interval
     * with its color, separate dash and space lengths with a gap size and color, or an array of
     * dash definitions with an offset.
     */
    PrintResult drawDashLine(final int sX, final int sY, final int eX, final int eY, final int lineWidth, final int dashInterval, final int intervalColor);
    PrintResult drawDashLine(final int startX, final int startY, final int endX, final int endY, int lineWidth, final int dashX, final int spaceX, int gapsize, int gapcolor);
    PrintResult drawDashLine(final int startX, final int startY, final int endX, final int endY, int lineWidth, int[] dashdefs, int dashoffset);
    //rectangle draw
    PrintResult drawRectangle(int sX, int sY,int eX, int eY, int lineWidth);
    /**
     * The fill variants drop lineWidth, and the round variants add cornerWidth and cornerHeight.
     */
    PrintResult drawFillRectangle(int sX, int sY,int eX, int eY);
    PrintResult drawRoundRectangle(int sX, int sY,int eX, int eY, int cornerWidth, int cornerHeight,int lineWidth);
    PrintResult drawFillRoundRectangle(int sX, int sY,int eX, int eY, int cornerWidth, int cornerHeight);
    //ellipse draw
    PrintResult drawEllipse(int cX, int cY, int qX, int qY, int lineWidth);
    PrintResult drawFillEllipse(int cX, int cY, int qX, int qY);

    //图形AA绘制对象
    PrintResult  drawBitmap(Bitmap bitmap, int offsetX, int offsetY, int width, int height);
    /**
     * drawBitmap accepts either a decoded Bitmap or an InputStream. The cleanBorder overloads add
     * one int to the same parameters.
     */
    PrintResult  drawBitmap(InputStream in, int offsetX, int offsetY, int width, int height);
    PrintResult  drawBitmap(Bitmap bitmap, int offsetX, int offsetY, int width, int height, int cleanBorder);
    PrintResult  drawBitmap(InputStream in, int offsetX, int offsetY, int width, int height, int cleanBorder);

    //矢量drawable图形字符
    public PrintResult drawDrawable(Drawable vectorDrawable, int offsetX, int offsetY, int width, int height);
    public PrintResult drawDrawable(Drawable vectorDrawable, int offsetX, int offsetY, int width, int height, int cleanBorder);

    //文字对象
    public PrintResult drawText(String text, int offsetX, int offsetY, int width, int height, int byDirect);
    /**
     * Adds byRotation to the byDirect parameter of the shorter overload.
     */
    public PrintResult drawText(String text, int offsetX, int offsetY, int width, int height, int byDirect, int byRotation);

    //bmp图形
    public PrintResult drawImage(String bmpimg, int offsetX, int offsetY, int width, int height);

    //1D barcode对象
    public PrintResult draw1DBarcode(String text, int offsetX, int offsetY, int width, int height, int barcodeType);
    /**
     * Takes barcodeHeight separately from the item height.
     */
    public PrintResult draw1DBarcode(String text, int offsetX, int offsetY, int width, int height, int barcodeType, int barcodeHeight);
    //2Dbarcode对象
    public PrintResult draw2DQRCode(String text, int offsetX, int offsetY, int width, int height);
    public PrintResult draw2DPdf417(String text, int offsetX, int offsetY, int width, int height);

    //默认绘制对象相关属性
    public PrintResult setItemHorizontalAlignment(int alignmentVal);
    /**
     * Each attribute setter returns a PrintResult while its getter returns the raw int value.
     */
    public int getItemHorizontalAlignment();
    public PrintResult setItemVerticalAlignment(int alignmentVal);
    public int getItemVerticalAlignment();
    public PrintResult setItemOrientation(int orientationVal);
    public int getItemOrientation();
    public PrintResult setItemPenAlignment(int widthAlignment);
    public int getItemPenAlignment();
}
