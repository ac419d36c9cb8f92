/*
 * Holds the head, line and tail code tables and the preset PrinterParam built from them.
 */
package app.printer.bitmap;

import printer.bluetooth.PrinterParam;

public class PrinterConstants
{
	public static final int[] HEAD_CODES = new int[] {0, 2};
	public static final int[] LINE_CODES = new int[] {0, 0x16, 12};
	public static final int[] TAIL_CODES = new int[] {0x11, 0x01};

	/**
	 * The tables are declared above this field because static fields initialise in text order;
	 * declared below it, they would still be null here.
	 */
	public static final PrinterParam PRINTER_MODEL = new PrinterParam(0x02, "IDXXX-XXXXXXXX", "1.0",
			"1.0.2015.108", "", 0, 203, 0, 384, 5, 0x02, 0x01, 0x02, 300, 0, 0x0f, 0x11, HEAD_CODES, LINE_CODES,
			TAIL_CODES);
}
