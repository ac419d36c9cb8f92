/*
 * Reads the supported-printer name list and the manual flag from the kmconfig.ini asset when an
 * instance is built. It also offers static helpers that sort a device name into a PrinterModel by
 * substring tests. isSupportedDevice checks a name's prefix against the configured list and falls
 * back to a built-in list when that list is empty.
 */
package printer.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import app.print.barcode.PrinterModel;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

public class PrinterSupport {

    private String[] supportedPrinters;
    private boolean manualEnabled;

    public PrinterSupport(Context context) {
        String temp = AssetsReader.getConfig(context, "kmconfig.ini", "SupportedPrinters", "");
        if(temp.isEmpty()) {
            temp = AssetsReader.getConfig(context, "kmconfig.ini", "SupportedPrinters", "");
        }
        // an empty setting leaves the list empty so that the default list applies
        this.supportedPrinters = temp.isEmpty() ? new String[0] : temp.split(",");

        // Boolean.valueOf is true only for "true" in any case. A missing key defaults to "True",
        // so manual stays enabled, while any other text disables it.
        this.manualEnabled = Boolean.valueOf(AssetsReader.getConfig(context, "kmconfig.ini", "Manual", "True"));
    }

    /**
     * Checks run in order and the first match wins, so "D20" yields T10 and "i5..." yields T20. A
     * null or empty name yields NOPRINTER, and any other name yields UNKNOWN.
     */
    public static PrinterModel detectPrinterModel(String deviceName, String serialNum) {
        if(TextUtils.isEmpty(deviceName)) return PrinterModel.NOPRINTER;

        if(deviceName.contains("T10") || deviceName.contains("D20")) return PrinterModel.T10;
        if(deviceName.contains("T20") || deviceName.contains("600C") || deviceName.contains("800C") || deviceName.contains("D30")) return PrinterModel.T20;
        if(deviceName.startsWith("i5")) return PrinterModel.T20;
        return PrinterModel.UNKNOWN;
    }

    public static boolean isKnownModel(PrinterModel model) {
        // Depends on enum declaration order: only constants declared before NOPRINTER count as
        // known, and null is not known.
        if(model == null|| model.ordinal() >= PrinterModel.NOPRINTER.ordinal()) {
            return false;
        }
        return true;
    }

    /**
     * deviceName must be non-null here, since contains is called on it directly.
     */
    public static boolean isLegacyModel(String deviceName, String serialNum) {
        if(deviceName.contains("T10") || deviceName.contains("D20")) return true;
        return false;
    }

    public boolean isManualEnabled() {
        return this.manualEnabled;
    }

    /**
     * An empty configured list is replaced by the built-in defaults and kept in the field.
     * Matching is a case-sensitive prefix test, so "D30-X1" matches "D30" but "d30" does not.
     */
    public boolean isSupportedDevice(String deviceName) {

        if(this.supportedPrinters == null || this.supportedPrinters.length == 0) {
            this.supportedPrinters = "T10,KP50,D10,D20,D30,D60,T20,600C,700C,800C,900C".split(",");
        }

        for(String printer : this.supportedPrinters) {
            if(deviceName.startsWith(printer)) {
                return true;
            }
        }
        return false;
    }
}
