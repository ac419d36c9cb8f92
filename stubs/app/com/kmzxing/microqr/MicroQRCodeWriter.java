// Stand-in for the Micro QR writer of the app's re-packaged ZXing (not served by the registry; ZXing has no Micro QR encoder): it refuses, so the code area stays empty and the caller shows its encoding-error toast.
package com.kmzxing.microqr;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;

public class MicroQRCodeWriter {

    public ByteMatrix encode(String contents, int version, int width, int height) throws WriterException {
        throw new WriterException("Micro QR M" + version + " is not available");
    }
}
