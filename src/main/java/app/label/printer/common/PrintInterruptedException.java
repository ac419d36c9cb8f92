package app.label.printer.common;

import app.print.progress.DialogExitException;

/**
 * Ends the print dialog's message loop.
 */
public class PrintInterruptedException extends DialogExitException {
}
