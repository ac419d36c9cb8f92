/*
 * Enumerates barcode symbology kinds as plain constants with no fields or methods, ending with
 * NONE.
 */
package app.print.barcode;

public enum BarcodeType{
    AZTEC,
    CODEBAR,
    CODE_39,
    ECODE39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    ISBN,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION,
    BARCODE_1D_AUTO,
    MAXICODE,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    NONE;

}
