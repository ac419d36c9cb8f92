/*
 * Checked exception that carries only an error message.
 */
package app.error;

public class CommandException extends Exception {
    public CommandException(String errorMsg) {
        super(errorMsg);
    }
}
