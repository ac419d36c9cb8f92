package app.label.printer.common;

/**
 * A label could not be built (file or model missing); PrintHelper reports it as NOFILE.
 */
public class LabelBuildException extends Exception {
    public LabelBuildException(String msg) {
        super(msg);
    }
}
