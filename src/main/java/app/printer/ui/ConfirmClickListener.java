/*
 * Dialog button listener that keeps a PrinterDevice and a list and forwards each click to
 * PrintHelper.handleConfirm.
 */
package app.printer.ui;

import android.content.DialogInterface;

import printer.bluetooth.PrinterDevice;

import java.util.List;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final PrinterDevice printer;
    /**
     * Raw List, passed on as given; this class never reads or changes it.
     */
    public final List items;

    public ConfirmClickListener(PrinterDevice printer, List items) {
        this.printer = printer;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrintHelper.handleConfirm(printer, items, dialog, which);
    }
}
