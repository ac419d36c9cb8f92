/*
 * Dialog button listener that keeps a PrinterDevice and forwards each click, with the dialog and
 * button index, to PrintHelper.handleCancel.
 */
package app.printer.ui;

import android.content.DialogInterface;

import printer.bluetooth.PrinterDevice;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final PrinterDevice printer;

    public CancelClickListener(PrinterDevice printer) {
        this.printer = printer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrintHelper.handleCancel(printer, dialog, which);
    }
}
