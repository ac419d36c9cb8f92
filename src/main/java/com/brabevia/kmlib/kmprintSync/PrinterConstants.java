package com.brabevia.kmlib.kmprintSync;

/**
 * 端口打印机(PrinterInstance)用到的常量。LabelPrint按序号(ordinal)取旋转角度(PRotate)和字号(LableFontSize)，顺序不能改。
 */
public class PrinterConstants {

    public enum PAlign {START, CENTER, END}

    public enum PRotate {Rotate_0, Rotate_90, Rotate_180, Rotate_270}

    // 序号: 3 UPC-E, 5 CODE39, 8 UPC-A, 11 CODE93, 13 CODABAR, 其它按CODE128
    public enum PBarcodeType {
        CODE128, CODE128M, EAN128, UPC_E, JAN3_EAN13, CODE39, JAN8_EAN8, ITF,
        UPC_A, CODE39C, ITF14, CODE93, MSI, CODABAR
    }

    public enum TwoDarCodeType {QR, PDF417, DMATRIX}

    // 序号对应行高: 1 16点, 0和2 24点, 3 32点, 4 48点, 5 64点, 6 72点, 7 96点
    public enum LableFontSize {Size_default, Size_16, Size_24, Size_32, Size_48, Size_64, Size_72, Size_96}

    // 序号对应纸宽: 1 576点, 2 724点, 3 384点
    public enum LablePaperType {Size_default, Size_576, Size_724, Size_384}
}
