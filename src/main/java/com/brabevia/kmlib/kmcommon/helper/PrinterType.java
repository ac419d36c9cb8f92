/*
 * Lists printer models alongside outcome markers such as no printer, unsupported, cancelled and
 * error, with no fields or methods.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 *
 * 打印机的型号，以及一些错误提示等
 */
public enum PrinterType {
    T10,
    T20,
    D10,
    D20,
    UNKNOWN,
    NOPRINTER,
    NOSUPPORT,
    CANCEL,
    ERROR
}
