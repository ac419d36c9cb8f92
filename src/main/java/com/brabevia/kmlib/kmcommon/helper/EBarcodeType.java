package com.brabevia.kmlib.kmcommon.helper;

/**
 * 枚举  条码格式
 */
public enum EBarcodeType {
    /**
     * EncodeHelper.setBarcodeFormat maps these to writer formats; CODE_93, ECODE39 and ISBN are
     * encoded as other formats, and types without a case there keep the previous format.
     */
    AZTEC,// 2D                    码 - Aztec
    CODEBAR,// 1D                  码 - Codabar
    CODE_39,// 1D                  码 - Code 39
    ECODE39,// 1D                  码 - Ecode 39
    CODE_93,// 1D                  码 - Code 93
    CODE_128,// 1D                 码 - Code 128
    DATA_MATRIX,// 2D              码 - Data Matrix
    EAN_8,// 1D                    码 - EAN-8
    EAN_13,// 1D                   码 - EAN-13
    ITF,// 1D                      码 - ITF
    ISBN,// 1D                     码 - ISBN (EAN-13)
    UPC_A,// 1D                    码 - UPC-A
    UPC_E,// 1D                    码 - UPC-E
    UPC_EAN_EXTENSION,
    BARCODE_1D_AUTO,// 自动识别1D条码码制
    MAXICODE,// 2D                 码 - MaxiCode
    PDF_417,// 2D                  码 - PDF417
    QR_CODE,// 2D                  码 - QR Code
    RSS_14,// 1D                   码 - RSS-14
    RSS_EXPANDED, // 1D            码 - RSS Expanded
    NONE //保持原有格式
}
