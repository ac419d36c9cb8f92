/*
 * Nine constants with no fields or methods beyond those every enum has.
 */
package app.print.barcode;

public enum PrinterModel {
    T10, T20, D10, D20, UNKNOWN, NOPRINTER, NOSUPPORT, CANCEL, ERROR
    ;
}
