/*
 * Prints a bitmap synchronously through the driver currently held by the shared KMPrintSync, and
 * returns false when no driver is set.
 */
package com.brabevia.kmlib.kmprintSync;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

/**
 * T10打印机的位图打印：交给当前连接的同步驱动
 */
public class KMPrintT10Sync {

    public boolean doPrint(Bitmap bmp, Bundle params) {
        PrinterBaseSync printer = kmhelperGlobal.getPrintSync().m_printer;
        return printer != null && printer.printSynchronous(bmp, params);
    }
}
