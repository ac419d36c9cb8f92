/*
 * Decides from device names which printer models the app handles. The constructor reads a
 * comma-separated model list and a manual-connection flag from kmconfig.ini through AssetsReader.
 * isSupported matches a name against that list by prefix, and the static helpers sort names into
 * PrinterType values by substring.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.content.Context;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

public class SupportedPrinters {
	private String[] printerList;
	//是否支持手工连接
	private boolean bchkManual;

	public SupportedPrinters(Context ctx){
		String supportPrinters;
		supportPrinters = AssetsReader.getConfig(ctx, "kmconfig.ini", "SupportedPrinters","");
		if (supportPrinters.isEmpty()){
			supportPrinters = AssetsReader.getConfig(ctx,"kmconfig.ini","SupportedPrinters","");
		}
		// Split on commas without trimming, so "T10, D20" yields " D20", which never matches as a
		// prefix.
		printerList = supportPrinters.isEmpty() ? null : supportPrinters.split(",");

        String bChk;

		bChk = AssetsReader.getConfig(ctx, "kmconfig.ini", "Manual", "True");
        // Boolean.valueOf is true only for "true" in any case, so the default "True" gives true
        // and any other text gives false.
        bchkManual = Boolean.valueOf(bChk);
	}

	public static boolean isPrinter(PrinterType t){
		// Depends on enum order: only constants declared before NOPRINTER count as printers.
		return t!=null && (t.ordinal()<PrinterType.NOPRINTER.ordinal());
	}

	public boolean isSupported(String sName){
        // The built-in list is stored in the field, so later calls reuse it.
        if (printerList==null || printerList.length==0){
            printerList = "T10,KP50,D10,D20,D30,D60,T20,600C,700C,800C,900C".split(",");
        }
        for (String str:printerList){
            // Prefix match: "D20-1234" matches "D20", but "XD20" does not.
            if (sName.startsWith(str))
                return true;
        }
	    return false;
    }

	public boolean isChkManual(){
		return bchkManual;
	}
	
	public static boolean isT10Printer(String bluetoothName,String usbName) {
		return bluetoothName.contains("T10") ||
				bluetoothName.contains("D20");
	}

	/**
	 * Checks run in order, so a name containing both "T10" and "T20" gives T10. "D30x" and "i5x"
	 * both give T20, an empty or null name gives NOPRINTER, and any other name gives UNKNOWN.
	 */
	public static PrinterType getPrinterType(String bluetoothName,String wifiName) {
		PrinterType pt = PrinterType.NOPRINTER;
		if(TextUtils.isEmpty(bluetoothName))
			return pt;

		if (bluetoothName.contains("T10") ||
				bluetoothName.contains("D20")) {
				pt=PrinterType.T10;
		}else if(bluetoothName.contains("T20") ||
				bluetoothName.contains("600C") ||
				bluetoothName.contains("800C") ||
				bluetoothName.contains("D30")){
				pt=PrinterType.T20;
		}else if (bluetoothName.startsWith("i5")){
				pt=PrinterType.T20;
		}else  {
			pt=PrinterType.UNKNOWN;
		}
		return pt;
	}

	public static boolean isBLEPrinter(String szDevName) {
	    return szDevName.startsWith("ID0");
	}
	
}
