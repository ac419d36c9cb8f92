/*
 * Declares the printer-facing API: initialising with a context, address, dpi, protocol type and
 * connect type, opening and closing or aborting the printer, and building a job. A job is drawn
 * with startJob, drawing calls for bitmaps, text, one- and two-dimensional barcodes and lines,
 * rotate, and commitJob. The TYPE_ status codes use the same values, 0x00 through 0x08 in the same
 * order, as UIHandler's W_ codes.
 */
package com.brabevia.kmlib.kmwifi.iprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;

public interface IPrintSDK {
    /**
     * 连接中
     */
    int TYPE_CONNECTING = 0x00;
    /**
     * 连接成功
     */
    int TYPE_CONNECT_SUCCESS = 0x01;
    /**
     * 连接失败
     */
    int TYPE_CONNECT_ERROR = 0x02;
    /**
     * 打印中
     */
    int TYPE_PRINTING = 0x03;
    /**
     * 打印成功
     */
    int TYPE_PRINT_SUCCESS = 0x04;
    /**
     * 打印失败
     */
    int TYPE_PRINT_ERROR = 0x05;
    /**
     * 断开连接中
     */
    int TYPE_DISCONNECTING = 0x06;
    /**
     * 断开连接成功
     */
    int TYPE_DISCONNECT_SUCCESS = 0x07;
    /**
     * 断开连接失败
     */
    int TYPE_DISCONNECT_ERROR = 0x08;

    /**
     * The protocol and connect types come from IProtocol's enums, which offer T10 or COMMON and
     * BLUETOOTH or WIFI.
     */
    void initPrinter(Context context, String address,
                     int dpi, IProtocol.ProtocolType type, IProtocol.ConnectType connectType);

    void abortPrinter();

    void setPrintParam(Bundle bundle);

    /**
     * Declared to throw Exception, so every caller must handle a checked failure from opening.
     */
    void openPrinter() throws Exception;

    void startJob(double width, double height, int direction);

    void drawBitmap(Bitmap bitmap, double x, double y, double width, double height);

    void drawText(String text, double x, double y, double width, double height,
                  double fontSize, int type);

    /**
     * The barcode symbology is given as a ZXing BarcodeFormat.
     */
    void draw1DBarCode(String content, BarcodeFormat format, double x, double y, double width,
                       double height, double communication);

    void draw2DQRCode(String content, double x, double y, double width, double height);

    void drawBitmap(Bitmap bitmap, double x, double y);

    void commitJob();

    void drawLine(double startX, double startY, double endX, double endY,
                  int communication);

    void closePrinter();

    void rotate(float degrees);
}
